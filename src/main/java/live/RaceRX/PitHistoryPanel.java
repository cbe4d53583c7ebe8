/*
 * Shows one pit stop as a row with its in time, out time and length, and an Edit button; the
 * PIT_IN and PIT_OUT events it is built from may each be null. The constructor lays out the labels
 * first and then works out the times, using 0 for a missing event and computing a length only when
 * both events are there. The label texts depend on which time is missing, with a separate text for
 * an out timestamp of -1. A click on Edit passes both events and the panel's screen position to
 * the opener callback given by whoever created the row.
 */
package live.RaceRX;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PitHistoryPanel extends JPanel {


    /**
     * Callback run on Edit. It is supplied by the creator, so the panel itself does not open any
     * window.
     */
    PitHistoryEditFrameOpener opener;
    private Events events;
    /**
     * These three final fields are assigned exactly once in the constructor's branches. A value of
     * 0 stands for a missing event or a length that is not known.
     */
    final long pitInTime;
    final long pitOutTime;
    final long pitLength;
    private Event pitInEvent;
    private Event pitOutEvent;
    private JLabel pitInLabel;
    private JLabel pitInTimeStr;
    private JLabel pitLengthLabel;
    private JLabel pitLengthStr;
    private JButton editButton;
    private JLabel pitOutLabel;
    private JLabel pitOutTimeStr;

    public PitHistoryPanel(Events events, Event pitInEvent, Event pitOutEvent, PitHistoryEditFrameOpener opener) {
        // Has to run first: the value labels stay null until initComponents creates them.
        initComponents();
        // Clock format in the default time zone, for example "2:05:09 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
        this.opener = opener;
        this.events = events;
        this.pitInEvent = pitInEvent;
        this.pitOutEvent = pitOutEvent;
        if (pitInEvent != null) {
            pitInTime = pitInEvent.getTimeStamp();
        } else {
            pitInTime = 0;
        }
        if (pitOutEvent != null) {
            pitOutTime = pitOutEvent.getTimeStamp();
        } else {
            pitOutTime = 0;
        }
        // The length is the gap in milliseconds between the two timestamps. For example, in at
        // 10,000 and out at 70,000 gives 60,000, which Track.timeString formats.
        if (pitInEvent != null && pitOutEvent != null) {
            pitLength = pitOutTime - pitInTime;
        } else {
            pitLength = 0;

        }
        // The checks run in order: a missing in time is tested first, then a missing out time,
        // then an out timestamp of -1, which shows "Missed Event" and "None". Only when both times
        // are real is the formatted length shown.
        if (pitInTime == 0) {
            pitInTimeStr.setText(String.valueOf(0));
            pitOutTimeStr.setText(sdf.format(pitOutTime));
            pitLengthStr.setText(String.valueOf(0));
        } else if (pitOutTime == 0) {
            pitInTimeStr.setText(sdf.format(pitInTime));
            pitOutTimeStr.setText(String.valueOf(0));
            pitLengthStr.setText(String.valueOf(0));
        } else if (pitOutTime == -1) {
            pitInTimeStr.setText(sdf.format(pitInTime));
            pitOutTimeStr.setText("Missed Event");
            pitLengthStr.setText("None");
        } else {
            pitInTimeStr.setText(sdf.format(pitInTime));
            pitOutTimeStr.setText(sdf.format(pitOutTime));
            pitLengthStr.setText(Track.timeString(pitLength));
        }
    }

    private void editButtonClicked(ActionEvent e) {
        // The row's screen position, used by the opener to place the edit window next to it. The
        // panel is on screen when its button is clicked.
        Point locationOnScreen = getLocationOnScreen();
        opener.openPitHistoryEditFrame(pitInEvent, pitOutEvent, locationOnScreen);

    }

    public Event getPitInEvent() {
        return pitInEvent;
    }

    public Event getPitOutEvent() {
        return pitOutEvent;
    }

    public long getPitInTime() {
        return pitInTime;
    }

    public long getPitOutTime() {
        return pitOutTime;
    }

    public long getPitLength() {
        return pitLength;
    }

    /**
     * Three 40 px rows: labels in column 1, values in column 3, and the Edit button in column 5 of
     * the middle row. Each label's font is 10 points larger than the default.
     */
    private void initComponents() {


        pitInLabel = new JLabel();
        pitInTimeStr = new JLabel();
        pitLengthLabel = new JLabel();
        pitLengthStr = new JLabel();
        editButton = new JButton();
        pitOutLabel = new JLabel();
        pitOutTimeStr = new JLabel();

        //======== this ========
        setMinimumSize(new Dimension(0, 0));
        // Holds the row at 80 px tall inside the history list's vertical box, so the rows do not
        // stretch to fill the window.
        setMaximumSize(new Dimension(32976, 80));
        setLayout(new GridBagLayout());
        ((GridBagLayout) getLayout()).columnWidths = new int[]{10, 105, 0, 80, 0, 0, 10, 0};
        ((GridBagLayout) getLayout()).rowHeights = new int[]{40, 40, 40, 0};
        ((GridBagLayout) getLayout()).columnWeights = new double[]{0.0, 1.0, 1.0, 1.0, 1.0, 0.0, 1.0, 1.0E-4};
        ((GridBagLayout) getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0, 1.0E-4};

        //---- pitInLabel ----
        pitInLabel.setText("Pit in Time:");
        pitInLabel.setFont(pitInLabel.getFont().deriveFont(pitInLabel.getFont().getSize() + 10f));
        add(pitInLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- pitInTimeStr ----
        pitInTimeStr.setText("text");
        pitInTimeStr.setFont(pitInTimeStr.getFont().deriveFont(pitInTimeStr.getFont().getSize() + 10f));
        add(pitInTimeStr, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- pitLengthLabel ----
        pitLengthLabel.setText("Pit length (min):");
        pitLengthLabel.setFont(pitLengthLabel.getFont().deriveFont(pitLengthLabel.getFont().getSize() + 10f));
        add(pitLengthLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- pitLengthStr ----
        pitLengthStr.setText("text");
        pitLengthStr.setFont(pitLengthStr.getFont().deriveFont(pitLengthStr.getFont().getSize() + 10f));
        add(pitLengthStr, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- editButton ----
        editButton.setText("Edit");
        editButton.addActionListener(e -> editButtonClicked(e));
        add(editButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- pitOutLabel ----
        pitOutLabel.setText("Pit out time:");
        pitOutLabel.setFont(pitOutLabel.getFont().deriveFont(pitOutLabel.getFont().getSize() + 10f));
        add(pitOutLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- pitOutTimeStr ----
        pitOutTimeStr.setText("text");
        pitOutTimeStr.setFont(pitOutTimeStr.getFont().deriveFont(pitOutTimeStr.getFont().getSize() + 10f));
        add(pitOutTimeStr, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * A single-method interface, so a method reference such as the history frame's
     * openPitHistoryEditFrame can be passed as the opener.
     */
    @FunctionalInterface
    public interface PitHistoryEditFrameOpener {
        void openPitHistoryEditFrame(Event pitInEvent, Event pitOutEvent, Point locationOnScreen);
    }


}
