package live.RaceRX;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;
import sh.keygen.objects.User;

/**
 * Account window showing the signed-in user, sign-out and subscription buttons, and a
 * LicensesManager panel below them.
 */
public class AccountSettings extends JFrame {
    KeyGen keyGen = KeyGen.getInstance();
    ArrayList<License> licenses;
    License licenseInUse;
    private boolean isDeviveInUse=false;
    boolean isConnected = false;

    private static final Logger logger = LoggerFactory.getLogger(AccountSettings.class);

    public AccountSettings() {
        initComponents();

        // The server is pinged once here, so isConnected reflects only the moment the window
        // opened.
        isConnected = keyGen.pingKeyGen();

        //get the license list -- if connected
        if(isConnected) licenses = keyGen.getLicenseList();


        //the license currently in use, if any
        licenseInUse = keyGen.licenseInUse;

        logger.debug("in AccountSettings constructor");

        // This must run after initComponents, because it changes buttons and labels that
        // initComponents creates.
        buildFrame();
    }



    private void buildFrame() {
        createHeaderPanel();

    }


    private void createHeaderPanel() {

        // Handle disconnected state
        if (!isConnected){
            this.setTitle("Account Settings - OFFLINE");
            signOutButton.setEnabled(false);
            manageSubscriptionButton.setEnabled(false);
        }

      //update from the cached user 
      User user = keyGen.retrieveUser();
      // With no cached user the button reads Sign in, and signOut then opens the sign-in page.
      if(user == null ) {
          signOutButton.setText("Sign in");
      }else {
            nameLabel.setText(user.getData().getAttributes().getFullName());
            emailLabel.setText(user.getData().getAttributes().getEmail());
        }
    }

    private void signOut(ActionEvent e) {
        // Signing out deactivates this machine and removes the token, which needs a connection to Keygen
        boolean isConnected = keyGen.pingKeyGen();
        if(keyGen.isSignedIn() && isConnected) {
            // The machine is deactivated while the token is still present, and only then is the
            // token removed.
            keyGen.deactivateMachine(keyGen.getOfflineMachineDetails());
            keyGen.removeToken();
            // This window is closed before the sign-in page opens, so the two are never shown
            // together.
            this.dispose();
            WelcomeSignInPage welcomeFrame = new WelcomeSignInPage();
            welcomeFrame.setVisible(true);
        } else if(keyGen.isSignedIn() && !isConnected) {
            // Show a warning that logout won't work until there is a connection
            JOptionPane.showMessageDialog(this, "Unable to signout! Please check your internet connection.",
                    "Offline Mode", JOptionPane.INFORMATION_MESSAGE);
        } else if ("Sign in".equals(signOutButton.getText())) {
            // The button reads Sign in when no user is cached, so it opens the sign-in page
            this.dispose();
            new WelcomeSignInPage().setVisible(true);
        } else {
            // Show a message that the user is already signed out
            JOptionPane.showMessageDialog(this, "You are already signed out.", "Sign Out", JOptionPane.INFORMATION_MESSAGE);
        }

    }


    private void manageSubscription(ActionEvent e) {
    }

    public LicensesManager getLicenseManagerPanel() {
        return licenseManagerPanel2;
    }

    public boolean isDeviveInUse() {
        return isDeviveInUse;
    }

    public void setDeviveInUse(boolean deviveInUse) {
        isDeviveInUse = deviveInUse;
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents  @formatter:off
        headerPanel1 = new JPanel();
        nameTitleLabel = new JLabel();
        nameLabel = new JLabel();
        panel1 = new JPanel();
        signOutButton = new JButton();
        manageSubscriptionButton = new JButton();
        emailTitleLable = new JLabel();
        emailLabel = new JLabel();
        licenseManagerPanel2 = new LicensesManager();

        //======== this ========
        setName("Account Settings");
        setTitle("Account Settings");
        setMinimumSize(new Dimension(650, 310));
        Container contentPane = getContentPane();
        // The header row is fixed at exactly 80 pixels, and the license manager takes the
        // remaining height.
        contentPane.setLayout(new MigLayout(
            "insets 0,hidemode 3,gap 0 0",
            // columns
            "[grow,fill]",
            // rows
            "[80!,shrink 0,top]" +
            "[grow,fill]"));

        //======== headerPanel1 ========
        {
            headerPanel1.setMinimumSize(new Dimension(251, 0));
            headerPanel1.setLayout(new MigLayout(
                "insets panel,gap 2 2",
                // columns
                "[55,shrink 0,right]" +
                "[155,grow,left]" +
                "[center]",
                // rows
                "[24,center]" +
                "[24,center]" +
                "[24,center]"));

            //---- nameTitleLabel ----
            nameTitleLabel.setText("Name:  ");
            nameTitleLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            headerPanel1.add(nameTitleLabel, "cell 0 0");
            headerPanel1.add(nameLabel, "cell 1 0");

            //======== panel1 ========
            {
                panel1.setLayout(new MigLayout(
                    "insets 0,hidemode 3",
                    // columns
                    "[grow,fill]",
                    // rows
                    "[fill]" +
                    "[]"));

                //---- signOutButton ----
                signOutButton.setText("Sign Out");
                signOutButton.addActionListener(e -> signOut(e));
                panel1.add(signOutButton, "cell 0 0");

                //---- manageSubscriptionButton ----
                manageSubscriptionButton.setText("Manage Subscription");
                manageSubscriptionButton.addActionListener(e -> manageSubscription(e));
                panel1.add(manageSubscriptionButton, "cell 0 1");
            }
            // The button panel spans all three header rows in the right column.
            headerPanel1.add(panel1, "cell 2 0 1 3");

            //---- emailTitleLable ----
            emailTitleLable.setText("Email:  ");
            headerPanel1.add(emailTitleLable, "cell 0 1");
            headerPanel1.add(emailLabel, "cell 1 1");
        }
        contentPane.add(headerPanel1, "cell 0 0,growx");
        contentPane.add(licenseManagerPanel2, "cell 0 1,grow");
        pack();
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables  @formatter:off
    private JPanel headerPanel1;
    private JLabel nameTitleLabel;
    private JLabel nameLabel;
    private JPanel panel1;
    private JButton signOutButton;
    private JButton manageSubscriptionButton;
    private JLabel emailTitleLable;
    private JLabel emailLabel;
    private LicensesManager licenseManagerPanel2;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
