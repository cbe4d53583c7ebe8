package live.RaceRX;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import static live.RaceRX.ICarUnit.RadioType.LOCAL;
import static live.RaceRX.ICarUnit.RadioType.REMOTE;

/**
 * Window of Config > Radio > Configuration. It reads the radio settings into a RadioCfgPanel when
 * it opens and can write the radio defaults. Radio I/O runs on one background thread at a time,
 * and the status line shows what the radio is doing or that it does not answer.
 * <p>
 * CrewChief_RFD radios, and the TestCarUnit of demo mode whatever the radio type, are read through
 * the car unit's command mode, which is always left again when the job ends. CrewChief_XBSXPRO
 * radios are read with local AT commands through the pit radio, whose listener stores each answer
 * in its XbSxProAtCommand.
 */
public class RadioCfg extends JFrame {
    // SiK registers of the RFD900
    private static final int NET_ID_REGISTER = 3;
    private static final int TX_POWER_REGISTER = 4;
    // XBee API frame type of a local AT command request
    private static final byte LOCAL_AT_REQUEST = 0x08;
    private static final long AT_ANSWER_TIMEOUT = 500; // ms to wait for the answer to one AT command
    private static final XbSxProAtCommand[] SHOWN_AT_COMMANDS = {
            XbSxProAtCommand.VR, XbSxProAtCommand.HP, XbSxProAtCommand.ID, XbSxProAtCommand.PL, XbSxProAtCommand.NI
    };

    private final ICarUnit carRadio;
    private final IPitRadio pitRadio;
    private final String radioType;
    private final boolean cmdModeRadio;
    private volatile boolean closed = false;
    private byte frameId = 0;

    public RadioCfg(ICarUnit carRadio, IPitRadio pitRadio, Properties raceRXConfig) {
        this.carRadio = carRadio;
        this.pitRadio = pitRadio;
        this.radioType = raceRXConfig.getProperty("raceRx.radioType");
        this.cmdModeRadio = carRadio instanceof TestCarUnit || "CrewChief_RFD".equals(radioType);
        initComponents();

        // A running radio job stops at its next step once the window is closed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closed = true;
            }
        });

        if (cmdModeRadio || "CrewChief_XBSXPRO".equals(radioType)) {
            runRadioJob("Reading radio settings...", cmdModeRadio ? this::readCmdModeSettings : this::readAtSettings);
        } else {
            statusLabel.setText("Unknown radio type: " + radioType);
            writeDefaultsButton.setEnabled(false);
        }
    }

    /**
     * Runs the job on a background thread, with the write button disabled until it ends. Jobs of
     * all RadioCfg windows run one after the other, as they share the radio.
     */
    private void runRadioJob(String statusText, Runnable job) {
        writeDefaultsButton.setEnabled(false);
        statusLabel.setText(statusText);
        Thread thread = new Thread(() -> {
            try {
                synchronized (RadioCfg.class) {
                    job.run();
                }
            } catch (RuntimeException e) {
                showStatus("Radio error: " + e);
            } finally {
                SwingUtilities.invokeLater(() -> writeDefaultsButton.setEnabled(true));
            }
        }, "RadioCfg");
        thread.setDaemon(true);
        thread.start();
    }

    private void showStatus(String text) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    private void readCmdModeSettings() {
        try {
            if (!carRadio.enterCmdMode()) {
                showStatus("The radio does not answer (no command mode)");
                return;
            }
            String version = carRadio.getRadioVersion(LOCAL);
            int netId = carRadio.getParameter(LOCAL, NET_ID_REGISTER);
            int txPower = carRadio.getParameter(LOCAL, TX_POWER_REGISTER);
            String key = carRadio.getEncryptionKey(LOCAL);
            String allSettings = "";
            if (CrewChief.RuntimeUtil.getViewRadioProperties() && !closed) {
                allSettings = "Local:\n" + carRadio.printAllSettings(LOCAL)
                        + "\nRemote:\n" + carRadio.printAllSettings(REMOTE);
            }
            String settings = allSettings;
            SwingUtilities.invokeLater(() -> {
                // null or -1 means the radio gave no answer to that request
                radioCfgPanel.versionLabel.setText(version != null ? version : "-");
                radioCfgPanel.networkIdLabel.setText(netId != -1 ? String.valueOf(netId) : "-");
                radioCfgPanel.encryptionKey = key;
                radioCfgPanel.textArea1.setText(settings);
                statusLabel.setText("Radio settings read");
                if (txPower != -1) radioCfgPanel.setTxPower(txPower);
            });
        } finally {
            carRadio.exitCmdMode();
        }
    }

    private void writeCmdModeDefaults() {
        try {
            if (!carRadio.enterCmdMode()) {
                showStatus("The radio does not answer (no command mode)");
                return;
            }
            // Leaving command mode restarts both radios with the saved settings.
            showStatus(carRadio.setRxDefaults() ? "Radio defaults written" : "Writing the radio defaults failed");
        } finally {
            carRadio.exitCmdMode();
        }
    }

    private void readAtSettings() {
        boolean viewAll = CrewChief.RuntimeUtil.getViewRadioProperties();
        XbSxProAtCommand[] commands = viewAll ? XbSxProAtCommand.values() : SHOWN_AT_COMMANDS;
        boolean answered = false;
        for (XbSxProAtCommand command : commands) {
            if (closed) return;
            answered |= sendAtCommand(command, null);
            // A radio that misses the first command is taken as not answering at all.
            if (!answered) {
                showStatus("The radio does not answer");
                return;
            }
        }
        StringBuilder allSettings = new StringBuilder();
        if (viewAll) {
            for (XbSxProAtCommand command : commands) {
                allSettings.append(command.getCommand()).append(" (").append(command.getDescription()).append("): ")
                        .append(atValue(command)).append("\n");
            }
        }
        byte[] txPower = XbSxProAtCommand.PL.getReceivedValue();
        byte[] nodeIdentifier = XbSxProAtCommand.NI.getReceivedValue();
        SwingUtilities.invokeLater(() -> {
            radioCfgPanel.versionLabel.setText(atValue(XbSxProAtCommand.VR));
            radioCfgPanel.preambleLable.setText(atValue(XbSxProAtCommand.HP));
            radioCfgPanel.networkIdLabel.setText(atValue(XbSxProAtCommand.ID));
            radioCfgPanel.setNodeIdentifier(nodeIdentifier != null ? XbSxProAtCommand.NI.bytesToString(nodeIdentifier) : "-");
            radioCfgPanel.textArea1.setText(allSettings.toString());
            statusLabel.setText("Radio settings read");
            if (txPower != null) radioCfgPanel.setTxPower(XbSxProAtCommand.PL.bytesToInt(txPower));
        });
    }

    /**
     * Sets every writable command to its value to set, then saves them with WR and reads the
     * settings back. It stops before WR at the first command the radio does not answer.
     */
    private void writeAtDefaults() {
        for (XbSxProAtCommand command : XbSxProAtCommand.values()) {
            if (closed) return;
            if (!command.isReadOnly() && !sendAtCommand(command, command.getValueToSet())) {
                showStatus("The radio does not answer " + command.getCommand() + "; defaults not saved");
                return;
            }
        }
        // WR is not an XbSxProAtCommand, so its answer is only logged by the pit radio.
        pitRadio.sendLocalATCmd(LOCAL_AT_REQUEST, "WR".getBytes(StandardCharsets.US_ASCII), nextFrameId(), null);
        sleep(AT_ANSWER_TIMEOUT);
        readAtSettings();
        showStatus("Radio defaults written");
    }

    /**
     * Sends one local AT command, a query when value is null or empty, and waits up to
     * AT_ANSWER_TIMEOUT for its answer.
     *
     * @return whether the radio answered
     */
    private boolean sendAtCommand(XbSxProAtCommand command, byte[] value) {
        command.setReceivedValue(null);
        pitRadio.sendLocalATCmd(LOCAL_AT_REQUEST, command.getCommandByteArray(), nextFrameId(), value);
        long deadline = System.currentTimeMillis() + AT_ANSWER_TIMEOUT;
        while (command.getReceivedValue() == null) {
            if (System.currentTimeMillis() > deadline) return false;
            sleep(10);
        }
        return true;
    }

    /**
     * Frame ids run from 1 to 255; the radio does not answer a frame with id 0.
     */
    private byte nextFrameId() {
        frameId = (byte) (frameId == (byte) 0xFF ? 1 : frameId + 1);
        return frameId;
    }

    private static String atValue(XbSxProAtCommand command) {
        byte[] value = command.getReceivedValue();
        return value != null ? command.bytesToHexString(value) : "-";
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeDefaults(ActionEvent e) {
        int response = JOptionPane.showConfirmDialog(this,
                "Reset the radio settings to the RaceRX defaults?",
                "Write Radio Defaults", JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            runRadioJob("Writing radio defaults...", cmdModeRadio ? this::writeCmdModeDefaults : this::writeAtDefaults);
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        radioCfgPanel = new RadioCfgPanel();
        statusLabel = new JLabel();
        writeDefaultsButton = new JButton();
        closeButton = new JButton();

        //======== this ========
        setTitle("Radio Configuration");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new MigLayout(
            "insets dialog,hidemode 3",
            // columns
            "[grow,fill]" +
            "[fill]" +
            "[fill]",
            // rows
            "[grow,fill]" +
            "[]"));
        contentPane.add(radioCfgPanel, "cell 0 0 3 1");
        contentPane.add(statusLabel, "cell 0 1");

        //---- writeDefaultsButton ----
        writeDefaultsButton.setText("Write Defaults");
        writeDefaultsButton.addActionListener(e -> writeDefaults(e));
        contentPane.add(writeDefaultsButton, "cell 1 1");

        //---- closeButton ----
        closeButton.setText("Close");
        closeButton.addActionListener(e -> dispose());
        contentPane.add(closeButton, "cell 2 1");
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private RadioCfgPanel radioCfgPanel;
    private JLabel statusLabel;
    private JButton writeDefaultsButton;
    private JButton closeButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
