/*
 * Hosts the license table: a header row built from a LicenseInfoPanel and a scroll pane holding
 * one LicenseInfoPanel per license. When it is constructed it pings KeyGen. When KeyGen answers it
 * loads the license list; otherwise it builds one placeholder License marked OFFLINE from the
 * locally stored machine license, and isConnected records which path was taken. buildScrollPane
 * turns the list into rows and runs again after every activation or release, while activateMachine
 * validates the license, activates it if needed, saves its id and key to a file and checks the
 * machine out. Rows call back into this panel by index, so the order of licenses must match the
 * order of rows.
 */
package live.RaceRX;

import java.awt.Dimension;
import java.awt.Font;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.DatumAttributes;
import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;

public class LicensesManager extends JPanel {


    KeyGen keyGen = KeyGen.getInstance();
    /**
     * Row i of the table shows licenses.get(i), and activateMachine looks licenses up by that
     * index.
     */
    ArrayList<License> licenses;
    ArrayList<LicenseInfoPanel> licenseInfoPanels = new ArrayList<>();
    /**
     * Written by getActivatedMachineOnLicense with the first machine of the last license that had
     * one; activateMachine checks out this machine.
     */
    KeyGen.MachineDetails machineDetails;
    private boolean isConnected;
    private static final Logger logger = LoggerFactory.getLogger(LicensesManager.class);

    public LicensesManager() {

        if (keyGen.pingKeyGen()) {
            logger.trace("Getting License List");
            isConnected = true;
            licenses = keyGen.getLicenseList();

        } else {

            License tempLicense = new License();
            KeyGen.Machine machine = keyGen.getMachineLicense();
            // The stored machine id is parsed as a UUID; UUID.fromString throws if it is not in
            // UUID form.
            tempLicense.setID(UUID.fromString(machine.id));
            DatumAttributes attributes = new DatumAttributes();
            attributes.setName(machine.attributes.name);
            attributes.setStatus("OFFLINE");
            tempLicense.setAttributes(attributes);

            licenses = new ArrayList<>();
            licenses.add(tempLicense);
        }


        initComponents();
        buildHeader();
        // initComponents must run first because buildHeader and buildScrollPane use its
        // headerPanel and scrollPane1.
        buildScrollPane();
    }

    /**
     * Reuses a row panel as the header: its default texts serve as column titles, the button is
     * hidden so the Actions caption takes cell 0, and every caption is set to bold 16-point.
     */
    private void buildHeader() {
        Font headerFont = new Font("Arial", Font.BOLD, 16);
        headerPanel.getActionsButton().setVisible(false);
        headerPanel.getActionslLabel().setFont(headerFont);
        headerPanel.getProductLabel().setFont(headerFont);
        headerPanel.getUsageLabel().setFont(headerFont);
        headerPanel.getStatusLabel().setFont(headerFont);
        headerPanel.getDeviceLabel().setFont(headerFont);
        headerPanel.getRenewalLabel().setFont(headerFont);

    }

    /**
     * Discards the old rows and builds a new list panel each time, then swaps it into the scroll
     * pane.
     */
    public void buildScrollPane() {
        licenseInfoPanels.clear();
        boolean isOneMachineActive = false;

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        logger.debug("Building Scrollpane");

        if (isConnected) {
            if (licenses == null || licenses.isEmpty()) {
                // With no licenses it returns before the viewport is replaced, so the previously
                // shown list stays on screen.
                return;
            }

            for (int i = 0; i < licenses.size(); i++) {
                logger.debug("Processing License {}", licenses.get(i).getAttributes().getName());
                LicenseInfoPanel panel = new LicenseInfoPanel();

                // The lookup returns false when the license has at least one machine, so the
                // negation marks licenses that have a machine. The lookup runs again just below to
                // feed the shared flag, which costs a second KeyGen query per license.
                panel.setThisLicenseActiveOnThisMachine(!panel.getActivatedMachineOnLicense(licenses.get(i)));
                panel.setLicenseIndex(i);
                if (!panel.getActivatedMachineOnLicense(licenses.get(i))) {
                    // If any license has a machine, the second pass tells every row so.
                    isOneMachineActive = true;
                }
                licenseInfoPanels.add(panel);
            }
            // All flags must be set before giveLicense, since giveLicense chooses the row's button
            // from them. For example, with three licenses where only the second has a machine, row
            // 2 shows Release and rows 1 and 3 hide their buttons.
            for (int i = 0; i < licenseInfoPanels.size(); i++) {
                licenseInfoPanels.get(i).setOneMachineActive(isOneMachineActive);
                logger.debug("panel {} isActive license = {}.  isOneMachineActive = {}",
                    i, licenseInfoPanels.get(i).isThisLicenseActiveOnThisMachine(), licenseInfoPanels.get(i).isOneMachineActive());
                licenseInfoPanels.get(i).giveLicense(licenses.get(i));
                listPanel.add(licenseInfoPanels.get(i));
            }

        } else {

            // Offline there is one fixed row: no actions, usage forced to OFFLINE, and expiry and
            // device taken from the locally stored machine license.
            LicenseInfoPanel panel = new LicenseInfoPanel();
            KeyGen.Machine machineLicense = keyGen.getMachineLicense();

            panel.getActionslLabel().setEnabled(false);
            panel.getActionslLabel().setVisible(false);
            panel.getActionsButton().setEnabled(false);
            panel.getActionsButton().setVisible(false);

            panel.getProductLabel().setText("RaceRX CC");
            panel.setUsage("OFFLINE");
            panel.setExpireDate(Timestamp.from(machineLicense.metaData.expiry));
            panel.getDeviceLabel().setText(machineLicense.attributes.name + "  " + machineLicense.attributes.platform);

            listPanel.add(panel);
        }


        // Replacing the viewport view drops the previous rows from the display.
        scrollPane1.setViewportView(listPanel);
        listPanel.revalidate();
        listPanel.repaint();
    }


    /**
     * True only when the given machine's fingerprint equals this device's fingerprint; a null
     * machine gives false.
     */
    private boolean checkActiveMachine(KeyGen.MachineDetails machineDetails) {
        boolean isActive = false;
        if (Objects.nonNull(machineDetails)) {
            logger.debug("machine details = {}", machineDetails.fingerprint);
            logger.debug("device fingerPrint = {}", DeviceFingerprint.getDeviceFingerprint());
            isActive = Objects.equals(machineDetails.fingerprint, DeviceFingerprint.getDeviceFingerprint());

        }
        return isActive;
    }

    /**
     * Looks up the license at the row index. Any error on the first validation leaves code empty,
     * so activation is not attempted, but the final check still runs.
     */
    public void activateMachine(int index) {



        KeyGen.SimplifiedResponse res;
        String code = "";
        logger.debug("Initial Validation Check");
        res = keyGen.validateLicenseId(licenses.get(index));
        if (!res.isHadError()) {
            code = res.getCode();
            logger.info("Valid: {}  Code: {}", res.isValid(), res.getCode());
        } else {
            logger.error("Error: {}", res.getErrorMsg());
        }

        String labelMessage = "";
        // Activation is attempted only when validation reports that the license has no machine.
        if (code.equals("NO_MACHINES") || code.equals("NO_MACHINE")) {
            logger.debug("No Machine Detected - Attempting to Activate");
            keyGen.activateMachine(licenses.get(index));
        }

        logger.debug("Final Validation Check");
        // Check license validity
        res = keyGen.validateLicenseId(licenses.get(index));
        if (!res.isHadError()) {
            logger.debug("License Valid: {}  Code: {}", res.isValid(), res.getCode());
            if (res.isValid()) {
// Check if the parent directory exists and create it if necessary
                if (!CrewChief.keyGenLicenseFile.getParentFile().exists()) {
                    // If the directory cannot be created the failure is only logged, and the file
                    // write below is still attempted.
                    if (CrewChief.keyGenLicenseFile.getParentFile().mkdirs()) {
                        logger.debug("Necessary directories created.");
                    } else {
                        logger.error("Failed to create necessary directories.");
                    }
                }

                // Save the license ID and key to the license file so activation can be skipped.
                keyGen.licenseInUse = licenses.get(index);
                try (FileWriter writer = new FileWriter(CrewChief.keyGenLicenseFile)) {
// Write the UUID to line 1
                    writer.write(licenses.get(index).getID().toString() + "\n");

// Write the key to line 2
                    writer.write(licenses.get(index).getAttributes().getKey());

                    logger.debug("Data written to file successfully.");

                } catch (IOException ex) {
                    logger.error("An error occurred while writing to the file.");
                }
                // Refreshes machineDetails with the first machine now bound to this license so
                // that its id can be checked out.
                getActivatedMachineOnLicense(licenses.get(index));
                keyGen.checkOutMachine(machineDetails.machineId);
            }
        } else {
            labelMessage = res.getErrorMsg() + labelMessage;
            logger.error(labelMessage);
        }

        // Rebuilds on every path so the rows reflect whatever the activation changed.
        buildScrollPane();
    }

    /**
     * Returns the index of the first license that has at least one machine, or -1 when none does;
     * as a side effect, machineDetails ends up holding that license's first machine.
     */
    public int getActiveLicenseIndex() {
        for (int i = 0; i < licenses.size(); i++) {
            if (!getActivatedMachineOnLicense(licenses.get(i))) {
                return i;
            }
        }
        return -1;
    }


    /**
     * True when the license has no machines; otherwise false, with the first machine stored in
     * machineDetails.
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


    private void initComponents() {
        // The header is an ordinary row panel whose labels keep their default texts.
        headerPanel = new LicenseInfoPanel();
        scrollPane1 = new JScrollPane();

        //======== this ========
        setPreferredSize(null);
        setMinimumSize(null);
        setMaximumSize(null);
        // One column and two rows: a 30-pixel header row and a growing row for the scroll pane.
        setLayout(new MigLayout(
            "hidemode 3",
            // columns
            "[563:545,grow,left]",
            // rows
            "[30]" +
            "[grow,fill]"));

        //---- headerPanel ----
        headerPanel.setPreferredSize(new Dimension(800, 60));
        headerPanel.setBorder(new EtchedBorder());
        headerPanel.setMinimumSize(new Dimension(200, 34));
        add(headerPanel, "cell 0 0,aligny top,grow 100 0");

        //======== scrollPane1 ========
        {
            scrollPane1.setMinimumSize(new Dimension(0, 100));
            scrollPane1.setBorder(new EtchedBorder());
        }
        add(scrollPane1, "cell 0 1,grow");
    }

    private LicenseInfoPanel headerPanel;
    private JScrollPane scrollPane1;



}
