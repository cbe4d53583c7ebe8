/*
 * Shows the logged warning and caution events in a separate window, newest first, with each line
 * coloured by the severity wording in its text. The displayed window is the inner
 * warningHistoryFrame, built once in createFrame. On every DATA event onEvent rebuilds the whole
 * text pane from the event list and swaps it into the scroll pane. Closing the window removes this
 * object from the event listeners, so a closed window stops rebuilding.
 */
package live.RaceRX;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class WarningHistoryFrame extends JFrame implements EventListener {
    private RaceData raceData;
    private Events events; 
    /**
     * This is the window the user sees; this object's own frame is not made visible by this code.
     */
    private JFrame warningHistoryFrame;
    private JScrollPane scrollPane;
    private SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
      
    /**
     * Creates new form WarningHistoryFrame
     */
    public WarningHistoryFrame(RaceData raceData) throws HeadlessException {
        this.raceData = raceData;
        this.events = raceData.events;
        warningHistoryFrame = new JFrame("Caution - Warnings History");
        createFrame();
        
    }

    @Override
    public void onEvent(Events.EventTypes eventType) {
        if(eventType == Events.EventTypes.DATA) {
            JTextPane textArea = createWarningsPanel();
            scrollPane.setViewportView(textArea);
            warningHistoryFrame.revalidate();
            warningHistoryFrame.repaint();           
        }
        
    }
    
    public void createFrame() {
        
        JTextPane textArea = createWarningsPanel(); 
        warningHistoryFrame.setLocation(600, 200);
        warningHistoryFrame.setSize(400,400);
        // Kept in a field because onEvent later replaces its viewport contents.
        scrollPane = new JScrollPane(textArea);
        warningHistoryFrame.add(scrollPane);

        warningHistoryFrame.addWindowListener(new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
              // Without removing the listener, the closed window would keep rebuilding its pane on
              // every data event.
              WarningHistoryFrame.this.frameClosed();
          }
      });
 
        warningHistoryFrame.setVisible(true); 
        
        
        }
    
        
    /**
     * Walks the warning events from the current index down to 0, so the newest come first. Each
     * line is a time such as 3:04:15 PM followed by the details, styled by matching text: caution
     * wording is checked before critical wording, and anything else uses the regular style. With
     * no events the pane is empty.
     */
    private JTextPane createWarningsPanel()   {
        
        
        JTextPane textPane = new JTextPane();
        textPane.setEditable(false);
        StyledDocument doc = textPane.getStyledDocument();
        textPane.setBackground(Color.BLACK);     
        
        
        // Define styles for regular, caution and critical messages
        Style regularStyle = textPane.addStyle("regular", null);
         // With the black background set above, regular text takes the white branch.
         if(textPane.getBackground() != Color.BLACK) {
            StyleConstants.setForeground(regularStyle, Color.BLACK);  
          }
          else{
            StyleConstants.setForeground(regularStyle, Color.WHITE);
          }   
         
        Style cautionStyle = textPane.addStyle("caution", null);
        StyleConstants.setForeground(cautionStyle, Color.YELLOW);
        StyleConstants.setBold(cautionStyle, true);
        
        
        Style criticalStyle = textPane.addStyle("critical", null);
        StyleConstants.setForeground(criticalStyle, Color.RED);
        StyleConstants.setBold(criticalStyle, true);
        
        if (raceData.events.warningCautionEvents.getLatestEvent() != null) {    
            int index = raceData.events.warningCautionEvents.getCurrentIndex();
            
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a");
            
            for (int i = index; i >= 0; i--) {
                long timeStamp = raceData.events.warningCautionEvents.getEventAtIndex(i).getTimeStamp();
                String details = raceData.events.warningCautionEvents.getEventAtIndex(i).details;
                    
                String formattedTime = sdf.format(timeStamp) + "  ";
                try {
                    doc.insertString(doc.getLength(), formattedTime, regularStyle);
                    if(details.contains("CAUTION LOW") || details.contains("CAUTION HIGH")) { 
                        doc.insertString(doc.getLength(), details, cautionStyle);
                    } else if(details.contains("CRITICAL LOW") || details.contains("CRITICAL HIGH")){
                        doc.insertString(doc.getLength(), details, criticalStyle);
                    } else {doc.insertString(doc.getLength(), details, regularStyle);}
                    doc.insertString(doc.getLength(), "\n", regularStyle);
                } catch (BadLocationException e) {
                    e.printStackTrace();
                    System.out.println("error in formatting: " + e);
                }

                // Keeps the view at the newest entry rather than at the end of the inserted text.
                textPane.setCaretPosition(0); // start at top of textPane
            }
        }
        return textPane;
    
}
    
    private void frameClosed() {
      events.removeEventListener(this);
    }

    
}
