/*
 * Swing panel that shows a radio's settings: read-only labels for firmware version, preamble,
 * network ID and radio identifier, a Low/Medium/High Tx power combo box, and a scrolling text area
 * for all settings. Other code pushes values in through the public labels, textArea1,
 * setNodeIdentifier and setTxPower. setTxPower maps a numeric power setting onto the combo box
 * according to the raceRx.radioType property. The layout is built once, from the constructor, in
 * initComponents.
 */
package live.RaceRX;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class RadioCfgPanel extends JPanel {
    public int netId = 25;
    public int txPower = 23;
    public String encryptionKey;
    public RadioCfgPanel() {
        initComponents();
    }

    /**
     * Only checks that a selection exists: Objects.requireNonNull throws NullPointerException when
     * nothing is selected, and the chosen value is not stored.
     */
    private void txPower(ActionEvent e) {
        String selectedItem = (String) txPowerComboBox.getSelectedItem();
        Objects.requireNonNull(selectedItem);
    }

    /**
     * Maps the value according to radio type. For "CrewChief_RFD" it is a power level: up to 19 is
     * Low, 20 to 26 is Medium, and anything above is High, so 23 shows Medium. For
     * "CrewChief_XBSXPRO" it is a code of 0, 1 or 2; other radio types leave the selection as it
     * is, and a missing property makes the switch throw NullPointerException.
     */
    public void setTxPower(int parameter){
        String radioType = CrewChief.raceRXConfig.getProperty("raceRx.radioType");
        switch(radioType){
            case "CrewChief_RFD": 
                if(parameter <= 19) txPowerComboBox.setSelectedItem("Low");
                else if(parameter <= 26) txPowerComboBox.setSelectedItem("Medium");
                else txPowerComboBox.setSelectedItem("High");
                break;
            case "CrewChief_XBSXPRO":
                // Codes outside 0 to 2 ask for an empty item, which the list does not contain.
                if(parameter == 0) txPowerComboBox.setSelectedItem("Low");
                else if(parameter == 1) txPowerComboBox.setSelectedItem("Medium");
                else if(parameter == 2) txPowerComboBox.setSelectedItem("High");
                else txPowerComboBox.setSelectedItem("");
                break;
        }
    }
    
    /**
     * nodeIdentifierLabel is private, so this is the only way to set the radio identifier text.
     */
    public void setNodeIdentifier(String nodeIdentifier){
        nodeIdentifierLabel.setText(nodeIdentifier);
    }
    
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        label1 = new JLabel();
        versionLabel = new JLabel();
        label6 = new JLabel();
        preambleLable = new JLabel();
        label3 = new JLabel();
        networkIdLabel = new JLabel();
        label2 = new JLabel();
        txPowerComboBox = new JComboBox<>();
        label5 = new JLabel();
        nodeIdentifierLabel = new JLabel();
        label4 = new JLabel();
        scrollPane1 = new JScrollPane();
        textArea1 = new JTextArea();

        //======== this ========
        setPreferredSize(new Dimension(400, 532));
        // Three columns and six rows: labels sit in the first column and values in the second, and
        // the third column only widens the scroll pane. The first five rows are 22 px high and the
        // last, which holds the settings text, is 410 px.
        setLayout(new MigLayout(
            "fill,insets panel,hidemode 3,gap 5 5",
            // columns
            "[105:107:105,fill]" +
            "[:85:85,fill]" +
            "[fill]",
            // rows
            "[22:n:22,fill]" +
            "[22:n:22,fill]" +
            "[22:n:22]" +
            "[22:n:22]" +
            "[22:n:22]" +
            "[410]"));

        //---- label1 ----
        label1.setText("Firmware Version");
        add(label1, "cell 0 0");
        add(versionLabel, "cell 1 0");

        //---- label6 ----
        label6.setText("Preamble");
        add(label6, "cell 0 1");
        add(preambleLable, "cell 1 1");

        //---- label3 ----
        label3.setText("Network ID");
        add(label3, "cell 0 2");
        add(networkIdLabel, "cell 1 2");

        //---- label2 ----
        label2.setText("Tx Power");
        add(label2, "cell 0 3,aligny center,growy 0");

        //---- txPowerComboBox ----
        txPowerComboBox.setModel(new DefaultComboBoxModel<>(new String[] {
            "Low",
            "Medium",
            "High"
        }));
        // Any selection, including one made through setTxPower, runs txPower.
        txPowerComboBox.addActionListener(e -> txPower(e));
        add(txPowerComboBox, "cell 1 3");

        //---- label5 ----
        label5.setText("Radio Identifier");
        add(label5, "cell 0 4,aligny center,growy 0");
        add(nodeIdentifierLabel, "cell 1 4");

        //---- label4 ----
        label4.setText("All Settings:");
        add(label4, "cell 0 5");

        //======== scrollPane1 ========
        {
            scrollPane1.setViewportView(textArea1);
        }
        // Spans columns 1 and 2 of the last row.
        add(scrollPane1, "cell 1 5 2 1");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel label1;
    public JLabel versionLabel;
    private JLabel label6;
    public JLabel preambleLable;
    private JLabel label3;
    public JLabel networkIdLabel;
    private JLabel label2;
    public JComboBox<String> txPowerComboBox;
    private JLabel label5;
    private JLabel nodeIdentifierLabel;
    private JLabel label4;
    private JScrollPane scrollPane1;
    public JTextArea textArea1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
