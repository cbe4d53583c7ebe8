/*
 * Builds a bordered two-row card for one license when it is constructed. The card shows the
 * product name, a status label colored by the license status, an expiry label colored by how close
 * expiry is and, when the license has a machine, that machine's name, platform, IP and id with a
 * Use/Release button. The machine lookup goes through KeyGen and stores the first machine found in
 * machineDetails, which buildPanel then reads. Whether the button reads as in use depends on
 * comparing this device's fingerprint with the fingerprint of the machine license KeyGen holds,
 * and the outcome is recorded in accountObject.
 */
package live.RaceRX;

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
     * Holds the first machine found for the license; getActivatedMachineOnLicense sets it before
     * buildPanel reads it.
     */
    KeyGen.MachineDetails machineDetails;


    private static final Logger logger = LoggerFactory.getLogger(LicensePanel.class);

    public LicensePanel(License license) {
        this.license = license;
        this.accountObject = accountObject;
        // The components must exist before buildPanel fills them.
        initComponents();
        buildPanel();

    }

    private void buildPanel(){

        productLabel1.setText(license.getAttributes().getName());
        usageLabel1.setText(license.getAttributes().getStatus());
        usageLabel1.setOpaque(true);
        // Each known status gets its own background; any other status leaves the label's default
        // colors.
        if(license.getAttributes().getStatus().equals("ACTIVE")){
            usageLabel1.setBackground(Color.GREEN);
        }else if(license.getAttributes().getStatus().equals("INACTIVE")){
            usageLabel1.setBackground(Color.CYAN);
        }else if(license.getAttributes().getStatus().equals("EXPIRING")){
            usageLabel1.setBackground(Color.YELLOW);
        }else if(license.getAttributes().getStatus().equals("EXPIRED")){
            usageLabel1.setBackground(Color.RED);
        }else if(license.getAttributes().getStatus().equals("SUSPENDED")|
            license.getAttributes().getStatus().equals("BANNED")){
            usageLabel1.setBackground(Color.BLACK);
            usageLabel1.setForeground(Color.WHITE);
        }

        usageLabel1.revalidate();
        usageLabel1.repaint();

        // A 7-day warning window, shorter than the 30 days the table row uses.
        final int EXPIRE_DAYS_CUTOFF = 7;
        // Convert Timestamp to Instant
        Timestamp expireTimeStamp = Timestamp.valueOf(license.getAttributes().getExpiry().toString());
        Instant expireInstance = expireTimeStamp.toInstant();
        LocalDate expireDate = expireTimeStamp.toLocalDateTime().toLocalDate();
        // Get the current time
        Instant now = Instant.now();

        statusLabel1.setOpaque(true);
        // More than 7 days ahead is green, inside the last 7 days is yellow, and past expiry is
        // red with the text switched to Expired. For example, an expiry 10 days out is green and 3
        // days out is yellow.
        if (now.isBefore(expireInstance.minus(Duration.ofDays(EXPIRE_DAYS_CUTOFF)))) {
            statusLabel1.setText("Expires " + expireDate.format(DateTimeFormatter.ISO_DATE));
            statusLabel1.setBackground(Color.GREEN);
        } else if (now.isAfter(expireInstance.minus(Duration.ofDays(EXPIRE_DAYS_CUTOFF))) & now.isBefore(expireInstance)) {
            statusLabel1.setText("Expires " + expireDate.format(DateTimeFormatter.ISO_DATE));
            statusLabel1.setBackground(Color.YELLOW);
        } else if (now.isAfter(expireInstance)) {
            statusLabel1.setText("Expired " + expireDate.format(DateTimeFormatter.ISO_DATE));
            statusLabel1.setBackground(Color.RED);
        }
        statusLabel1.revalidate();
        statusLabel1.repaint();

        // A true result means the license has no machine, so the machine columns and button keep
        // their placeholder text and the relationship logging at the end is skipped.
        if(getActivatedMachineOnLicense(license)) {
            return;
        }else{

            // Each value is left-justified and padded to 15 characters so the fields line up
            // across cards.
            String formattedLine = String.format("Name %-15s Platform: %-15s IP: %-15s\n", machineDetails.name, machineDetails.platform, machineDetails.ip);

            machineInfoLabel1.setText(formattedLine);
            machineIdLabel1.setText(String.valueOf(machineDetails.machineId));


            logger.debug("device fingerPrint: {}", DeviceFingerprint.getDeviceFingerprint());
            logger.debug("machine license: {}", KeyGen.getInstance().getMachineLicense().attributes.fingerprint);


            // Matching this device's fingerprint against the one on the stored machine license
            // decides whether this device counts as the one using the license.
            String deviceFingerprint = DeviceFingerprint.getDeviceFingerprint();
            String licenseFingerprint = KeyGen.getInstance().getMachineLicense().attributes.fingerprint;

            // deviceFingerprint is the receiver, so a null device fingerprint throws, while a null
            // license fingerprint simply fails the match.
            if (deviceFingerprint.equals(licenseFingerprint)) {
                useReleaseButton1.setText("<html>IN USE<br>Release</html>");
                useReleaseButton1.setBackground(Color.CYAN);
                useReleaseButton1.setEnabled(true);
                useReleaseButton1.revalidate();
                useReleaseButton1.repaint();
                accountObject.setDeviveInUse(true);
            }else{
                useReleaseButton1.setText("Use");
                useReleaseButton1.setBackground(Color.GRAY);
                useReleaseButton1.setEnabled(false);
                useReleaseButton1.revalidate();
                useReleaseButton1.repaint();
                // Writes false only when the flag is already false, so a true set earlier by
                // another card is never cleared here.
                if(!accountObject.isDeviveInUse()){
                    accountObject.setDeviveInUse(false);
                }
            }

        }

        logger.debug("machine: {}",license.getRelationships().getMachines().getMeta());
        logger.debug("user: {}",license.getRelationships().getUsers().getMeta());

    }

    /**
     * Same lookup as in the table row: true when the license has no machines, otherwise false with
     * the first machine saved in machineDetails.
     */
    private boolean getActivatedMachineOnLicense(License license) {

        ArrayList<KeyGen.MachineDetails> machines = keyGen.getMachinesByLicense(license.getID());
        if (machines.isEmpty()) {

            return true;

        } else {

            machineDetails = machines.getFirst();
            return false;
        }
    }

    /**
     * Lays out five columns with preferred widths of 200, 80, 150, 360 and 80 pixels over two
     * 33-pixel rows; the machine id sits under the machine info in the second row.
     */
    private void initComponents() {
        productLabel1 = new JLabel();
        usageLabel1 = new JLabel();
        statusLabel1 = new JLabel();
        machineInfoLabel1 = new JLabel();
        useReleaseButton1 = new JButton();
        machineIdLabel1 = new JLabel();

        //======== this ========
        setBorder(new LineBorder(Color.black, 2, true));
        var contentPane = this;
        contentPane.setPreferredSize(new Dimension(755, 75));
        contentPane.setLayout(new MigLayout(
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
        contentPane.add(productLabel1, "cell 0 0");

        //---- usageLabel1 ----
        usageLabel1.setText("text");
        usageLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        usageLabel1.setBorder(new LineBorder(Color.black, 1, true));
        contentPane.add(usageLabel1, "cell 1 0");

        //---- statusLabel1 ----
        statusLabel1.setText("text");
        statusLabel1.setBorder(new LineBorder(Color.black, 1, true));
        contentPane.add(statusLabel1, "cell 2 0");

        //---- machineInfoLabel1 ----
        machineInfoLabel1.setText("text");
        contentPane.add(machineInfoLabel1, "cell 3 0");

        //---- useReleaseButton1 ----
        useReleaseButton1.setText("text");
        useReleaseButton1.setMaximumSize(new Dimension(10000, 100));
        useReleaseButton1.setPreferredSize(new Dimension(596, 50));
        useReleaseButton1.setMinimumSize(new Dimension(596, 50));
        contentPane.add(useReleaseButton1, "cell 4 0");

        //---- machineIdLabel1 ----
        machineIdLabel1.setText("text");
        contentPane.add(machineIdLabel1, "cell 3 1");
    }

    private JLabel productLabel1;
    private JLabel usageLabel1;
    private JLabel statusLabel1;
    private JLabel machineInfoLabel1;
    private JButton useReleaseButton1;
    private JLabel machineIdLabel1;

}
