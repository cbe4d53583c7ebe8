/*
 * A modal dialog for choosing the serial port and radio type, backed by the caller's shared
 * Properties. Setup fills the port list from the ports jSerialComm currently reports and the radio
 * list from a config property. OK, Cancel and the window's close button all compare the selections
 * against the stored values. OK checks a changed port, writes the properties to
 * Config/RaceRX.config, notifies each listener only for a value that changed, then disposes.
 * Reconnect notifies the port listener without saving, even when the port is unchanged.
 */
package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SettingsFrame extends JDialog {
    /**
     * This Properties object belongs to the caller and is changed in place by okBtnPressed. The
     * caller therefore sees the new values even when writing the file fails.
     */
    private final Properties raceRXConfig;
    private final ComPortChangeListener comPortChangeListener;
    private final RadioTypeChangeListener radioTypeChangeListener;

    public SettingsFrame(Frame parent, Properties raceRXConfig, ComPortChangeListener comPortChangeListener, RadioTypeChangeListener radioTypeChangeListener) {
        super(parent, "Settings", true);
        this.raceRXConfig = raceRXConfig;
        this.comPortChangeListener = comPortChangeListener;
        this.radioTypeChangeListener = radioTypeChangeListener;
        // initComponents must run first because Setup fills the combo boxes it creates; the other
        // order would throw a NullPointerException.
        initComponents();
        Setup();

        // Closing the window goes through the same unsaved-changes prompt as Cancel, so the
        // frame's own close handling must not hide or dispose first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                checkForUnsavedChanges();
            }
        });
    }

    private void Setup() {
        SerialPort[] ports = SerialPort.getCommPorts();
        comPortComboBox.removeAllItems();
        for (SerialPort port : ports) {
            comPortComboBox.addItem(port.getSystemPortName() + ": " + port.getPortDescription());
        }
        // The raceRx.comPort key must be present, or replace throws. Single quotes around the
        // stored value are stripped, so a stored 'COM3' compares as COM3.
        String comPort = raceRXConfig.getProperty("raceRx.comPort").replace("'", "");
        // On an editable combo this shows the stored text even when it is not listed, so a path
        // port stays visible. The loop below replaces it with the matching listed entry, e.g. COM3
        // picks "COM3: USB Serial".
        comPortComboBox.setSelectedItem(comPort);
        // Combo items carry the port description, so match on the port name as well
        for (int i = 0; i < comPortComboBox.getItemCount(); i++) {
            String item = comPortComboBox.getItemAt(i);
            if (item != null && item.split(": ")[0].equals(comPort)) {
                comPortComboBox.setSelectedItem(item);
                break;
            }
        }

        String radioTypesStr = raceRXConfig.getProperty("raceRx.radioTypes");
        // raceRx.radioTypes must be a bracketed list: "[A, B]" loses its first and last characters
        // and splits into A and B. "[]" yields one empty item.
        radioTypesStr = radioTypesStr.substring(1, radioTypesStr.length() - 1);
        String[] radioTypes = radioTypesStr.split(", ");
        for (String radioType : radioTypes) {
            radioComboBox.addItem(radioType);
        }
        String selectedRadioType = raceRXConfig.getProperty("raceRx.radioType");
        // If the stored type is not among the items, the non-editable combo keeps its current
        // selection, which is the first item.
        radioComboBox.setSelectedItem(selectedRadioType);
    }

    private void okBtnPressed(ActionEvent e) {
        String selectedComPort = (String) comPortComboBox.getSelectedItem();
        if (selectedComPort != null && selectedComPort.contains(":")) {
            selectedComPort = selectedComPort.split(": ")[0]; // Keep only the COM port name
        }
        String selectedRadioType = (String) radioComboBox.getSelectedItem();
        String currentComPort = raceRXConfig.getProperty("raceRx.comPort").replace("'", "");
        String currentRadioType = raceRXConfig.getProperty("raceRx.radioType");
        // A changed port is refused as Reconnect refuses it, before anything is saved
        if (!Objects.equals(selectedComPort, currentComPort) && !isPortFound(selectedComPort)) {
            JOptionPane.showMessageDialog(this, "COM port not found: " + selectedComPort);
            return;
        }

        // A null selection leaves the stored value untouched instead of removing the key.
        if (selectedComPort != null) {
            raceRXConfig.setProperty("raceRx.comPort", selectedComPort);
        }
        if (selectedRadioType != null) {
            raceRXConfig.setProperty("raceRx.radioType", selectedRadioType);
        }

        // The path is relative to the working directory. A failed write is only printed, and the
        // listeners and dispose below still run.
        try (FileOutputStream out = new FileOutputStream("Config/RaceRX.config")) {
            raceRXConfig.store(out, null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Call onComPortChanged and onRadioTypeChanged only if values have changed
        if (!Objects.equals(selectedComPort, currentComPort)) {
            comPortChangeListener.onComPortChanged(selectedComPort);
        }
        if (!Objects.equals(selectedRadioType, currentRadioType)) {
            radioTypeChangeListener.onRadioTypeChanged(selectedRadioType);
        }

        dispose();
    }

    private void checkForUnsavedChanges() {
        String selectedComPort = (String) comPortComboBox.getSelectedItem();
        if (selectedComPort != null && selectedComPort.contains(":")) {
            selectedComPort = selectedComPort.split(": ")[0]; // Keep only the COM port name
        }
        String selectedRadioType = (String) radioComboBox.getSelectedItem();
        String currentComPort = raceRXConfig.getProperty("raceRx.comPort").replace("'", "");
        String currentRadioType = raceRXConfig.getProperty("raceRx.radioType");

        // Both sides go through the same quote stripping and ": " trimming as OK, so an untouched
        // dialog closes without a prompt.
        if (!Objects.equals(selectedComPort, currentComPort) || !Objects.equals(selectedRadioType, currentRadioType)) {
            int response = JOptionPane.showConfirmDialog(this,
                    "There are unsaved changes. Do you want to save them?",
                    "Unsaved Changes",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // YES reuses okBtnPressed with a null event, which the handler never reads. If the
            // port is refused there, the dialog stays open. CANCEL or closing the prompt also
            // keeps the dialog open.
            if (response == JOptionPane.YES_OPTION) {
                okBtnPressed(null);
            } else if (response == JOptionPane.NO_OPTION) {
                dispose();
            }
        } else {
            dispose();
        }
    }

    private void cancelBtnPressed(ActionEvent e) {
        checkForUnsavedChanges();
    }

    /**
     * Reconnects even when the port is unchanged, but only if the port still appears in the
     * current system list or exists as a path; the config is not saved here.
     */
    private void reconnectPressed(ActionEvent e) {
        String selectedComPort = (String) comPortComboBox.getSelectedItem();
        if (selectedComPort != null && selectedComPort.contains(":")) {
            selectedComPort = selectedComPort.split(": ")[0]; // Keep only the COM port name
        }

        // The port is looked up even when unchanged, so a port that has disappeared is reported
        // rather than reconnected.
        if (isPortFound(selectedComPort)) {
            comPortChangeListener.onComPortChanged(selectedComPort);
        } else {
            JOptionPane.showMessageDialog(this, "COM port not found: " + selectedComPort);
        }
    }

    /** True when the port appears in the current system list or exists as a path. */
    private static boolean isPortFound(String selectedComPort) {
        // The ports are listed afresh on each call, so the result reflects devices plugged in
        // after the dialog opened.
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (port.getSystemPortName().equals(selectedComPort)) {
                return true;
            }
        }
        // This is the fallback for names the system list does not report, such as device paths
        // typed by the user. A null name returns false here, since equals(null) above is also
        // false.
        return selectedComPort != null && new File(selectedComPort).exists();
    }

    private void initComponents() {
        contentPanel = new JPanel();
        label1 = new JLabel();
        comPortComboBox = new JComboBox<>();
        reconnectButton = new JButton();
        radioLabel = new JLabel();
        radioComboBox = new JComboBox<>();
        okButton = new JButton();
        cancelButton = new JButton();

        setTitle("Radio Settings");
        setMinimumSize(new Dimension(510, 150));
        setPreferredSize(new Dimension(510, 150));
        Container contentPane = getContentPane();

        // The grid has two columns, with the label column fill and the control column growing to
        // the width. Hidemode 3 makes hidden components take no space. Row 2 has no components,
        // which leaves a gap before the buttons.
        contentPanel.setLayout(new MigLayout("insets 0,hidemode 3", "[fill][grow,fill]", "[fill][][][]"));

        label1.setText("ComPort:");
        contentPanel.add(label1, "cell 0 0");

        comPortComboBox.setMinimumSize(new Dimension(200, 34));
        // Editable: a port given by its path (a link, a pseudo-terminal) is not listed, but can
        // be shown and typed
        comPortComboBox.setEditable(true);
        contentPanel.add(comPortComboBox, "cell 1 0");

        reconnectButton.setText("Reconnect");
        reconnectButton.addActionListener(e -> reconnectPressed(e));
        // This shares cell 1 0 with the port combo, so the two sit side by side in one cell. OK
        // and Cancel share cell 1 3 in the same way.
        contentPanel.add(reconnectButton, "cell 1 0");

        radioLabel.setText("Radio:");
        contentPanel.add(radioLabel, "cell 0 1");
        contentPanel.add(radioComboBox, "cell 1 1");

        okButton.setText("OK");
        okButton.addActionListener(e -> okBtnPressed(e));
        contentPanel.add(okButton, "cell 1 3");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(e -> cancelBtnPressed(e));
        contentPanel.add(cancelButton, "cell 1 3");

        // GroupLayout only surrounds the MigLayout panel with container gaps. The panel stretches
        // horizontally and keeps a preferred height of 151 vertically.
        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
                contentPaneLayout.createParallelGroup()
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
                                .addContainerGap()));
        contentPaneLayout.setVerticalGroup(
                contentPaneLayout.createParallelGroup()
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(contentPanel, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(7, Short.MAX_VALUE)));
        // pack sizes the dialog from the 510x150 preferred size set above. It must come before
        // setLocationRelativeTo so the centring uses the final size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JPanel contentPanel;
    private JLabel label1;
    private JComboBox<String> comPortComboBox;
    private JButton reconnectButton;
    private JLabel radioLabel;
    private JComboBox<String> radioComboBox;
    private JButton okButton;
    private JButton cancelButton;
}
