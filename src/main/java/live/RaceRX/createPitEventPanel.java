/*
 * Swing panel for adding a missed pit-in or pit-out event: the user picks the type in a combo box,
 * sets a time in a TimeSpinner and presses Save. The save handler turns the spinner's time into
 * epoch milliseconds on today's date. It then adds a manual pit event to the shared RaceData
 * unless a pit event already has that exact timestamp. The constructor must run initComponents
 * before setup, because setup fills the combo box and adds the spinner to the layout that
 * initComponents creates.
 */
package live.RaceRX;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class createPitEventPanel extends JPanel {
    TimeSpinner timeSpinner;
    RaceData raceData;
    /**
     * The combo items and the comparisons in saveButtonClicked both use these same String objects.
     */
    String[] pitTypes = {Events.PitType.PIT_IN.getDescription(), Events.PitType.PIT_OUT.getDescription()};

    public createPitEventPanel(RaceData raceData){
        this.raceData = raceData;
        initComponents();
        setup();
    }

    /**
     * The spinner goes in column 0 of row 1, left of the combo box and Save button, with the
     * remaining GridBagConstraints defaults.
     */
    private void setup(){
        pitEventComboBox.addItem(pitTypes[0]);
        pitEventComboBox.addItem(pitTypes[1]);
        
        GridBagConstraints gbc = new GridBagConstraints();
        timeSpinner = new TimeSpinner();
        timeSpinner.setSystemTime();
        gbc.gridx = 0;
        gbc.gridy = 1;
        add(timeSpinner, gbc);
    }

    /**
     * The selected item is compared by reference, which matches because the combo holds exactly
     * the pitTypes strings added in setup.
     */
    private void saveButtonClicked(ActionEvent e) {
        Events.PitType pitType = null;
        boolean isEventExists = false;
        //determine if it is pit in or out    
        if(pitEventComboBox.getSelectedItem() == pitTypes[0])
            pitType =Events.PitType.PIT_IN;
        else if (pitEventComboBox.getSelectedItem() == pitTypes[1])
            pitType =Events.PitType.PIT_OUT;

    
        //get the time
        var timeStamp = convertToMillis(timeSpinner.getTimeString());

        //check if the pit event at this time already exists
        for(int i = 0; i < raceData.events.pitEvents.getEventsSize(); i++){
            // The check covers every pit event regardless of type, so a pit out at the same
            // millisecond as an existing pit in is also refused; the loop keeps going after a
            // match but only sets the flag.
            if(raceData.events.pitEvents.getEventAtIndex(i).getTimeStamp() == timeStamp){
                System.out.println("createPitEventPanel.saveButtonClicked: " + pitType + " event already exists");
                isEventExists =  true;
            }
        }
        
        //create the event if it does not exist
        if(!isEventExists)
            raceData.events.addPitEventManual(pitType, timeStamp);
    }

    /**
     * Fills missing minutes and seconds with "00" and zero-pads given ones, so "9:5" becomes
     * "9:05:00", which the H:mm:ss pattern parses. Hours pass through untouched, and a non-numeric
     * minute or second throws NumberFormatException before the try.
     */
    private long convertToMillis(String timeString) {
        String[] parts = timeString.split(":");
        // Extract hours and optional minutes and seconds
        String hours = parts[0];
        String minutes = (parts.length > 1) ? String.format("%02d", Integer.parseInt(parts[1])) : "00";
        String seconds = (parts.length > 2) ? String.format("%02d", Integer.parseInt(parts[2])) : "00";
    
        String normalizedTime = hours + ":" + minutes + ":" + seconds;
    
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("H:mm:ss");
    
        // The time is placed on today's date in the system default zone, so the same input gives a
        // different timestamp on another day; an out-of-range value such as "25:00:00" fails to
        // parse and returns -1.
        try {
            // Parse the time into a LocalTime object
            LocalTime time = LocalTime.parse(normalizedTime, formatter);

            // Get current date
            LocalDate currentDate = LocalDate.now();

            // Combine current date with parsed time
            LocalDateTime dateTime = LocalDateTime.of(currentDate, time);

            // Convert to Instant and get milliseconds since epoch
            return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            e.printStackTrace();
            System.err.println("Invalid time format: " + normalizedTime); // Debugging line
            System.out.println("PitHistoryEditFrame.convertToMillis " + e);
            return -1L; // Error indicator
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        titleLabel = new JLabel();
        pitEventComboBox = new JComboBox();
        saveButton = new JButton();

        //======== this ========
        setLayout(new GridBagLayout());
        ((GridBagLayout)getLayout()).columnWidths = new int[] {};
        ((GridBagLayout)getLayout()).rowHeights = new int[] {25, 30, 0};
        ((GridBagLayout)getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};
        ((GridBagLayout)getLayout()).rowWeights = new double[] {0.0, 0.0, 1.0E-4};

        //---- titleLabel ----
        titleLabel.setText("Create Missed Pit Event");
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD, titleLabel.getFont().getSize() + 2f));
        add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 5, 5), 0, 0));

        //---- pitEventComboBox ----
        pitEventComboBox.setPreferredSize(new Dimension(80, 30));
        // Combo in column 1 and Save in column 2 of row 1, beside the spinner that setup puts in
        // column 0; the title sits alone in row 0.
        add(pitEventComboBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 5), 0, 0));

        //---- saveButton ----
        saveButton.setText("Save");
        saveButton.setMaximumSize(new Dimension(100, 100));
        saveButton.addActionListener(e -> saveButtonClicked(e));
        add(saveButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel titleLabel;
    private JComboBox pitEventComboBox;
    private JButton saveButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
