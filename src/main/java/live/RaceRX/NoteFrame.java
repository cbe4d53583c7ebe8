/*
 * A notes window for the race: each note typed into the field is added to the race's note events,
 * and a read-only area lists every note, newest first, with its clock time. Saving goes through
 * one path whether the button is clicked or Enter is pressed: add the note, clear the field, then
 * rebuild the whole history text from the note events. The constructor that takes a RaceData fills
 * the history at once. The no-argument one builds its own production-mode RaceData and shows
 * nothing until the first save.
 */
package live.RaceRX;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class NoteFrame extends JFrame {
    private final RaceData raceData;

    /**
     * The form is built before raceData is assigned, and no history is drawn here, so the area
     * stays empty until a note is saved.
     */
    public NoteFrame() {

        initComponents();
        this.raceData = new RaceData(RaceData.DATAMODE.PRODUCTION);
    }

    /**
     * initComponents must run before buildNotesHistory, because the history is written into
     * textArea1, which initComponents creates.
     */
    public NoteFrame(RaceData raceData) {
        initComponents();
        this.raceData = raceData;
        buildNotesHistory();
        repaint();

    }

    /**
     * Walks the note events from getCurrentIndex down to 0, so the latest note lands on the first
     * line. Each line is the formatted time, two spaces, then the details. With notes at indexes 0
     * and 1 the text is the line for 1, then the line for 0. When getLatestEvent is null the area
     * is left untouched.
     */
    private void buildNotesHistory(){
         //Set time settings and initialize TextArea Start
         if (raceData.events.noteEvents.getLatestEvent() != null) {
             int index = raceData.events.noteEvents.getCurrentIndex();//Start at latest event
            // A 12-hour clock with seconds and an AM/PM marker, in the default time zone. The long
            // timestamp is formatted as epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
            StringBuilder text = new StringBuilder();
            for (int i = index; i >= 0; i--) {
                long timeStamp = raceData.events.noteEvents.getEventAtIndex(i).getTimeStamp();
                String details = raceData.events.noteEvents.getEventAtIndex(i).details;
                text.append(sdf.format(timeStamp)).append("  ").append(details).append("\n");
            }
            // setText replaces all earlier text, so rebuilding after each save never duplicates
            // lines.
            textArea1.setText(text.toString());
            // Moves the caret back to the start so the view stays on the newest note at the top.
            textArea1.select(0, 0);
        }
    }

    /**
     * The event argument is never read, which lets the Enter path pass null. No check is made on
     * the text, so an empty field is passed to addNoteEvent as is.
     */
    private void saveNoteButtonClicked(ActionEvent e) {
        String note = textField1.getText();
        raceData.events.addNoteEvent(note);
        textField1.setText("");
        buildNotesHistory();
    }
    //Redirect the key press of enter
    private void textField1KeyTyped(KeyEvent e) {
        // In a keyTyped event the Enter key arrives as the character '\n'.
        if(e.getKeyChar() == '\n') {
           saveNoteButtonClicked(null);
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        button1 = new JButton();
        textField1 = new JTextField();
        scrollPane2 = new JScrollPane();
        textArea1 = new JTextArea();

        //======== this ========
        setTitle("Notes");
        setMinimumSize(new Dimension(375, 200));
        setPreferredSize(new Dimension(400, 300));
        Container contentPane = getContentPane();

        //---- button1 ----
        button1.setText("Save Note");
        button1.addActionListener(e -> saveNoteButtonClicked(e));

        //---- textField1 ----
        textField1.setMinimumSize(new Dimension(200, 30));
        textField1.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                textField1KeyTyped(e);
            }
        });

        //======== scrollPane2 ========
        {

            //---- textArea1 ----
            textArea1.setEditable(false);
            scrollPane2.setViewportView(textArea1);
        }

        // Horizontally, the text field stretches to fill the row, the button keeps a fixed width
        // of 140, and the scroll pane spans the full width beneath them, with 7-pixel margins.
        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
                contentPaneLayout.createParallelGroup()
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addGap(7, 7, 7)
                                .addGroup(contentPaneLayout.createParallelGroup()
                                        .addGroup(contentPaneLayout.createSequentialGroup()
                                                .addComponent(textField1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addGap(5, 5, 5)
                                                .addComponent(button1, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(scrollPane2))
                                .addGap(7, 7, 7))
        );
        // Vertically, the field and button share a baseline, and the scroll pane starts at 260
        // tall and takes all extra height.
        contentPaneLayout.setVerticalGroup(
                contentPaneLayout.createParallelGroup()
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addGap(5, 5, 5)
                                .addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(button1)
                                        .addComponent(textField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(7, 7, 7)
                                .addComponent(scrollPane2, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                                .addGap(7, 7, 7))
        );
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JButton button1;
    private JTextField textField1;
    private JScrollPane scrollPane2;
    private JTextArea textArea1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
