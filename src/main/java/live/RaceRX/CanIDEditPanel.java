package live.RaceRX;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Edits the CAN ID of the group selected in CarConfigurator's tree. The ID is shown in decimal, as
 * the car config file stores it; like the tree label ("CAN ID 256 (0x100)") it may also be typed in
 * hex with a 0x prefix.
 */
public class CanIDEditPanel extends JPanel {

    // Largest 29-bit extended CAN ID.
    private static final int MAX_CAN_ID = 0x1FFFFFFF;

    private CanProtocol.CanIDFormat canIDFormat;

    public CanIDEditPanel() {
        initComponents();
    }

    public void updateCanIDEditPanel(CanProtocol.CanIDFormat canIDFormat) {
        this.canIDFormat = canIDFormat;
        canIDField.setText(String.valueOf(canIDFormat.getCanID()));
        errorLabel.setText("");
    }

    /**
     * Fires "SetCanID" with the old and new IDs as Integer. The listener runs inside
     * firePropertyChange and may put its own error in errorLabel, so the label is cleared first.
     * An unchanged ID fires nothing, since firePropertyChange drops equal values.
     */
    private void setCanID(ActionEvent e) {
        if (canIDFormat == null) {
            return;
        }
        String text = canIDField.getText().trim();
        int newCanID;
        try {
            newCanID = text.toLowerCase().startsWith("0x") ? Integer.parseInt(text.substring(2), 16) : Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            errorLabel.setText("CanID must be a whole number, or hex with 0x");
            return;
        }
        if (newCanID < 0 || newCanID > MAX_CAN_ID) {
            errorLabel.setText("CanID must be 0 to " + MAX_CAN_ID + " (0x1FFFFFFF)");
            return;
        }
        errorLabel.setText("");
        System.out.println("CanIDEditPanel: set CanID " + canIDFormat.getCanID() + " to " + newCanID);
        firePropertyChange("SetCanID", Integer.valueOf(canIDFormat.getCanID()), Integer.valueOf(newCanID));
    }

    private void initComponents() {
        label1 = new JLabel();
        canIDField = new JTextField();
        setCanIDButton = new JButton();
        errorLabel = new JLabel();

        //======== this ========
        setMinimumSize(new Dimension(390, 280));
        setPreferredSize(new Dimension(390, 280));
        setLayout(new MigLayout(
            "insets panel,hidemode 3,gap 4 2",
            // columns
            "[80:90:100,shrink 0,fill]" +
            "[80:90:100,shrink 0,fill]" +
            "[80:90:100,shrink 0,fill]" +
            "[fill]",
            // rows
            "[shrink 0]" +
            "[shrink 0]"));

        //---- label1 ----
        label1.setText("CAN ID");
        label1.setHorizontalAlignment(SwingConstants.TRAILING);
        add(label1, "cell 0 0");
        add(canIDField, "cell 1 0");

        //---- setCanIDButton ----
        setCanIDButton.setText("Set");
        setCanIDButton.addActionListener(e -> setCanID(e));
        add(setCanIDButton, "cell 2 0,alignx left,growx 0");

        //---- errorLabel ----
        errorLabel.setForeground(Color.RED);
        add(errorLabel, "cell 0 1 4 1");
    }

    private JLabel label1;
    private JTextField canIDField;
    private JButton setCanIDButton;
    public JLabel errorLabel;
}
