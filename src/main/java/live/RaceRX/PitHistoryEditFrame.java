/*
 * A window for editing one pit-in/pit-out pair held in Events, or for deleting either half of it.
 * Each missing event is treated as time 0 and its row is hidden. Each shown time appears both as
 * H:mm:ss text and on a TimeSpinner, and moving a spinner rewrites that text. Save parses each
 * valid text back to epoch milliseconds on the event's own date. It calls editPitEvent for each
 * side unless some pit event already has exactly that timestamp. The delete buttons ask for
 * confirmation first and then remove the event, and the save, cancel and delete answers each close
 * the window.
 */
package live.RaceRX;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class PitHistoryEditFrame extends JFrame {
    /**
     * Epoch milliseconds of the events passed in, or 0 when an event is null. convertToMillis
     * reads 0 as "use today's date".
     */
    private long pitInTime;
    private long pitOutTime;
    private long pitLength;
    private Events events;
    private Event pitInEvent;
    private Event pitOutEvent;
    private int pitInIndex;
    private int pitOutIndex;
    private TimeSpinner pitInTimeSpinner;
    private TimeSpinner pitOutTimeSpinner;

    private boolean isSaveNewEvent;
    /**
     * Backgrounds saved each time the pointer enters a delete button, and put back when it leaves.
     */
    Color pitInDeleteButtonOrginalColor;
    Color pitOutDeleteButtonOrginalColor;

    /**
     * setUp runs after initComponents because it adds the spinners to contentPanel and fills the
     * text fields it creates. The setSize call is superseded when initComponents calls pack.
     */
    public PitHistoryEditFrame(Events events, Event pitInEvent, Event pitOutEvent) {
        this.setSize(531,162);

        this.pitInEvent = pitInEvent;
        this.pitOutEvent = pitOutEvent;
        if (pitInEvent != null) {
            this.pitInTime = pitInEvent.getTimeStamp();
        } else {
            this.pitInTime = 0L;
        }
        if (pitOutEvent != null) {
            this.pitOutTime = pitOutEvent.getTimeStamp();
        } else {
            this.pitOutTime = 0L;
        }
        this.events = events;
        isSaveNewEvent = false;
        initComponents();
        setUp();
    }

    private void setUp(){

        // Hours without a leading zero, in 24-hour form. This matches the shape that
        // setSpinnerTime splits and that isValidTimeFormat accepts.
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss");
        GridBagConstraints gbc = new GridBagConstraints();

        pitInTimeSpinner = new TimeSpinner();
        pitOutTimeSpinner = new TimeSpinner();

        // Column 2 is the 180-wide column, so each spinner sits in the same row as its text field:
        // row 2 for pit out, row 0 for pit in.
        gbc.gridx = 2;
        gbc.gridy = 2;

        contentPanel.add(pitOutTimeSpinner, gbc);

        gbc.gridx = 2;
        gbc.gridy = 0;

        contentPanel.add(pitInTimeSpinner, gbc);

        // check for what if the current pitInEvent is null or the current pitOutEvent is null

        if(pitInEvent == null && pitOutEvent != null){
            // A hidden text field keeps its empty text, and Save skips it because
            // isValidTimeFormat rejects "".
            pitInTimeTextField.setVisible(false);
            pitOutTimeTextField.setText(sdf.format(pitOutTime));
            pitLength = 0L;
            pitLengthTimeLabel.setText("0");
            pitInDeleteButton.setVisible(false);
            
            pitOutDeleteButton.setVisible(true);
            setSpinnerTime(pitOutTimeSpinner, pitOutTimeTextField.getText());
            pitInTimeSpinner.setVisible(false);
            pitOutTimeSpinner.setVisible(true);

        }else if( pitOutEvent == null && pitInEvent != null){
            pitInTimeTextField.setText(sdf.format(pitInTime));
            pitOutTimeTextField.setVisible(false);
            pitLength = 0L;
            pitLengthTimeLabel.setText("0");

            pitInDeleteButton.setVisible(true);

            pitOutDeleteButton.setVisible(false);
            setSpinnerTime(pitInTimeSpinner, pitInTimeTextField.getText());
            pitInTimeSpinner.setVisible(true);
            pitOutTimeSpinner.setVisible(false);

        }else {

            // This branch also runs when both events are null; then both times are 0.
            pitInTimeTextField.setText(sdf.format(pitInTime));
            pitOutTimeTextField.setText(sdf.format(pitOutTime));
            // The length in milliseconds. For example, in at 10:00:00.000 and out at 10:01:30.500
            // gives 90500.
            pitLength = pitOutTime - pitInTime;
            pitLengthTimeLabel.setText(Track.timeString(pitLength));

            pitInDeleteButton.setVisible(true);
            pitOutDeleteButton.setVisible(true);
            setSpinnerTime(pitInTimeSpinner, pitInTimeTextField.getText());
            setSpinnerTime(pitOutTimeSpinner, pitOutTimeTextField.getText());
            pitInTimeSpinner.setVisible(true);
            pitOutTimeSpinner.setVisible(true);
        }

        // check to see if the current pitIn time or pitOut time have changed and accordingly set the pitInTimeTextField or the pitOutTimeTextField

        pitOutTimeSpinner.addChangeListener(e -> {
            updateTimeTextField(pitOutTimeSpinner, pitOutTimeTextField);
        });

        // The listeners are added only after the spinners have their first values, so those first
        // values do not rewrite the text. Otherwise a time such as "9:05:07" would be rewritten as
        // "09:05:07".
        pitInTimeSpinner.addChangeListener(e -> {
            updateTimeTextField(pitInTimeSpinner, pitInTimeTextField);
        });

    }

    private void createEventButtonClicked(ActionEvent e) {
        if (!isSaveNewEvent) {
            pitInTimeTextField.setText("");
            pitInTimeTextField.setVisible(true);
            pitOutTimeTextField.setText("");
            pitOutTimeTextField.setVisible(true);
            pitLengthTimeLabel.setText("");
            okButton.setVisible(false);

            setSpinnerTime(pitInTimeSpinner, pitInTimeTextField.getText());
            setSpinnerTime(pitOutTimeSpinner, pitOutTimeTextField.getText());

            pitInTimeSpinner.setVisible(true);
            pitOutTimeSpinner.setVisible(true);

            isSaveNewEvent = true;
        } else {

            if(isValidTimeFormat(pitInTimeTextField.getText())){
                events.addPitEventManual(Events.PitType.PIT_IN, convertToMillis(pitInTimeTextField.getText(), 0));

            }
            if(isValidTimeFormat(pitOutTimeTextField.getText())){
                events.addPitEventManual(Events.PitType.PIT_OUT, convertToMillis(pitOutTimeTextField.getText(), 0));
            }
            isSaveNewEvent = false;
            okButton.setVisible(true);
            dispose();
        }
    }

    /**
     * The text fields, not the spinners, are the source of truth here. Each side is handled on its
     * own, and an unparseable field leaves that side unchanged.
     */
    private void saveButtonClicked(ActionEvent e) {
        // The flag is reset before the pit-out check, so a pit-in match does not skip the pit-out edit.
        boolean isEventExists = false;
        if(isValidTimeFormat(pitInTimeTextField.getText())){
            long newPitInTime = convertToMillis(pitInTimeTextField.getText(), pitInTime);
            // Times match only when they are equal to the millisecond. convertToMillis keeps the
            // event's own date, and an unchanged time keeps its milliseconds, so it matches itself.
            for (int i = 0; i < events.pitEvents.getEventsSize(); i++ ){
                // The loop does not stop at the first match. Any pit event with this exact
                // timestamp, including the one being edited when its time is unchanged, blocks the
                // edit.
                if(events.pitEvents.getEventAtIndex(i).getTimeStamp() ==  newPitInTime){
                    System.out.println("PitHistoryEditFrame.saveButtonClicked: pitIn event already exists");
                    isEventExists = true;
                }
            }

            if(!isEventExists) {
                // The original event object is handed over together with its type and new time.
                events.editPitEvent(pitInEvent, Events.PitType.PIT_IN, newPitInTime);
            }
        }

        isEventExists = false;
        if(isValidTimeFormat(pitOutTimeTextField.getText())){
            long newPitOutTime = convertToMillis(pitOutTimeTextField.getText(), pitOutTime);
            for (int i = 0; i < events.pitEvents.getEventsSize(); i++ ){
                if(events.pitEvents.getEventAtIndex(i).getTimeStamp() ==  newPitOutTime){
                    System.out.println("PitHistoryEditFrame.saveButtonClicked: pitOut event already exists");
                    isEventExists = true;
                }
            }
            if(!isEventExists) {
                events.editPitEvent(pitOutEvent, Events.PitType.PIT_OUT, newPitOutTime);
            }
        }
        revalidate();
        repaint();
        // The window closes whether or not either edit was made.
        dispose();
    }

    private void cancelButtonClicked(ActionEvent e) {
        dispose();
    }

    private void deletePitInEvent(ActionEvent e) {
        // open a temporary JDialog at the mouse location so the JOptionPane is placed there,
        // then dispose the temp JDialog when the JOptionPane closes

        
        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();

        JDialog tempDialog = new JDialog();
        tempDialog.setLocation(mouseLocation);
        tempDialog.setSize(1,1);
        tempDialog.setUndecorated(true);
        tempDialog.setVisible(true);
        // showConfirmDialog blocks until the user answers, so the temporary dialog can be disposed
        // right after it returns.
        int dialogResult = JOptionPane.showConfirmDialog(tempDialog, "Are you sure you want to delete this pit event?", "Delete Event", JOptionPane.YES_NO_OPTION);
        tempDialog.dispose();

        // Yes removes the event and closes the window, and No closes it unchanged. Closing the
        // confirm dialog without an answer leaves the window open.
        if (dialogResult == JOptionPane.YES_OPTION) {

            events.removePitEvent(pitInEvent);

            dispose();
        } else if (dialogResult == JOptionPane.NO_OPTION) {

            dispose();
        }
    }

    /**
     * Works the same way as deletePitInEvent, for the pit-out event.
     */
    private void deletePitOutEvent(ActionEvent e) {

        Point mouseLocation = MouseInfo.getPointerInfo().getLocation();

        JDialog tempDialog = new JDialog();
        tempDialog.setLocation(mouseLocation);
        tempDialog.setSize(1,1);
        tempDialog.setUndecorated(true);
        tempDialog.setVisible(true);
        int dialogResult = JOptionPane.showConfirmDialog(tempDialog, "Are you sure you want to delete this pit event?", "Delete Event", JOptionPane.YES_NO_OPTION);
        tempDialog.dispose();



        // Same three outcomes as for pit in: remove and close, close only, or stay open.
        if (dialogResult == JOptionPane.YES_OPTION) {

            events.removePitEvent(pitOutEvent);

            dispose();
        } else if (dialogResult == JOptionPane.NO_OPTION) {
            dispose();
        }
    }

    /**
     * Expects exactly three colon-separated integers, e.g. "9:05:07" sets 9, 5 and 7. Any other
     * number of parts, including the single part from "", is logged and leaves the spinner
     * unchanged. The values are passed on without range checks.
     */
    private void setSpinnerTime(TimeSpinner spinner, String timeString) {
        // Clean up the input string: remove leading and trailing whitespace
        timeString = timeString.trim();
    
        // Split the string by colon
        String[] timeComponents = timeString.split(":");
    
        // Check if the split array has exactly three elements: hour, minute, and second
        if (timeComponents.length != 3) {
            System.out.println("PitHistoryEditFrame.setSpinnerTime. Invalid time format.");
            System.out.println("timeString = " + timeString);
            return;
        }
    
        try {
            // Parse the hour, minute, and second from the time components
            int hour = Integer.parseInt(timeComponents[0]);   // Hour component (24-hour format)
            int minute = Integer.parseInt(timeComponents[1]); // Minute component
            int second = Integer.parseInt(timeComponents[2]); // Second component
    
            // Set the hour, minute, and second values on the spinner
            spinner.setHours(hour);
            spinner.setMinutes(minute);
            spinner.setSeconds(second);
        } catch (NumberFormatException e) {
            // On a non-numeric part, the fields before it may already have been set on the
            // spinner.
            System.out.println("PitHistoryEditFrame.setSpinnerTime. Error parsing time components.");
            e.printStackTrace();
        }
    }
    
    /**
     * Always pads to two digits, e.g. 9, 5, 7 gives "09:05:07". That form still passes
     * isValidTimeFormat, because the H pattern also accepts two-digit hours.
     */
    private void updateTimeTextField(TimeSpinner spinner, JTextField textField){
        int hour = spinner.getHours();      // 24-hour format
        int minute = spinner.getMinutes();
        int second = spinner.getSeconds();
        String formattedTime = String.format("%02d:%02d:%02d", hour, minute, second);
        textField.setText(formattedTime);
    }

    /**
     * Strict check, so "25:00:00", "10:61:00" or trailing characters such as "10:02:03 " are
     * rejected rather than rolled over or ignored. Single-digit hours such as "9:05:07" are accepted.
     */
    public static boolean isValidTimeFormat(String timeString) {
        // Define the time formatter for 24-hour format with optional leading zeros
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss");
        sdf.setLenient(false); // Set lenient to false for stricter validation

        // The whole string must be parsed, not only a leading time
        ParsePosition position = new ParsePosition(0);
        // This form of parse returns null instead of throwing, so "" or text that is not a time
        // gives false.
        return sdf.parse(timeString, position) != null && position.getIndex() == timeString.length();
    }

    /**
     * Turns a wall-clock time into epoch milliseconds in the system time zone, on the date of
     * eventTime, or today when eventTime is 0. A time equal to eventTime's whole second gives
     * eventTime itself. Returns -1 when the time cannot be parsed.
     */
    private long convertToMillis(String timeString, long eventTime) {
        // Ensure the input string has a proper format (HH:mm:ss)
        String[] parts = timeString.split(":");
        // The hour is kept as typed, while minutes and seconds are re-parsed and zero-padded, so
        // "9:5:7" becomes "9:05:07". These parseInt calls sit outside the try, so a non-numeric
        // minute or second throws NumberFormatException to the caller.
        String hours = parts[0];
        String minutes = parts.length > 1 ? String.format("%02d", Integer.parseInt(parts[1])) : "00";
        String seconds = parts.length > 2 ? String.format("%02d", Integer.parseInt(parts[2])) : "00";

        // Reconstruct the time string with leading zeros
        String normalizedTime = hours + ":" + minutes + ":" + seconds;

        // Define the formatter with a single-digit or double-digit hour format and double-digit minutes and seconds
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("H:mm:ss");

        // LocalTime.parse rejects out-of-range fields such as hour 25, and that case returns -1.
        try {
            // Parse the time string into a LocalTime instance
            LocalTime time = LocalTime.parse(normalizedTime, formatter);

            // The event's own date, or the current date for a new event
            LocalDate currentDate = eventTime == 0 ? LocalDate.now() : Instant.ofEpochMilli(eventTime).atZone(ZoneId.systemDefault()).toLocalDate();

            // Combine the date with the parsed time
            LocalDateTime dateTime = LocalDateTime.of(currentDate, time);

            // Convert to milliseconds since epoch; an unchanged time keeps the event's milliseconds
            long millis = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Example: eventTime 1000000250 has 250 ms past its second, so the second's start is
            // 1000000000. If the text still names that second, eventTime itself comes back, which
            // lets the duplicate check in saveButtonClicked match the event. One second later
            // gives 1000001000, and the 250 ms are dropped.
            return millis == eventTime - eventTime % 1000 ? eventTime : millis;
        } catch (DateTimeParseException e) {
            e.printStackTrace();
            System.err.println("Invalid time format: " + normalizedTime);
            System.out.println("PitHistoryEditFrame.convertToMillis " + e);
            return -1; // Return an invalid value to indicate an error
        }
    }

    /**
     * The background is read on every entry, so whatever color the button has at that moment is
     * what gets restored.
     */
    private void pitInDeleteButtonMouseEntered(MouseEvent e) {
        pitInDeleteButtonOrginalColor = pitInDeleteButton.getBackground();
        pitInDeleteButton.setBackground(Color.RED);
    }

    private void pitInDeleteButtonMouseExited(MouseEvent e) {
        pitInDeleteButton.setBackground(pitInDeleteButtonOrginalColor);
    }

    private void pitOutDeleteButtonMouseEntered(MouseEvent e) {
        pitOutDeleteButtonOrginalColor = pitOutDeleteButton.getBackground();
        pitOutDeleteButton.setBackground(Color.RED);
    }

    private void pitOutDeleteButtonMouseExited(MouseEvent e) {
        pitOutDeleteButton.setBackground(pitOutDeleteButtonOrginalColor);
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        pitInTimeLabel = new JLabel();
        pitInTimeTextField = new JTextField();
        pitInDeleteButton = new JButton();
        pitLengthLabel = new JLabel();
        pitLengthTimeLabel = new JLabel();
        pitOutTimeLabel = new JLabel();
        pitOutTimeTextField = new JTextField();
        pitOutDeleteButton = new JButton();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setTitle("Edit Pit Event");
        setMaximumSize(new Dimension(531, 210));
        setMinimumSize(new Dimension(14, 37));
        setPreferredSize(new Dimension(531, 210));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Four fixed columns, for label, text, spinner and button. The tiny trailing
                // weights give any extra space to the empty last column and row.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {100, 100, 180, 80, 0};
                ((GridBagLayout)contentPanel.getLayout()).rowHeights = new int[] {35, 35, 35, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0E-4};
                ((GridBagLayout)contentPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

                //---- pitInTimeLabel ----
                pitInTimeLabel.setText("Pit in Time");
                pitInTimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                contentPanel.add(pitInTimeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitInTimeTextField ----
                pitInTimeTextField.setPreferredSize(new Dimension(100, 30));
                pitInTimeTextField.setHorizontalAlignment(SwingConstants.CENTER);
                pitInTimeTextField.setFont(pitInTimeTextField.getFont().deriveFont(pitInTimeTextField.getFont().getSize() + 2f));
                contentPanel.add(pitInTimeTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitInDeleteButton ----
                pitInDeleteButton.setText("Delete Pit in");
                // Clicking this button does not take keyboard focus from the fields. The pit-out
                // delete button does not set this.
                pitInDeleteButton.setRequestFocusEnabled(false);
                pitInDeleteButton.addActionListener(e -> deletePitInEvent(e));
                pitInDeleteButton.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        pitInDeleteButtonMouseEntered(e);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        pitInDeleteButtonMouseExited(e);
                    }
                });
                contentPanel.add(pitInDeleteButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitLengthLabel ----
                pitLengthLabel.setText("Pit Length");
                contentPanel.add(pitLengthLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitLengthTimeLabel ----
                pitLengthTimeLabel.setText("text");
                contentPanel.add(pitLengthTimeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitOutTimeLabel ----
                pitOutTimeLabel.setText("Pit Out Time");
                pitOutTimeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                contentPanel.add(pitOutTimeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitOutTimeTextField ----
                pitOutTimeTextField.setPreferredSize(new Dimension(100, 30));
                pitOutTimeTextField.setHorizontalAlignment(SwingConstants.CENTER);
                pitOutTimeTextField.setFont(pitOutTimeTextField.getFont().deriveFont(pitOutTimeTextField.getFont().getSize() + 2f));
                contentPanel.add(pitOutTimeTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));

                //---- pitOutDeleteButton ----
                pitOutDeleteButton.setText("Delete Pit out");
                pitOutDeleteButton.addActionListener(e -> deletePitOutEvent(e));
                pitOutDeleteButton.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        pitOutDeleteButtonMouseEntered(e);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        pitOutDeleteButtonMouseExited(e);
                    }
                });
                contentPanel.add(pitOutDeleteButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                buttonBar.setLayout(new GridLayout(1, 0, 20, 0));

                //---- okButton ----
                okButton.setText("Save");
                // Save writes both edits. Cancel below closes the window without writing anything.
                okButton.addActionListener(e -> saveButtonClicked(e));
                buttonBar.add(okButton);

                //---- cancelButton ----
                cancelButton.setText("Cancel");
                cancelButton.addActionListener(e -> cancelButtonClicked(e));
                buttonBar.add(cancelButton);
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // With the preferred size set above, pack makes the frame 531 by 210.
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel pitInTimeLabel;
    private JTextField pitInTimeTextField;
    private JButton pitInDeleteButton;
    private JLabel pitLengthLabel;
    private JLabel pitLengthTimeLabel;
    private JLabel pitOutTimeLabel;
    private JTextField pitOutTimeTextField;
    private JButton pitOutDeleteButton;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
