/*
 * Builds a bordered two-row card for one license when constructed. It shows the product name, a
 * colored status badge and a colored expiry label. When the license has an activated machine, it
 * also shows that machine's name, platform, IP and ID and a Use/Release button. The button's look
 * depends on whether this device's fingerprint matches the fingerprint on KeyGen's machine
 * license, and the result is written to the device-in-use flag of the accountObject field. All
 * content is set once in the constructor, and no listener is attached to the button here.
 */
package live.RaceRX.Acct;

import java.awt.Color;
import java.awt.Dimension;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import live.RaceRX.DeviceFingerprint;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;

public class LicensePanel extends JPanel {
    KeyGen keyGen = KeyGen.getInstance();
    License license;
    AccountSettings accountObject;
    /**
     * Filled by getActivatedMachineOnLicense with the first listed machine; read only after that
     * call returns false.
     */
    KeyGen.MachineDetails machineDetails;

    private static final Logger logger = LoggerFactory.getLogger(LicensePanel.class);


    /**
     * initComponents must run before buildPanel, because buildPanel only sets text and colors on
     * the components it creates.
     */
    public LicensePanel(License license) {
        this.license = license;
        this.accountObject = accountObject;

        initComponents();
        buildPanel();

    }

    private void buildPanel() {
        productLabel1.setText(license.getAttributes().getName());
        usageLabel1.setText(license.getAttributes().getStatus());
        usageLabel1.setOpaque(true);
        // OFFLINE is not mapped here, so it and any other unlisted status keep the default colors;
        // a null status throws on equals.
        if (license.getAttributes().getStatus().equals("ACTIVE")) {
            usageLabel1.setBackground(Color.GREEN);
        } else if (license.getAttributes().getStatus().equals("INACTIVE")) {
            usageLabel1.setBackground(Color.CYAN);
        } else if (license.getAttributes().getStatus().equals("EXPIRING")) {
            usageLabel1.setBackground(Color.YELLOW);
        } else if (license.getAttributes().getStatus().equals("EXPIRED")) {
            usageLabel1.setBackground(Color.RED);
        } else if (license.getAttributes().getStatus().equals("SUSPENDED") | license.getAttributes().getStatus().equals("BANNED")) {
            usageLabel1.setBackground(Color.BLACK);
            usageLabel1.setForeground(Color.WHITE);
        }
        usageLabel1.revalidate();
        usageLabel1.repaint();
        // The expiry goes through its string form with Timestamp.valueOf, which accepts only the
        // JDBC timestamp format and throws IllegalArgumentException on anything else.
        Timestamp expireTimeStamp = Timestamp.valueOf(license.getAttributes().getExpiry().toString());
        Instant expireInstance = expireTimeStamp.toInstant();
        LocalDate expireDate = expireTimeStamp.toLocalDateTime().toLocalDate();
        Instant now = Instant.now();
        statusLabel1.setOpaque(true);
        // Uses a 7-day warning window with "Expires" or "Expired" before the ISO date. Example: 3
        // days left gives yellow "Expires"; 10 days left gives green.
        if(now.isBefore(expireInstance.minus(Duration.ofDays(7)))) {
            statusLabel1.setText("Expires " + expireDate.format(DateTimeFormatter.ISO_DATE));
            statusLabel1.setBackground(Color.GREEN);
        } else if (now.isAfter(expireInstance.minus(Duration.ofDays(7))) & now.isBefore(expireInstance)) {
            statusLabel1.setText("Expires " + expireDate.format(DateTimeFormatter.ISO_DATE));
            statusLabel1.setBackground(Color.YELLOW);
        } else if (now.isAfter(expireInstance)) {
            statusLabel1.setText("Expired " + expireDate.format(DateTimeFormatter.ISO_DATE));
            statusLabel1.setBackground(Color.RED);
        }
        statusLabel1.revalidate();
        statusLabel1.repaint();

        // With no machine the card stops here, leaving the machine labels and the button with
        // their placeholder text "text".
        if (getActivatedMachineOnLicense(license)){
           return;
        }
        // Create the formatted line
        String formattedLine = String.format("Name %-15s Platform: %-15s IP: %-15s\n",
                machineDetails.name,
                machineDetails.platform,
                machineDetails.ip);

        // Set the formatted line to the info label
        machineInfoLabel1.setText(formattedLine);
        machineIdLabel1.setText(String.valueOf(machineDetails.machineId));
        logger.debug("device fingerPrint: {}", DeviceFingerprint.getDeviceFingerprint());
        logger.debug("machine license: {}", KeyGen.getInstance().getMachineLicense().attributes.fingerprint);
        // The fingerprints are fetched again after the debug logs; comparing them decides whether
        // this device holds the machine license.
        String deviceFingerprint = DeviceFingerprint.getDeviceFingerprint();
        String licenseFingerprint = KeyGen.getInstance().getMachineLicense().attributes.fingerprint;
        // A match gives an enabled cyan button whose HTML text spans two lines and sets the flag
        // true; otherwise the button is a disabled gray "Use".
        if (deviceFingerprint.equals(licenseFingerprint)) {
            useReleaseButton1.setText("<html>IN USE<br>Release</html>");
            useReleaseButton1.setBackground(Color.CYAN);
            useReleaseButton1.setEnabled(true);
            useReleaseButton1.revalidate();
            useReleaseButton1.repaint();
            accountObject.setDeviveInUse(true);
        } else {
            useReleaseButton1.setText("Use");
            useReleaseButton1.setBackground(Color.GRAY);
            useReleaseButton1.setEnabled(false);
            useReleaseButton1.revalidate();
            useReleaseButton1.repaint();
            if(!accountObject.isDeviveInUse()) {
                accountObject.setDeviveInUse(false);
            }
        }
       // Logs the relationship metadata for the license's machines and users.
       logger.debug("machine: {}", license.getRelationships().getMachines().getMeta());
       logger.debug("user: {}", license.getRelationships().getUsers().getMeta());
    }

    // Returns true when no machine is activated on the license
    private boolean getActivatedMachineOnLicense (License license) {
        ArrayList<KeyGen.MachineDetails> machines = keyGen.getMachinesByLicense(license.getID());
        if (machines.isEmpty()) {
            return true;
        }
        else {
            this.machineDetails = machines.getFirst();
            return false;
        }
    }


    /**
     * Two 33-pixel rows. The first holds product, status, expiry, machine info and the button; the
     * second holds only the machine ID, under the machine info column.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT modify  //GEN-BEGIN:initComponents  @formatter:off
        productLabel1 = new JLabel();
        usageLabel1 = new JLabel();
        statusLabel1 = new JLabel();
        machineInfoLabel1 = new JLabel();
        useReleaseButton1 = new JButton();
        machineIdLabel1 = new JLabel();

        //======== this ========
        setBorder(new LineBorder(Color.black, 2, true));
        setPreferredSize(new Dimension(755, 75));
        setLayout(new MigLayout(
            "insets 0,hidemode 3",
            // columns
            "rel[200,fill]" +
            "[80,fill]" +
            "[150,fill]" +
            "[360,fill]" +
            "[80,fill]",
            // rows
            "[33,center]" +
            "[33,center]"));

        //---- productLabel1 ----
        productLabel1.setText("text");
        add(productLabel1, "cell 0 0");

        //---- usageLabel1 ----
        usageLabel1.setText("text");
        usageLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        usageLabel1.setBorder(new LineBorder(Color.black, 1, true));
        add(usageLabel1, "cell 1 0");

        //---- statusLabel1 ----
        statusLabel1.setText("text");
        statusLabel1.setBorder(new LineBorder(Color.black, 1, true));
        add(statusLabel1, "cell 2 0");

        //---- machineInfoLabel1 ----
        machineInfoLabel1.setText("text");
        add(machineInfoLabel1, "cell 3 0");

        //---- useReleaseButton1 ----
        useReleaseButton1.setText("text");
        // The 596-pixel minimum and preferred widths are wider than the 80-pixel column this
        // button is placed in.
        useReleaseButton1.setMaximumSize(new Dimension(10000, 100));
        useReleaseButton1.setPreferredSize(new Dimension(596, 50));
        useReleaseButton1.setMinimumSize(new Dimension(596, 50));
        add(useReleaseButton1, "cell 4 0");

        //---- machineIdLabel1 ----
        machineIdLabel1.setText("text");
        add(machineIdLabel1, "cell 3 1");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT modify  //GEN-BEGIN:variables
    private JLabel productLabel1;
    private JLabel usageLabel1;
    private JLabel statusLabel1;
    private JLabel machineInfoLabel1;
    private JButton useReleaseButton1;
    private JLabel machineIdLabel1;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
