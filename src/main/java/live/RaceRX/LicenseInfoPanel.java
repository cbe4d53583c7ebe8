/*
 * Renders one row of a license table as a fixed-height Swing panel: an action button, product
 * name, usage text, a colored status label, a colored expiry date and the first machine bound to
 * the license. A LicensesManager sets the row's flags and index first, then calls giveLicense,
 * which reads those flags to choose the button, queries KeyGen for the license's machines and
 * fills the labels. The button's text decides what a click does: "Release" deactivates the
 * recorded machine, "Use" asks the enclosing manager to activate by index. The same panel type
 * also serves as the column header, where the default label texts stay in place.
 */
package live.RaceRX;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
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
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;

public class LicenseInfoPanel extends JPanel {


    KeyGen keyGen = KeyGen.getInstance();
    /**
     * Filled by getActivatedMachineOnLicense with the first machine found for the license; the
     * Release action deactivates whatever is held here.
     */
    KeyGen.MachineDetails machineDetails;
    private License license;
    /**
     * Position of this row's license in the manager's list, handed back to
     * LicensesManager.activateMachine when Use is clicked.
     */
    private int licenseIndex;
    /**
     * Set by the manager to true when the license has at least one machine; it drives both the
     * Release button and the "Active Here" usage text.
     */
    private boolean thisLicenseActiveOnThisMachine = false;
    /**
     * True when any license in the list has a machine; with it set, a row shows a Release button
     * only if its own license has a machine, and otherwise hides the button.
     */
    private boolean isOneMachineActive = false;
    /**
     * Number of days before expiry at which the renewal date turns from green to yellow.
     */
    private final int EXPIRE_DAYS_CUTOFF = 30;


    private static final Logger logger = LoggerFactory.getLogger(LicenseInfoPanel.class);



    public LicenseInfoPanel() {

        initComponents();
    }

    private void actionsButton2Clicked(ActionEvent e) {
        // Finds the enclosing manager by walking up the component tree, so a click only acts when
        // this panel sits inside a LicensesManager.
        LicensesManager manager = (LicensesManager) SwingUtilities.getAncestorOfClass(LicensesManager.class, this);

            if (manager != null) {
                // The action is chosen by the button text that setAction wrote, so these literals
                // must stay in step with it.
                if (actionsButton.getText().equals("Release")) {
                    keyGen.deactivateMachine(machineDetails);
                    // Rebuilds every row so flags and buttons are recomputed from fresh machine
                    // lists; the Use branch needs no rebuild here because activateMachine rebuilds
                    // at its end.
                    manager.buildScrollPane();

                }else if (actionsButton.getText().equals("Use")) {
                    manager.activateMachine(licenseIndex);

                }
            } else {
                logger.error("LicenseManger null");
            }




    }

    /**
     * Queries KeyGen for the machines bound to the license. It returns true when there are none.
     * When there is at least one, it returns false, sets isOneMachineActive and records the first
     * machine in machineDetails.
     */
    public boolean getActivatedMachineOnLicense(License license) {

        ArrayList<KeyGen.MachineDetails> machines = keyGen.getMachinesByLicense(license.getID());
        if (machines.isEmpty()) {

            return true;

        } else {
            isOneMachineActive = true;
            machineDetails = machines.getFirst();
            return false;
        }
    }

    public void giveLicense(License license) {
        this.license = license;
        // setAction runs before the machine lookup below, so the button reflects the flags the
        // manager set, not the isOneMachineActive value that the lookup may turn on.
        this.setAction();
        this.getProductLabel().setText(license.getAttributes().getName());
        this.setExpireDate(license.getAttributes().getExpiry());
        // A false result means a machine was found and machineDetails now holds it, so its name
        // and platform fill the device column.
        if (!this.getActivatedMachineOnLicense(license)) {

            this.getDeviceLabel().setText(machineDetails.name + "  " + machineDetails.platform);
        } else {
            this.getDeviceLabel().setText("");
        }
        this.setUsage(license.getAttributes().getStatus());
        logger.debug("License Status = {}", license.getAttributes().getStatus());


    }


    /**
     * Hides the Actions caption, which shares cell 0 with the button; hidemode 3 gives hidden
     * components no space. It then picks the button: Release when some machine is active and this
     * license has one, hidden when some machine is active only on other licenses, and Use when no
     * license has a machine.
     */
    public void setAction() {
        this.getActionslLabel().setEnabled(false);
        this.getActionslLabel().setVisible(false);

        if (isOneMachineActive) {
            if (this.isThisLicenseActiveOnThisMachine()) {
                this.getActionsButton().setEnabled(true);
                this.getActionsButton().setVisible(true);
                this.getActionsButton().setText("Release");
            } else {
                this.getActionsButton().setEnabled(false);
                this.getActionsButton().setVisible(false);
            }

        } else {
            this.getActionsButton().setEnabled(true);
            this.getActionsButton().setVisible(true);
            this.getActionsButton().setText("Use");
        }
    }

    public void setUsage(String status) {
        logger.debug("Status = {}", status);

        // The OFFLINE test comes first, so in offline mode, where this panel is never given a
        // License, the license attributes are not read.
        if ("OFFLINE".equals(status) || thisLicenseActiveOnThisMachine) {
            this.getUsageLabel().setText("Active Here");
        } else if (license.getAttributes().getUses() > 0) {
            this.getUsageLabel().setText("Used Elsewhere");
        } else {
            this.getUsageLabel().setText("Unused");
        }

        // Starts from the label's current colors, so a status outside the switch keeps them; only
        // the suspended and banned case changes the text color.
        Color background = this.getStatusLabel().getBackground();
        Color foreground = this.getStatusLabel().getForeground();



        switch (status){
            case "ACTIVE":
            case "OFFLINE":
                background = Color.GREEN;
                break;
            case "INACTIVE":
                background = Color.CYAN;
                break;
            case "EXPIRING":
                background = Color.YELLOW;
                break;
            case "EXPIRED":
                background = Color.RED;
                break;
            case "SUSPENDED":
            case "BANNED":
                background = Color.BLACK;
                foreground = Color.WHITE;
        }

        this.getStatusLabel().setBackground(background);
        this.getStatusLabel().setForeground(foreground);
        // The label must be opaque for its background color to be painted.
        this.getStatusLabel().setOpaque(true);

        this.getStatusLabel().setText(status);
        this.getStatusLabel().revalidate();
        this.getStatusLabel().repaint();
    }

    /**
     * Shows the expiry as an ISO date and colors it: green while more than 30 days remain, yellow
     * within the last 30 days, red once past. For example, 45 days out the cutoff point is 15 days
     * ahead and now is before it, so green; 20 days out the cutoff point has passed, so yellow.
     */
    public void setExpireDate(Timestamp expireTimeStamp) {


        // Convert Timestamp to Instant
        Instant expireInstance = expireTimeStamp.toInstant();
        // The displayed date comes from toLocalDateTime, so it is the expiry's date in the JVM's
        // default time zone.
        LocalDate expireDate = expireTimeStamp.toLocalDateTime().toLocalDate();
        // Get the current time
        Instant now = Instant.now();

        this.getRenewalLabel().setOpaque(true);
        this.getRenewalLabel().setText(expireDate.format(DateTimeFormatter.ISO_DATE));

        if (now.isBefore(expireInstance.minus(Duration.ofDays(EXPIRE_DAYS_CUTOFF)))) {
            this.getRenewalLabel().setBackground(Color.GREEN);
        } else if (now.isAfter(expireInstance.minus(Duration.ofDays(EXPIRE_DAYS_CUTOFF))) & now.isBefore(expireInstance)) {
            this.getRenewalLabel().setBackground(Color.YELLOW);
        } else if (now.isAfter(expireInstance)) {
            this.getRenewalLabel().setBackground(Color.RED);
        }
        this.getRenewalLabel().revalidate();
        this.getRenewalLabel().repaint();
    }

    public boolean isOneMachineActive() {
        return isOneMachineActive;
    }

    public void setOneMachineActive(boolean oneMachineActive) {
        isOneMachineActive = oneMachineActive;
    }

    public boolean isThisLicenseActiveOnThisMachine() {
        return thisLicenseActiveOnThisMachine;
    }

    public void setThisLicenseActiveOnThisMachine(boolean thisLicenseActiveOnThisMachine) {
        this.thisLicenseActiveOnThisMachine = thisLicenseActiveOnThisMachine;
    }

    public JLabel getProductLabel() {
        return productLabel;
    }

    public JLabel getActionslLabel() {
        return actionslLabel;
    }

    public JButton getActionsButton() {
        return actionsButton;
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    public JLabel getRenewalLabel() {
        return renewalLabel;
    }

    public JLabel getDeviceLabel() {
        return deviceLabel;
    }

    public int getLicenseIndex() {
        return licenseIndex;
    }

    public void setLicenseIndex(int licenseIndex) {
        this.licenseIndex = licenseIndex;
    }

    public JLabel getUsageLabel() {
        return usageLabel;
    }





    /**
     * Lays out five fixed columns of 80, 150, 55, 90 and 90 pixels, then a device column of at
     * least 100 that grows, all in a single 30-pixel row where no column shrinks.
     */
    private void initComponents() {
        actionslLabel = new JLabel();
        actionsButton = new JButton();
        productLabel = new JLabel();
        usageLabel = new JLabel();
        statusLabel = new JLabel();
        renewalLabel = new JLabel();
        deviceLabel = new JLabel();

        //======== this ========
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        setMinimumSize(new Dimension(600, 30));
        setPreferredSize(new Dimension(600, 30));
        setLayout(new MigLayout(
            "insets 0,hidemode 3,gap 0 0",
            // columns
            "[80!,shrink 0,left]" +
            "[150!,shrink 0,fill]" +
            "[55!,shrink 0,fill]" +
            "[90!,shrink 0,fill]" +
            "[90!,shrink 0,fill]" +
            "[100:200,grow,fill]",
            // rows
            "[30:n:30,shrink 0,center]"));

        //---- actionslLabel ----
        actionslLabel.setText("Actions");
        add(actionslLabel, "cell 0 0,aligny center,growy 0");

        //---- actionsButton ----
        actionsButton.setText("text");
        actionsButton.addActionListener(e -> actionsButton2Clicked(e));
        // The button shares cell 0 0 with the Actions caption; setAction, or the header code,
        // hides one of them so the other gets the space.
        add(actionsButton, "cell 0 0,aligny center,growy 0");

        //---- productLabel ----
        productLabel.setText("Product");
        productLabel.setMaximumSize(new Dimension(300, 17));
        productLabel.setMinimumSize(new Dimension(100, 17));
        productLabel.setPreferredSize(new Dimension(200, 17));
        add(productLabel, "cell 1 0,growx");

        //---- usageLabel ----
        usageLabel.setText("Usage");
        add(usageLabel, "cell 2 0,align center center,grow 0 0");

        //---- statusLabel ----
        statusLabel.setText("Status");
        add(statusLabel, "cell 3 0,align center center,grow 0 0");

        //---- renewalLabel ----
        renewalLabel.setText("Renew");
        renewalLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(renewalLabel, "cell 4 0,aligny center,grow 100 0");

        //---- deviceLabel ----
        deviceLabel.setText("Device");
        deviceLabel.setOpaque(true);
        deviceLabel.setPreferredSize(new Dimension(200, 17));
        deviceLabel.setMaximumSize(new Dimension(300, 17));
        deviceLabel.setMinimumSize(new Dimension(100, 17));
        add(deviceLabel, "cell 5 0,aligny center,grow 100 0");
    }

    private JLabel actionslLabel;
    private JButton actionsButton;
    private JLabel productLabel;
    private JLabel usageLabel;
    private JLabel statusLabel;
    private JLabel renewalLabel;
    private JLabel deviceLabel;

}
