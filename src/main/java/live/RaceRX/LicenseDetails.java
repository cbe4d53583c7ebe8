/*
 * Shows one license as a single row: its name, expiry date, status, and the first machine
 * activated on it, with buttons to activate or deactivate. The constructor fills the labels and
 * asks KeyGen for the machines on the license. Activation validates the license, activates this
 * machine when validation reports no machine, and validates again. Only a valid second check sets
 * the license in use, saves its ID and key to the local license file, reloads the machine, and
 * checks it out. Deactivation passes the stored machine details back to KeyGen.
 */
package live.RaceRX;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;
import sh.keygen.objects.LicenseUtil;

public class LicenseDetails extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(LicenseDetails.class);

    License license;
    KeyGen.MachineDetails machineDetails;
    KeyGen keyGen = KeyGen.getInstance();
    /**
     * Expiry dates are shown as year-month-day, for example 2024-03-09.
     */
    DateTimeFormatter formatter  = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public LicenseDetails(License license) {
        initComponents();
        this.license = license;
        //set label text
        labelName.setText(license.getAttributes().getName());
        labelValidTill.setText(LicenseUtil.getDateExpiry(license, formatter));

        //if the license is used - track the machine
        Long count = license.getRelationships().getMachines().getMeta().getCount();
        String inUse = count >= 1 ? " - In Use" : " - Unused";
        String status = license.getAttributes().getStatus() + inUse;
        labelStatus.setText(status);
        // With no machines the constructor stops here, so the machine labels keep their
        // placeholder text and machineDetails is not set.
        if(getActivatedMachineOnLicense(license)) {
            return;
        }
        // Each %-15s pads its value on the right to 15 characters, which keeps the columns aligned
        // across rows; longer values are printed in full, not cut.
        var msg = "Name %-15s Platform: %-15s IP: %-15s\n";
        String formattedLine = String.format(msg, machineDetails.name, machineDetails.platform, machineDetails.ip);
        labelMachineID.setText(String.valueOf(machineDetails.machineId));
        labelMachineDetails.setText(formattedLine);

    }

    // Stores the first machine on the license; returns true when the license has no machines
    private boolean getActivatedMachineOnLicense(License license){

        // Runs a KeyGen lookup for this license's machines; when there are several, only the first
        // one is kept.
        ArrayList<KeyGen.MachineDetails> machines = keyGen.getMachinesByLicense(license.getID());

        if(machines.isEmpty()) {
            return true;
        }
        machineDetails = machines.getFirst();
        return false;

    }


    boolean validLicense = false;

    private void activateButton(ActionEvent e) {
        KeyGen.SimplifiedResponse res;
        String code = "";

        logger.debug("Initial Validation Check");

        // First check: its result code decides whether this machine needs activating. When the
        // check errors, code stays "" and no activation is tried.
        res = keyGen.validateLicenseId(license);
        if(!res.isHadError()){
            code = res.getCode();
            labelMachineDetails.setText("Valid: " + res.isValid() + "  Code: " + res.getCode());
            logger.info("Valid: {}  Code: {}", res.isValid(), res.getCode());

        }else {
            labelMachineDetails.setText(res.getErrorMsg());
            logger.error("Error: {}", res.getErrorMsg());

        }

        String labelMessage = "";

        // Both spellings of the code trigger activation; any other code goes straight to the final
        // check.
        if(code.equals("NO_MACHINES") || code.equals("NO_MACHINE")) {
            logger.debug("No Machine Detected - Attempting to Activate");
            keyGen.activateMachine(license);
            
        }

        logger.debug("Final Validation Check");

        // Validates again, so the outcome reflects any activation just made.
        res = keyGen.validateLicenseId(license);
        if(!res.isHadError()){
            code = res.getCode();
            labelMessage += "License Valid: " + res.isValid();
            labelMachineDetails.setText("Valid: " + res.isValid() + "  Code: " + res.getCode());
            logger.debug("Valid: {}  Code: {}", res.isValid(), res.getCode());

            // Only a valid result leads to saving the license and checking out the machine.
            if(res.isValid()) {

                //Save the license ID to local storage
                if (!CrewChief.keyGenLicenseFile.getParentFile().exists()) {
                    boolean dirsCreated = CrewChief.keyGenLicenseFile.getParentFile().mkdirs();
                    if (dirsCreated) {
                        logger.debug("Necessary directories created.");
                    } else {
                        logger.error("Failed to create necessary directories.");
                    }
                }
                keyGen.licenseInUse = license;
                // Write data to the file
                try (FileWriter writer = new FileWriter(CrewChief.keyGenLicenseFile)) {
                    writer.write(license.getID().toString() + "\n");
                    writer.write(license.getAttributes().getKey());
                    logger.debug("Data written to file successfully.");
                } catch (IOException ex) {
                    logger.error("An error occurred while writing to the file.");
                }

                //lock the keyGen instance on this Machine ID
                getActivatedMachineOnLicense(license);
                keyGen.checkOutMachine(this.machineDetails.machineId);

            }

        }else {
            // On an error the label shows only the error message, because labelMessage is still
            // empty at this point.
            labelMessage = res.getErrorMsg() + labelMessage;
            logger.error(labelMessage);
        }

        // Overwrites the "Valid/Code" text set earlier, so on success the label ends as, for
        // example, "License Valid: true".
        labelMachineDetails.setText(labelMessage);
        this.repaint();




    }


    private void deactivateButton(ActionEvent e) {
        // Uses the machine stored by the constructor or by the last successful activation.
        keyGen.deactivateMachine(machineDetails);
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        labelName = new JLabel();
        labelValidTill = new JLabel();
        labelStatus = new JLabel();
        labelMachineDetails = new JLabel();
        activateButton = new JButton();
        labelMachineID = new JLabel();
        deactivateButton = new JButton();

        //======== this ========
        setLayout(new MigLayout(
                "hidemode 3",
                // columns
                "[150,growprio 50,grow,fill]" +
                        "[75,shrink 0,fill]" +
                        "[55,shrink 0,fill]" +
                        "[450,grow,fill]" +
                        "[90,shrink 0,fill]",
                // rows
                "[]3[]"));

        //---- labelName ----
        labelName.setText("Name");
        add(labelName, "cell 0 0 1 2");

        //---- labelValidTill ----
        labelValidTill.setText("Valid Till");
        add(labelValidTill, "cell 1 0 1 2");

        //---- labelStatus ----
        labelStatus.setText("Status");
        add(labelStatus, "cell 2 0 1 2");

        //---- labelMachineDetails ----
        labelMachineDetails.setText("Machine Details");
        add(labelMachineDetails, "cell 3 0");

        //---- activateButton ----
        activateButton.setText("Activate");
        activateButton.setMinimumSize(new Dimension(0, 22));
        activateButton.setPreferredSize(new Dimension(85, 22));
        activateButton.addActionListener(e -> activateButton(e));
        add(activateButton, "cell 4 0");

        //---- labelMachineID ----
        labelMachineID.setText("Machine ID");
        add(labelMachineID, "cell 3 1");

        //---- deactivateButton ----
        deactivateButton.setText("Deactivate");
        deactivateButton.setMinimumSize(null);
        deactivateButton.setMaximumSize(null);
        deactivateButton.addActionListener(e -> deactivateButton(e));
        add(deactivateButton, "cell 4 1");
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelName;
    private JLabel labelValidTill;
    private JLabel labelStatus;
    private JLabel labelMachineDetails;
    private JButton activateButton;
    private JLabel labelMachineID;
    private JButton deactivateButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
