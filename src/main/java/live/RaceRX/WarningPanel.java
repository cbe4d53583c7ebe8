/*
 * Rebuilds the warning display on every repaint. It gathers the current warning from each data
 * log, drops any already held, lists critical messages in red followed by caution messages in
 * yellow, and logs each warning once as a warning event. The button shows the highest severity
 * seen since the last click. Clicking clears the warnings on every log and resets the panel.
 */
package live.RaceRX;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * This panel displays the messages for when a warning occurs, together with a button that shows the
 * highest warning level and clears the messages when clicked.
 */
public class WarningPanel extends javax.swing.JPanel {

    private final RaceData raceData;

    /**
     * Only ever raised while painting, and lowered back to NONE only by a button click.
     */
    WarningType buttonWarningType = WarningType.NONE;
    /**
     * Scratch lists, filled and emptied within a single paintComponent call.
     */
    private ArrayList<String> criticalMessages = new ArrayList<>();
    private ArrayList<String> cautionMessages = new ArrayList<>();

    /**
     * Warnings found in this paint that are not already held.
     */
    private ArrayList<WarningDetails> newWarnings = new ArrayList<>();
    /**
     * Builds up across repaints until the button is clicked.
     */
    private ArrayList<WarningDetails> currentWarnings = new ArrayList<>();

    private Events events;


    /**
     * Creates new form WarningPanel
     */
    public WarningPanel(RaceData raceData) {
        initComponents();
        this.raceData = raceData;
        warningButton.setBackground(Color.BLACK);
        DefaultCaret caret = (DefaultCaret)messages.getCaret();
        // NEVER_UPDATE stops inserted text from moving the caret and scrolling the view.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        messages.setBackground(Color.BLACK);
        messages.setContentType ( "text/html" ); // Let the messages display in color
        // Makes the HTML pane use the component's own font and colours.
        messages.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        this.events = raceData.events;   
    } 
    
    
    /**
     * Used when no RaceData is supplied: it builds an empty RaceData and, unlike the other
     * constructor, leaves events and the message pane's styling unset.
     */
    public WarningPanel() {
        initComponents();
        raceData = new RaceData(null);
        warningButton.setBackground(Color.BLACK);
    } 
    

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The pane is rebuilt from scratch on each paint, so text is never appended twice.
        this.clearTextPane(messages);

        newWarnings.clear();

        /**
         Collects the warnings of all data logs and finds the highest warning type for the button.
         */
        if (!Beans.isDesignTime() && !raceData.allDataLogs.isEmpty()) {
            for (int i = 0; i < raceData.allDataLogs.size(); i++) {
                if (raceData.allDataLogs.get(i).isHasWarning()){
                    WarningDetails warningDetails = raceData.allDataLogs.get(i).getWarningDetails();
                    // A warning with an empty message is not listed, but it can still raise the
                    // button's level.
                    if (!Objects.equals(warningDetails.msg, "")) {
                        newWarnings.add(warningDetails);
                    }
                    // Keeps the highest level seen; for example, CAUTION (1) is replaced by
                    // CRITICAL (2) but never the other way round.
                    if(warningDetails.warningType.getLevel() > buttonWarningType.getLevel()) {
                        buttonWarningType = warningDetails.warningType;
                    }
                }
            }
        }

        //*******************************************************************//
        //Dont add warnings you already have

        /*
        Uses both arrays newWarnings and currentWarnings to generate the messageboxes
         */
        Set<WarningDetails> currentSet = new HashSet<>(currentWarnings);

        // Uses WarningDetails equality, so a warning with the same type, level and short name as
        // one held is dropped even if its message differs.
        newWarnings.removeIf(wd -> currentSet.contains(wd));

        currentWarnings.addAll(newWarnings);

        // Sort the messages by type and write every warning not yet written as a warning event
        for (WarningDetails currentWarning : currentWarnings) {
            if(currentWarning.warningType == WarningType.CRITICAL){
                criticalMessages.add(currentWarning.msg);
            } else if (currentWarning.warningType == WarningType.CAUTION){
                cautionMessages.add(currentWarning.msg);
            }
            // The flag makes each held warning produce one event, even though this loop runs on
            // every repaint.
            if (!currentWarning.isWrittenCSV) {
                if (currentWarning != null) {
                    events.addWarningCautionEvent(currentWarning.msg);
                    currentWarning.isWrittenCSV = true;
            }       
        }
        }

//*******************************************************************//

        try {
            // Critical text is inserted before caution text, so red lines sit above yellow ones.
            setCriticalMessage();
            setCautionMessage();
        } catch (BadLocationException e) {
            throw new RuntimeException(e);
        }

        // clears the criticalMessages ad cautionMessages for re-use
        criticalMessages.clear();
        cautionMessages.clear();

        //Updates the main warnings button
        switch (buttonWarningType) {
            case CRITICAL:
                warningButton.setBackground(Color.RED);
                warningButton.setForeground(Color.BLACK); // ADD TEXT COLOR
                warningButton.setText("CRITICAL!");
                break;
            case CAUTION:
                warningButton.setBackground(Color.YELLOW);
                warningButton.setForeground(Color.BLACK);
                warningButton.setText("CAUTION!");
                break;
            case NONE:
                warningButton.setBackground(Color.BLACK);
                warningButton.setForeground(Color.WHITE);
                warningButton.setText("All Good");
                break;
            default:
                break;
        }

    }

    private void setCriticalMessage() throws BadLocationException{
        SimpleAttributeSet red = new SimpleAttributeSet();

        Document doc = messages.getStyledDocument();
        // A newline is prepended only when the pane already has text, which keeps a blank first
        // line out.
        String prepend = doc.getLength() > 0 ? "\n" : ""; // Add new line if value already exists
        String red_msg = prepend + String.join("\n", criticalMessages.toArray(new String[0]));

        StyleConstants.setBold(red, true);
        StyleConstants.setForeground(red, Color.RED);
        doc.insertString(doc.getLength(), red_msg, red);

    }

    private  void setCautionMessage() throws BadLocationException {

        SimpleAttributeSet yellow = new SimpleAttributeSet();
        Document doc = messages.getStyledDocument();
        String prepend = doc.getLength() > 0 ? "\n" : ""; // Add new line if value already exists
        String yellow_msg = prepend + String.join("\n", cautionMessages.toArray(new String[0]));;
        StyleConstants.setBold(yellow, true);
        StyleConstants.setForeground(yellow, Color.YELLOW);
        doc.insertString(doc.getLength(), yellow_msg, yellow);
    }

    /**
     * Any failure while removing text is ignored, and the pane is left as it was.
     */
    private void clearTextPane(JTextPane textPane) {
        Document doc = textPane.getDocument();
        try {
            doc.remove(0, doc.getLength());
        } catch (Exception e) {
        }
    }

    /**
     * Joins the strings with no separator.
     */
    private String arrayListToString(ArrayList<String> list){
        String text = "";
        for (String o : list) {
            text += o;
        }
        return text;
    }

    /**
     * Resets the button, clears the warning on every data log, logs a reset event and empties the
     * pane. Because currentWarnings is emptied, any warning the logs report afterwards counts as
     * new on the next paint and is logged again.
     */
    private void warningButtonMouseClicked(MouseEvent e) {
        //Reset entire panel to not have any messages
        buttonWarningType = WarningType.NONE;
        for (int i = 0; i < raceData.allDataLogs.size(); i++) {
            raceData.allDataLogs.get(i).clearWarningDetails(); // make it so the messages disappear on all the sheets
        }
        events.addWarningCautionEvent("Button reset");
        messages.setText("");
        currentWarnings.clear();
    }



    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // GUI-builder layout: a fixed-width button on the left and a message pane that stretches
        // to fill the rest.
        warningButton = new javax.swing.JButton();
        scrollPane3 = new javax.swing.JScrollPane();
        messages = new javax.swing.JTextPane();

        warningButton.setText("WARNING");
        warningButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                warningButtonMouseClicked(evt);
            }
        });

        scrollPane3.setViewportView(messages);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(warningButton, javax.swing.GroupLayout.PREFERRED_SIZE, 127, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(warningButton, javax.swing.GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)
            .addComponent(scrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextPane messages;
    private javax.swing.JScrollPane scrollPane3;
    private javax.swing.JButton warningButton;
    // End of variables declaration//GEN-END:variables
}
