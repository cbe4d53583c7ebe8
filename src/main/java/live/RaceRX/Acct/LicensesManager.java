/*
 * Shows the account's licenses in a Swing panel: a header row of column titles over a scroll pane
 * holding one LicenseInfoPanel row per license. The constructor pings KeyGen to choose online or
 * offline mode, then buildScrollPane either fetches the license list and marks which license has a
 * machine, or shows a single placeholder row built from the cached machine license.
 * activateMachine validates the chosen license, activates a machine when validation reports none,
 * writes the license ID and key to the license file, checks the machine out, and rebuilds the
 * list. The licenses list, the index-aligned licenseInfoPanels list and machineDetails are shared
 * across these methods.
 */
package live.RaceRX.Acct;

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

import live.RaceRX.CrewChief;
import live.RaceRX.DeviceFingerprint;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.DatumAttributes;
import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;

public class LicensesManager extends JPanel {
    KeyGen keyGen = KeyGen.getInstance();
    /**
     * Null until the offline branch of the constructor or an online buildScrollPane fills it.
     * Index i here matches licenseInfoPanels index i and the index passed to activateMachine.
     */
    ArrayList<License> licenses ;
    ArrayList<LicenseInfoPanel> licenseInfoPanels = new ArrayList<LicenseInfoPanel>();
    /**
     * Written only as a side effect of getActivatedMachineOnLicense, holding the first machine of
     * the last license it checked that had any.
     */
    KeyGen.MachineDetails machineDetails;
    /**
     * Chooses the branch in buildScrollPane, so a change through setConnected takes effect only on
     * the next rebuild.
     */
    private boolean isConnected;
    SignIn signIn;

    private static final Logger logger = LoggerFactory.getLogger(LicensesManager.class);

    /**
     * Calls no initComponents, so headerPanel and scrollPane1 stay null and signIn is unset.
     */
    @Deprecated(since = "1.0", forRemoval = false)
    public LicensesManager() {
    }

    public LicensesManager(SignIn signIn) {
        this.signIn = signIn;
        // Initialize with either real data or fallback
        if(keyGen.pingKeyGen()) {
            logger.trace("Getting License List");
            isConnected = true;
        } else {
            // Initialize with a default license object
            License tempLicense = new License();
            KeyGen.Machine machine = keyGen.getMachineLicense();

            if (machine != null) {
                // Use properties from the machine object
                tempLicense.setID(UUID.fromString(machine.id));
                DatumAttributes attributes = new DatumAttributes();
                attributes.setName(machine.attributes.name);
                attributes.setStatus("OFFLINE");
                tempLicense.setAttributes(attributes);
            } else {
                // Fallback if machine license is also unavailable
                tempLicense.setID(UUID.randomUUID());
                DatumAttributes attributes = new DatumAttributes();
                attributes.setName("Offline Device");
                attributes.setStatus("OFFLINE");
                tempLicense.setAttributes(attributes);

                logger.warn("Could not retrieve machine license - using fallback values");
            }

            // Initialize the licenses list and add our license
            licenses = new ArrayList<>();
            licenses.add(tempLicense);
        }

        // Must run before buildHeader and buildScrollPane, which both use headerPanel and
        // scrollPane1 created there.
        initComponents();

        buildHeader();
        buildScrollPane();
    }

    private void buildHeader() {
        Font headerFont = new Font("Arial",Font.BOLD , 16);
        // The header reuses a LicenseInfoPanel as column titles, so its per-license action button
        // is hidden.
        headerPanel.getActionsButton().setVisible(false);
        headerPanel.getActionslLabel().setFont(headerFont);
        headerPanel.getProductLabel().setFont(headerFont);
        headerPanel.getUsageLabel().setFont(headerFont);
        headerPanel.getStatusLabel().setFont(headerFont);
        headerPanel.getDeviceLabel().setFont(headerFont);
        headerPanel.getRenewalLabel().setFont(headerFont);

    }
    /**
     * Set in buildScrollPane to the machine of the last license found with one. A rebuild that
     * finds none leaves the earlier value in place.
     */
    private KeyGen.MachineDetails currentActiveMachine = null;
    private LicenseInfoPanel headerPanel;
    private JScrollPane scrollPane1;

    public KeyGen.MachineDetails getCurrentActiveMachine() {
        return currentActiveMachine;
    }
    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public void buildScrollPane()    {
        // Without clearing, each rebuild would append a second set of panels and break the index
        // pairing with licenses.
        licenseInfoPanels.clear();//clear the list before rebuilding it
        boolean isOneMachineActive = false;

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        logger.debug("Building Scrollpane");

        if(isConnected) {

            licenses = keyGen.getLicenseList();

            // Returning here leaves the scroll pane showing whatever view it had before.
            if (licenses == null || licenses.isEmpty()) {
                logger.debug("No Licenses Found");
                return;
            }

            // First pass builds the panels and finds any machine. A second pass is needed because
            // isOneMachineActive is known only after every license is checked. For example, with
            // three licenses where only the third has a machine, all three panels still get
            // setOneMachineActive(true).
            for (int i = 0; i < licenses.size(); i++) {

                logger.debug("Processing License {}", licenses.get(i).getAttributes().getName());

                LicenseInfoPanel panel = new LicenseInfoPanel(signIn);

                // what machine is using which license?
                KeyGen.MachineDetails machineActiveOnLicense = panel.getActivatedMachineOnLicense(licenses.get(i));
                if (machineActiveOnLicense != null) {
                    panel.setThisLicenseActiveOnThisMachine(true);
                    currentActiveMachine = machineActiveOnLicense;
                    isOneMachineActive = true;
                }

                panel.setLicenseIndex(i);
                licenseInfoPanels.add(panel);
            }

            // now I can mark panels that are/are not using this license/machine for inactive panel actions
            for (int i = 0; i < licenseInfoPanels.size(); i++) {
                licenseInfoPanels.get(i).setOneMachineActive(isOneMachineActive);
                logger.debug("panel {} isActive license = {}.  isOneMachineActive = {}", i, licenseInfoPanels.get(i).isThisLicenseActiveOnThisMachine(), licenseInfoPanels.get(i).isOneMachineActive());
                // The panel at i pairs with licenses.get(i) because both lists were filled in the
                // same order.
                licenseInfoPanels.get(i).setLicenseForPanel(licenses.get(i));
                listPanel.add(licenseInfoPanels.get(i));
            }
        } else {
            // Offline case
            LicenseInfoPanel panel = new LicenseInfoPanel(signIn);
            // The offline row shows the product name and OFFLINE usage, plus expiry and device
            // only when a cached machine license exists.
            KeyGen.Machine machineLicense = keyGen.getMachineLicense();

            // Disable action panel components
            panel.getActionslLabel().setEnabled(false);
            panel.getActionslLabel().setVisible(false);
            panel.getActionsButton().setEnabled(false);
            panel.getActionsButton().setVisible(false);

            panel.getProductLabel().setText("RaceRX CC");
            panel.setUsage("OFFLINE");
            if (machineLicense != null) {
                panel.setExpireDate(Timestamp.from(machineLicense.metaData.expiry));
                panel.getDeviceLabel().setText(machineLicense.attributes.name + "  " + machineLicense.attributes.platform);
            }
            listPanel.add(panel);
        }
        // Swapping the viewport view replaces the whole list; revalidate and repaint make the new
        // layout visible.
        scrollPane1.setViewportView(listPanel);

        listPanel.revalidate();
        listPanel.repaint();
    }

    private boolean checkActiveMachine(KeyGen.MachineDetails machineDetails) {
        // A null argument yields false. Otherwise the stored fingerprint is compared with this
        // device's fingerprint.
        if(Objects.nonNull(machineDetails))	{
            logger.debug("machine details = {}", machineDetails.fingerprint);
            logger.debug("device fingerPrint = {}", DeviceFingerprint.getDeviceFingerprint());
            return Objects.equals(machineDetails.fingerprint, DeviceFingerprint.getDeviceFingerprint());
        }
        return false;
    }

    public void activateMachine(int index) {
        // Starting empty means a failed first validation matches neither code below, so no
        // activation is attempted.
        String code = "";
        logger.debug("Initial Validation Check");
        KeyGen.SimplifiedResponse res = keyGen.validateLicenseId(licenses.get(index));
        if(!res.isHadError()) {
            code = res.getCode();
            logger.info("Valid: {}  Code: {}", res.isValid(), res.getCode());
        }
        else    {
            logger.error("Error: {}", res.getErrorMsg());
        }

        String labelMessage = "";

        // Both the singular and plural codes mean the license has no machine yet.
        if (code.equals("NO_MACHINES") || code.equals("NO_MACHINE")) {
            logger.debug("No Machine Detected - Attempting to Activate");
            // If no machines are available, try to activate one
            keyGen.activateMachine(licenses.get(index));
        }

        logger.debug("Final Validation Check");
        // Validated again after a possible activation. Only this second result decides whether the
        // license is saved.
        res = keyGen.validateLicenseId(licenses.get(index));
        if(!res.isHadError()) {
            logger.debug("License Valid: {}  Code: {}", res.isValid(), res.getCode());
            if(res.isValid() )   {
                // FileWriter cannot create missing parent directories. If mkdirs fails, the write
                // below throws IOException, which is caught and logged.
                if(!CrewChief.keyGenLicenseFile.getParentFile().exists()) {
                    if(CrewChief.keyGenLicenseFile.getParentFile().mkdirs()) {
                        logger.debug("Necessary directories created.");
                    } else {
                        logger.error("Failed to create necessary directories.");
                    }
                }

                //hold the active License in the keyGen object
                keyGen.licenseInUse = licenses.get(index);

                // The file holds the license UUID on the first line and the key on the second,
                // with no trailing newline. FileWriter truncates any earlier content.
                try (FileWriter writer = new FileWriter(CrewChief.keyGenLicenseFile)) {
                    writer.write(licenses.get(index).getID().toString() + "\n");
                    writer.write(licenses.get(index).getAttributes().getKey());
                    logger.debug("Data written to file successfully.");
                } catch (IOException ex) {
                    logger.error("An error occurred while writing to the file.");
                }

                // refresh machineDetails for this license, then check the machine out
                getActivatedMachineOnLicense(licenses.get(index));
                keyGen.checkOutMachine(machineDetails.machineId);
            }
        }
        else {
            // labelMessage is still empty here, so only the error message is logged.
            labelMessage = res.getErrorMsg() + labelMessage;
            logger.error(labelMessage);
        }
        // Rebuilds after success and after failure, so the rows reflect the latest server state.
        buildScrollPane();
    }

    /**
     * Returns the first index whose license has at least one machine, because the helper returns
     * false in that case, or -1 when none do. For example, licenses [no machines, one machine]
     * give 1. As a side effect, machineDetails is left pointing at that license's first machine.
     */
    public int getActiveLicenseIndex() {
        for (int i = 0; i < licenses.size(); i++) {
            boolean activeMachine = getActivatedMachineOnLicense(licenses.get(i));
            if(!activeMachine)
                return i;
        }
        return -1;
    }

    // returns true when the license has no machines; otherwise stores the first machine in machineDetails
    private boolean getActivatedMachineOnLicense(License license) {
        // Calling isEmpty on a null list would throw NullPointerException, so a null result from
        // getMachinesByLicense is not handled here.
        ArrayList<KeyGen.MachineDetails> machines = keyGen.getMachinesByLicense(license.getID());
        if(machines.isEmpty())
            return true;
        else    {
            //TODO: need to handle multiple machine entities
            machineDetails = machines.getFirst();
            return false;
        }
    }

    private void initComponents() {

        headerPanel = new LicenseInfoPanel(signIn);
        scrollPane1 = new JScrollPane();

        //======== this ========
        setPreferredSize(null);
        setMinimumSize(null);
        setMaximumSize(null);
        // One column with a minimum of 563 and a preferred width of 545 that grows and aligns
        // left; a fixed 30-pixel header row above a row that grows and fills.
        setLayout(new MigLayout(
            "hidemode 3",
            // columns
            "[563:545,grow,left]",
            // rows
            "[30][grow,fill]"));

        //======== headerPanel ========
        {
            headerPanel.setPreferredSize(new Dimension(800, 60));
            headerPanel.setBorder(new EtchedBorder());
            headerPanel.setMinimumSize(new Dimension(200, 34));
        }
        // Top-aligned in the first row, growing horizontally with weight 100 and not at all
        // vertically.
        add(headerPanel, "cell 0 0,aligny top,grow 100 0");

        //======== scrollPane1 ========
        {
            // Keeps at least 100 pixels of height for the license list when the window shrinks.
            scrollPane1.setMinimumSize(new Dimension(0, 100));
            scrollPane1.setBorder(new EtchedBorder());
        }
        add(scrollPane1, "cell 0 1,grow");
    }
}
