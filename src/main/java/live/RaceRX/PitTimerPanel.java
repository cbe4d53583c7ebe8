/*
 * Draws a pit stop timer in large type: the in time, the out time once known, the time spent in
 * the pit and the time left out of a five-minute allowance. pitStart takes the newest pit log
 * timestamp as the in time and clears the out time, and pitEnd takes it as the out time. Until
 * pitEnd is called, the elapsed time is measured against the system clock. When built with events,
 * a 50 ms Swing timer repaints the panel while it is displayable, so the live count keeps moving.
 */
package live.RaceRX;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.Timer;

public class PitTimerPanel extends JPanel {
    Events events;
    /**
     * A value of 0 means not set. While pitEndTime is 0 the stop counts as still going.
     */
    long pitInTime = 0;
    long pitEndTime = 0;
    public PitTimerPanel() {
        initComponents();
    }

    public PitTimerPanel(Events events) {
        this.events = events;
        initComponents();
        ActionListener taskPerformer = (ActionEvent evt) -> {
            repaint();
        };
        // The timer exists only when events are given, so the no-argument panel never refreshes
        // by itself. It runs while the panel is displayable.
        repaintTimer = new Timer(50, taskPerformer);
    }

    private Timer repaintTimer;

    @Override
    public void addNotify() {
        super.addNotify();
        if (repaintTimer != null) {
            repaintTimer.start();
        }
    }

    @Override
    public void removeNotify() {
        if (repaintTimer != null) {
            repaintTimer.stop();
        }
        super.removeNotify();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
        long timeRemaining;
        g.setColor(Color.black);
        String pitInTimeStr = "Pit In at: " + sdf.format(pitInTime);
        g.setFont(new Font(Font.DIALOG, Font.PLAIN, 50));
        g.drawString(pitInTimeStr, 50, 50);
        if (pitEndTime != 0) {
            String pitEndTimeStr = "Pit Out at: " + sdf.format(pitEndTime);
            g.drawString(pitEndTimeStr, 50, 90);
        }
        long timeInPit;
        // Example: in at 10:00:00 with the clock at 10:03:30 gives 210,000 ms in the pit and
        // 90,000 ms remaining. At 10:05:20 the remaining time is -20,000 ms.
        if (pitEndTime == 0) {
            timeInPit = System.currentTimeMillis() - pitInTime;
        }else{
            timeInPit = pitEndTime - pitInTime;
        }
        // 60000*5 is 300,000 ms, which is five minutes.
        timeRemaining = (60000*5) - timeInPit;
        String pitTimeRemaining = "Time Remaining: " + Track.timeString(timeRemaining );
        String timeInPitStr = "Pit Time: " + Track.timeString(timeInPit);
        g.setFont(new Font(Font.DIALOG, Font.PLAIN, 80));
        drawCenteredString(g, getWidth()/2, getHeight()/2-50, timeInPitStr);
        g.setFont(new Font(Font.DIALOG, Font.BOLD, 80));
        // Only the remaining-time line turns red. The color is reset to black at the start of each
        // paint.
        if (timeRemaining < 0) {
            g.setColor(new Color(152,0,0));
        }
        drawCenteredString(g, getWidth()/2, getHeight()/2+50, pitTimeRemaining);

       
    }

    // use like drawCenteredString(g, getWidth()/2, getHeight()/2-50, timeInPitStr, "", "");
    public void drawCenteredString(Graphics g, int w, int y, String... lines) {
        // Get the FontMetrics
        FontMetrics fm = g.getFontMetrics();
        // Determine the height of one line
        int height = fm.getAscent() + fm.getDescent() + fm.getLeading();
        // Draw each line
        for (String line : lines) {
            // Centers each line on w. For example, a 300 px wide line with w = 500 starts at x =
            // 350. y is the top of the line, so the ascent is added to reach the baseline, and
            // each further line moves down by one full line height.
            Rectangle2D bounds = g.getFontMetrics().getStringBounds(line, g);
            int x = w - (int) bounds.getWidth() / 2;
            g.drawString(line, x, y + fm.getAscent());
            y += height;
        }
    }

    public void pitStart() {
        // Takes the timestamp of the newest pit log entry, so the pit-in event has to be logged
        // before this call.
        pitInTime = events.pitEvents.getLatestTimeStamp();
        pitEndTime = 0;
    }

    public void pitEnd() {
        pitEndTime = events.pitEvents.getLatestTimeStamp();
    }
}
