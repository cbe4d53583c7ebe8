/*
 * Shows a window listing the pit stops in the race's pit event log, with each visible PIT_IN
 * joined to the visible PIT_OUT right after it in one PitHistoryPanel row and a drawn separator
 * under every row. The constructor builds an inner JFrame with a createPitEventPanel fixed at the
 * bottom and a scrolling vertical list in the center. When onEvent receives the PIT event type,
 * the list is emptied, rebuilt from the log and scrolled to the bottom. Each row's Edit button
 * calls back into openPitHistoryEditFrame, which reuses an edit window that is still open instead
 * of opening a second one. Closing the window removes this object from the events' listeners.
 */
package live.RaceRX;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PitHistoryFrame extends javax.swing.JFrame implements EventListener {

    /**
     * The edit window currently open, or null. It is reset to null when that window closes, so the
     * next Edit click builds a new one.
     */
    private PitHistoryEditFrame editFrameInstance = null;
    RaceData raceData;
    private Events events;
    /**
     * The window that is shown. Every component is added to this inner frame, not to this object.
     */
    private JFrame pitHistoryFrame;
    private JScrollPane scrollPane;
    /**
     * Rows in display order. The list is cleared with them on each rebuild, and separators and the
     * empty-log label are not included.
     */
    private ArrayList<JPanel> pitHistoryPanels;
    /**
     * Vertical box holding rows, separators and a trailing glue. It is the scroll pane's view, so
     * rebuilding it is enough to refresh the list.
     */
    private JPanel jp;
    public PitHistoryFrame(RaceData racedata) throws HeadlessException {
        raceData = racedata;
        events = racedata.events;
        pitHistoryPanels = new ArrayList<>();
        pitHistoryFrame = new JFrame("Pit History");
        pitHistoryFrame.setLayout(new BorderLayout());
        jp = new JPanel();
        jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        // jp has to exist before this call because createFrame fills it and wraps it in the scroll
        // pane.
        createFrame();
    }

    private void createFrame() {
        jp.removeAll();
        pitHistoryFrame.add(new createPitEventPanel(raceData), BorderLayout.SOUTH);
        createEventPanel();
        scrollPane = new JScrollPane(jp);
        pitHistoryFrame.add(scrollPane, BorderLayout.CENTER);

        // The listener is removed on close so a closed window stops rebuilding its list on every
        // pit event, and the closed window is disposed.
        pitHistoryFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        pitHistoryFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                PitHistoryFrame.this.frameClosed();
            }
        });


        pitHistoryFrame.setLocation(600, 200);
        pitHistoryFrame.setSize(420, 400);
        pitHistoryFrame.setVisible(true);
    }

    private void createEventPanel() {
        // With no latest event the log counts as empty, and only the "No data" label is shown.
        if (raceData.events.pitEvents.getLatestEvent() != null) {
            Events.EventLog pitEvt = raceData.events.pitEvents;
            // The loop runs through the current index inclusive, and i may also be advanced inside
            // the loop to use up a paired PIT_OUT. Example with [IN, OUT, IN], none hidden: i=0
            // pairs entries 0 and 1 and jumps to 2; entry 2 is the newest PIT_IN and gets a row of
            // its own, giving two rows.
            for (int i = 0; i <= pitEvt.getCurrentIndex(); i++) {
                if (!pitEvt.getEventAtIndex(i).isHidden()) {
                    JPanel panel = new JPanel();
                    // The newest entry has nothing after it to pair with, so when it is a PIT_IN
                    // its row has no out event.
                    if (i == pitEvt.getCurrentIndex() && pitEvt.getEventAtIndex(i).getDetailedType() == Events.PitType.PIT_IN) {
                        panel = new PitHistoryPanel(events,
                                pitEvt.getEventAtIndex(i),
                                null,
                                this::openPitHistoryEditFrame);
                    } else {
                        if (pitEvt.getEventAtIndex(i).getDetailedType() == Events.PitType.PIT_IN) {
                            // Reads index i + 1 without a bound check; this relies on the current
                            // index being the last entry, so any PIT_IN before it has a successor.
                            // A hidden PIT_OUT is not paired, so the PIT_IN is shown alone.
                            if (pitEvt.getEventAtIndex(i + 1).getDetailedType() == Events.PitType.PIT_OUT && !pitEvt.getEventAtIndex(i + 1).isHidden()) {
                                panel = new PitHistoryPanel(events,
                                        pitEvt.getEventAtIndex(i),
                                        pitEvt.getEventAtIndex(i + 1),
                                        this::openPitHistoryEditFrame);
                                // Skips the PIT_OUT just used, so it does not also get a row of
                                // its own.
                                i++;
                            } else {
                                panel = new PitHistoryPanel(events,
                                        pitEvt.getEventAtIndex(i),
                                        null,
                                        this::openPitHistoryEditFrame);
                            }
                        } else if (pitEvt.getEventAtIndex(i).getDetailedType() == Events.PitType.PIT_OUT) {
                            // A PIT_OUT reached here had no PIT_IN paired before it, so its row
                            // shows only the out time.
                            panel = new PitHistoryPanel(events, null, pitEvt.getEventAtIndex(i), this::openPitHistoryEditFrame);
                        }

                    }
                    // An entry of any other detailed type leaves panel as a plain empty JPanel,
                    // which is still added along with a separator.
                    jp.add(panel);
                    pitHistoryPanels.add(panel);
                    jp.add(new LinePanel());
                }
            }
        } else {
            jp.add(new JLabel("No data at this time"));
        }
        // The glue takes up the leftover height, so a short list stays packed at the top.
        jp.add(Box.createVerticalGlue());
    }

    private void frameClosed() {
        events.removeEventListener(this);
    }

    /**
     * Called from each row's Edit button. An edit window that is still displayable is only brought
     * to the front and keeps the events it was opened with. Otherwise a new window is opened for
     * the events passed in.
     */
    public void openPitHistoryEditFrame(Event pitInEvent, Event pitOutEvent, Point locationOnScreen) {
        if (editFrameInstance != null && editFrameInstance.isDisplayable()) {
            editFrameInstance.toFront();
            editFrameInstance.requestFocus();
        } else {
            editFrameInstance = new PitHistoryEditFrame(events, pitInEvent, pitOutEvent);
            // Puts the edit window to the right of the clicked row. For example, a row at screen x
            // 600 in a 400 px wide list gives x 1000 at the row's own y.
            editFrameInstance.setLocation(locationOnScreen.x + jp.getWidth(), locationOnScreen.y);
            editFrameInstance.setVisible(true);
            editFrameInstance.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    editFrameInstance.dispose();
                    editFrameInstance = null;
                }
            });
        }
    }

    @Override
    public void onEvent(Events.EventTypes eventType) {
        // Only PIT notifications rebuild the list. All other event types are ignored.
        if (eventType == Events.EventTypes.PIT) {
            // The list is rebuilt in full rather than patched, so added, edited and hidden events
            // all show up the same way.
            jp.removeAll();
            jp.revalidate();
            jp.repaint();
            pitHistoryPanels.clear();
            createEventPanel();
            scrollPane.setViewportView(jp);
            JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
            // The maximum is read once the new rows are laid out.
            SwingUtilities.invokeLater(() -> verticalBar.setValue(verticalBar.getMaximum()));
            pitHistoryFrame.revalidate();
            pitHistoryFrame.repaint();
        }

    }

    /**
     * Separator row drawn between pit rows: a 2 px horizontal line through its vertical middle.
     */
    private class LinePanel extends JPanel {
        public LinePanel() {
            setPreferredSize(new Dimension(280, 10)); // Separator panel is 10px high
            // The maximum size holds the separator at 10 px high and at most 500 px wide when
            // BoxLayout stretches its children.
            setMaximumSize(new Dimension(500, 10));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setStroke(new BasicStroke(2));
            int yPosition = getHeight() / 2; // Center the line vertically
            g2d.drawLine(0, yPosition, getWidth(), yPosition); // Draw the line across the width of the panel
        }
    }

}
