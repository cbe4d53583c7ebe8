/*
 * Renders one license as one row: an action button, the product name, usage text, a colored status
 * badge, a colored expiry date and the activated device. The row's flags and index come from
 * setters, not from the license itself. setLicenseForPanel then fills the button, date, device and
 * status from the License and from KeyGen's machine list. The button either releases the machine
 * recorded on this row or asks the enclosing LicensesManager to activate the license at
 * licenseIndex, and then moves SignIn to the matching state. Both actions only work when a
 * LicensesManager is found among the panel's Swing ancestors.
 */
package live.RaceRX.Acct;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Objects;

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
     * Set only by getActivatedMachineOnLicense; the Release action deactivates this machine.
     */
    KeyGen.MachineDetails machineDetails;
    private License license;

    /**
     * Passed back to LicensesManager.activateMachine when Use is pressed; nothing in this class
     * ties it to the license field.
     */
    private int licenseIndex;
    /**
     * Set from outside; it decides both whether the button says Release and whether the usage text
     * reads "Active Here".
     */
    private boolean thisLicenseActiveOnThisMachine = false;
    /**
     * getActivatedMachineOnLicense only ever sets this to true; only the setter can clear it, so
     * the value carries over if the panel is filled again.
     */
    private boolean isOneMachineActive = false;
    /**
     * Number of days before expiry at which setExpireDate switches the date from green to yellow.
     */
    private final int EXPIRE_DAYS_CUTOFF = 30;
    SignIn signIn;

    private static final Logger logger = LoggerFactory.getLogger(LicenseInfoPanel.class);

    @Deprecated(since = "1.0", forRemoval = false)
    public LicenseInfoPanel () {
        initComponents();
    }

    public LicenseInfoPanel (SignIn signIn) {
        this.signIn = Objects.requireNonNull(signIn, "SignIn parameter cannot be null");
        initComponents();
    }

    /**
     * Finds the enclosing LicensesManager through the Swing ancestor chain, so the panel must
     * already sit inside one; if it doesn't, only an error is logged. The button text that
     * setAction wrote picks the branch, and any other text does nothing.
     */
    private void actionsButton2Clicked(ActionEvent e) {
        LicensesManager manager = (LicensesManager) SwingUtilities.getAncestorOfClass(LicensesManager.class, this);
        if (manager != null) {
            if (actionsButton.getText().equals("Release")) {
                keyGen.deactivateMachine(machineDetails);
                // The machine is deactivated before SignIn is updated, and the manager's list is
                // rebuilt last so every row shows the freed license.
                signIn.transitionTo(SignIn.LicenseState.RELEASE_LICENSE);
                manager.buildScrollPane();
            } else if (actionsButton.getText().equals("Use")) {
                manager.activateMachine(licenseIndex);
                // The LICENSED transition happens only if KeyGen confirms a valid license after
                // activation; otherwise the state is left unchanged.
                if (keyGen.checkForValidLicense()) {
                    signIn.transitionTo(SignIn.LicenseState.LICENSED);
                }
            }
        }
        else
            logger.error("LicenseManger null");
    }

    /**
     * Returns the first machine KeyGen lists for the license ID, or null when there are none. It
     * also stores that machine in machineDetails and sets isOneMachineActive. Later entries are
     * ignored.
     */
    public KeyGen.MachineDetails getActivatedMachineOnLicense (License license) {
        ArrayList<KeyGen.MachineDetails> machines = keyGen.getMachinesByLicense(license.getID());
        if(machines.isEmpty()) {
            return null;
        }
        this.isOneMachineActive = true;
        this.machineDetails = machines.getFirst();
        return machineDetails;
    }

    /**
     * Expects a non-null license with attributes. setAction runs before
     * getActivatedMachineOnLicense, so the button reflects isOneMachineActive as it was before
     * this license's machines were checked.
     */
    public void setLicenseForPanel (License license) {
        this.license = license;
        setAction();
        this.getProductLabel().setText(license.getAttributes().getName());
        setExpireDate(license.getAttributes().getExpiry());
        if(this.getActivatedMachineOnLicense(license) != null) {
            // Reads the machineDetails field that the call in the condition has just set.
            this.getDeviceLabel().setText(machineDetails.name + "  " + machineDetails.platform);
        } else {
            this.getDeviceLabel().setText("");
        }
        setUsage(license.getAttributes().getStatus());
        logger.debug("License Status = {}", license.getAttributes().getStatus());
    }

    /**
     * Three outcomes: no machine active gives "Use"; a machine active and this license active on
     * this machine gives "Release"; a machine active but not here hides the button. The Actions
     * label is hidden in every case, leaving the button alone in column 0.
     */
    public void setAction () {
        this.getActionslLabel().setEnabled(false);
        this.getActionslLabel().setVisible(false);
        if (isOneMachineActive) {
            if(this.isThisLicenseActiveOnThisMachine()) {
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

    /**
     * The usage text and the badge are chosen separately. For example, status ACTIVE with uses 2
     * and the flag false gives "Used Elsewhere" on a green badge; status OFFLINE always gives
     * "Active Here" on green.
     */
    public void setUsage (String status) {
        logger.debug("Status = {}", status);
        // Status must be non-null: this equals test accepts null, but the switch below throws
        // NullPointerException on a null String.
        if ("OFFLINE".equals(status) || thisLicenseActiveOnThisMachine) {
            this.usageLabel.setText("Active Here");
        } else if (license.getAttributes().getUses() > 0) {
            this.usageLabel.setText("Used Elsewhere");
        } else {
            this.usageLabel.setText("Unused");
        }


        // Starts from the label's current colors so unlisted statuses keep them; only SUSPENDED
        // and BANNED also change the text color.
        Color foreground = this.statusLabel.getForeground();
        Color background;
        switch (status) {
            case "ACTIVE", "OFFLINE" -> background = Color.GREEN;
            case "INACTIVE" -> background = Color.CYAN;
            case "EXPIRING" -> background = Color.YELLOW;
            case "EXPIRED" -> background = Color.RED;
            case "SUSPENDED", "BANNED" -> {
                background = Color.BLACK;
                foreground = Color.WHITE;
            }
            default -> background = this.statusLabel.getBackground();
        }
        this.statusLabel.setBackground(background);
        this.statusLabel.setForeground(foreground);
        // A JLabel paints its background color only when opaque.
        this.statusLabel.setOpaque(true);
        this.statusLabel.setText(status);
        this.statusLabel.revalidate();
        this.statusLabel.repaint();
    }

    /**
     * Shows the expiry as an ISO date and colors it by how close it is. Example: an expiry 45 days
     * away is before expiry minus 30 days, so green; 10 days away is yellow; a past expiry is red.
     */
    public void setExpireDate (Timestamp expireTimeStamp) {
            Instant expireInstance = expireTimeStamp.toInstant();
            // The displayed date uses the JVM default time zone through toLocalDateTime, while the
            // color checks compare absolute instants.
            LocalDate expireDate = expireTimeStamp.toLocalDateTime().toLocalDate();
            Instant now = Instant.now();
            this.renewalLabel.setOpaque(true);
            this.renewalLabel.setText(expireDate.format(DateTimeFormatter.ISO_DATE));
            // A time exactly on a boundary matches none of the branches and keeps the previous
            // background.
            if(now.isBefore(expireInstance.minus(Duration.ofDays(EXPIRE_DAYS_CUTOFF)))) {
                this.renewalLabel.setBackground(Color.GREEN);
            } else if (now.isAfter(expireInstance.minus(Duration.ofDays(EXPIRE_DAYS_CUTOFF))) & now.isBefore(expireInstance)) {
                this.renewalLabel.setBackground(Color.YELLOW);
            } else if (now.isAfter(expireInstance)) {
                this.renewalLabel.setBackground(Color.RED);
            }
            this.renewalLabel.revalidate();
            this.renewalLabel.repaint();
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
     * Lays out one fixed 30-pixel row of six columns. The Actions label and the button share cell
     * 0, and hidemode 3 makes the hidden label take no space.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT modify  //GEN-BEGIN:initComponents  @formatter:off
        actionslLabel = new JLabel();
        actionsButton = new JButton();
        productLabel = new JLabel();
        usageLabel = new JLabel();
        statusLabel = new JLabel();
        renewalLabel = new JLabel();
        deviceLabel = new JLabel();

        //======== this ========
        setMaximumSize(new Dimension(2147483647, 30));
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
        // The handler reads the button text when clicked, so setAction must have run for either
        // action to happen.
        actionsButton.addActionListener(e -> actionsButton2Clicked(e));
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
        statusLabel.setText("Support");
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
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT modify  //GEN-BEGIN:variables
    private JLabel actionslLabel;
    private JButton actionsButton;
    private JLabel productLabel;
    private JLabel usageLabel;
    private JLabel statusLabel;
    private JLabel renewalLabel;
    private JLabel deviceLabel;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
