/*
 * Provides a window for signing in to a Keygen account, showing the signed-in user's details and
 * listing that user's licenses. Every action goes through the shared KeyGen singleton, and each
 * result is written as text into loginInfoTextArea. The constructor builds the components first
 * and only then fills them from the current user. Fetched licenses become LicenseDetails rows
 * stacked in the right-hand scroll pane, and each fetch replaces the rows shown before.
 */
package live.RaceRX;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;
import sh.keygen.objects.User;

public class AccountManagement extends JFrame {
    private static final Logger logger = LoggerFactory.getLogger(AccountManagement.class);


    /**
     * Shared singleton that every button handler in this window calls.
     */
    KeyGen keyGen = KeyGen.getInstance();

    User user;

    public AccountManagement() {
        // Must run first: it creates emailTextField and loginInfoTextArea, which the lines below
        // write into.
        initComponents();
        // When no user is returned, the fields keep their empty initial text and the window only
        // logs the fact.
        User user = keyGen.getCurrentUser();
        if (user != null) {
            emailTextField.setText(user.getData().getAttributes().getEmail());
            // Builds a six-line summary, one "Label: value" pair per line, each ending in a
            // newline.
            loginInfoTextArea.setText(
                    "Name: " + user.getData().getAttributes().getFullName() + "\n" +
                            "Email: " + user.getData().getAttributes().getEmail() + "\n" +
                            "Created At: " + user.getData().getAttributes().getCreated() + "\n" +
                            "Updated At: " + user.getData().getAttributes().getUpdated() + "\n" +
                            "User ID: " + user.getData().getID() + "\n" +
                            "User Status: " + user.getData().getAttributes().getStatus() + "\n"
            );
        } else {
            logger.info("No user logged in");
        }
    }


    private void login(ActionEvent e) {
        // Whatever string getUserToken returns, success text or error text, is shown unchanged in
        // the text area.
        String result = keyGen.getUserToken(emailTextField.getText(), passwordField1.getPassword());
        loginInfoTextArea.setText(result);
    }

    private void getLicenseList(ActionEvent e) {
        ArrayList<License> licenses = keyGen.getLicenseList();
        logger.debug("licenes.size = {}", licenses.size());
        // On an empty list the rows already on screen stay, and only the message in the text area
        // changes.
        if(!licenses.isEmpty()) {
            // Clearing first means repeated clicks replace the rows instead of appending
            // duplicates.
            licensesPane.removeAll();
            licenses.forEach(license -> {
                LicenseDetails licenseDetails = new LicenseDetails(license);
                this.licensesPane.add(licenseDetails);
            });
            // The panel may already be visible, so revalidate makes BoxLayout lay out the new rows
            // and repaint redraws them.
            this.licensesPane.revalidate();
            this.licensesPane.repaint();
        }else {
            loginInfoTextArea.setText("No Licenses Found");
        }
    }


    private void removeToken(ActionEvent e) {
        String result = keyGen.removeToken();
        // Also removes the locally stored offline machine license file, so signing out leaves no
        // cached machine data behind.
        keyGen.deleteOfflineMachineLicesneFile();
        loginInfoTextArea.setText(result);
    }

    private void resetPassword(ActionEvent e) {
        // An empty field returns early with a prompt, so resetPassword is never called without an
        // email address.
        if (emailTextField.getText().isEmpty()) {
            loginInfoTextArea.setText("Please enter an email address");
            return;
        }

        // The reply is shown, so the user knows whether the reset email went out.
        loginInfoTextArea.setText(keyGen.resetPassword(emailTextField.getText()) ? "Password reset email sent" : "Password reset failed");
    }


    /**
     * Builds the layout: a two-column grid with the form on the left and the license list on the
     * right. The left column stays between 300 and 400 pixels wide and does not shrink, while the
     * right column takes the extra width.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        panel1 = new JPanel();
        label1 = new JLabel();
        emailTextField = new JTextField();
        label2 = new JLabel();
        passwordField1 = new JPasswordField();
        resetPasswordButton = new JButton();
        removeTokenButton = new JButton();
        loginButton = new JButton();
        scrollPane2 = new JScrollPane();
        loginInfoTextArea = new JTextArea();
        scrollPane1 = new JScrollPane();
        licensesPane = new JPanel();
        getLicenseListButton = new JButton();

        //======== this ========
        setPreferredSize(new Dimension(950, 270));
        // Width can shrink to 500 pixels but height stays at least 270.
        setMinimumSize(new Dimension(500, 270));
        Container contentPane = getContentPane();
        contentPane.setLayout(new MigLayout(
                "insets 5 5 5 10,hidemode 3,gap 5 5",
                // columns
                "[300:350:400,shrink 0,fill]" +
                        "[233,grow,fill]",
                // rows
                "[157,grow,fill]" +
                        "[26,fill]"));

        //======== panel1 ========
        {
            panel1.setLayout(new MigLayout(
                    "hidemode 3",
                    // columns
                    "[fill]" +
                            "[grow,fill]",
                    // rows
                    "[]" +
                            "[]" +
                            "[]" +
                            "[]" +
                            "[]" +
                            "[]"));

            //---- label1 ----
            label1.setText("E-Mail:");
            // Labels sit right-aligned in column 0, and each field fills column 1 of the same row.
            panel1.add(label1, "cell 0 0,alignx right,growx 0");
            panel1.add(emailTextField, "cell 1 0");

            //---- label2 ----
            label2.setText("Password:");
            panel1.add(label2, "cell 0 1,alignx right,growx 0");
            panel1.add(passwordField1, "cell 1 1");

            //---- resetPasswordButton ----
            resetPasswordButton.setText("Forgot Password");
            resetPasswordButton.addActionListener(e -> resetPassword(e));
            panel1.add(resetPasswordButton, "cell 0 2");

            //---- removeTokenButton ----
            removeTokenButton.setText("SignOut/Delete");
            removeTokenButton.addActionListener(e -> removeToken(e));
            panel1.add(removeTokenButton, "cell 1 2");

            //---- loginButton ----
            loginButton.setText("Login/Regen");
            loginButton.addActionListener(e -> login(e));
            // Shares cell 1 2 with removeTokenButton, so MigLayout places the two buttons side by
            // side in that cell.
            panel1.add(loginButton, "cell 1 2");

            //======== scrollPane2 ========
            {
                scrollPane2.setViewportView(loginInfoTextArea);
            }
            // Spans both columns and two rows, with a minimum height of 50 pixels, so the output
            // area stays readable.
            panel1.add(scrollPane2, "cell 0 3 2 2,grow,hmin 50");
        }
        contentPane.add(panel1, "cell 0 0");

        //======== licensesPane ========
        {
            // Y_AXIS stacks each LicenseDetails row vertically, in the order the list returns
            // them.
            licensesPane.setLayout(new BoxLayout(licensesPane, BoxLayout.Y_AXIS));
        }

        //======== scrollPane1 ========
        {
            scrollPane1.setViewportView(licensesPane);
        }
        // Spans both rows, so the license list fills the full height of the right column.
        contentPane.add(scrollPane1, "cell 1 0 1 2");

        //---- getLicenseListButton ----
        getLicenseListButton.setText("GetLicenses");
        getLicenseListButton.addActionListener(e -> getLicenseList(e));
        // Sits in the bottom row under the form, aligned right without stretching.
        contentPane.add(getLicenseListButton, "cell 0 1,alignx right,growx 0");
        // Sizes the window from the 950 by 270 preferred size set above, then centres it on its
        // owner.
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JPanel panel1;
    private JLabel label1;
    private JTextField emailTextField;
    private JLabel label2;
    private JPasswordField passwordField1;
    private JButton resetPasswordButton;
    private JButton removeTokenButton;
    private JButton loginButton;
    private JScrollPane scrollPane2;
    private JTextArea loginInfoTextArea;
    private JScrollPane scrollPane1;
    private JPanel licensesPane;
    private JButton getLicenseListButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
