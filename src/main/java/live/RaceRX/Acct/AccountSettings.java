/*
 * Shows one account window with the signed-in user's name and email, sign-out and subscription
 * buttons, and an embedded LicensesManager list. The single instance is created by passing a
 * SignIn to the constructor and is fetched later through getInstance. Its Swing components are
 * built lazily on the first setVisible(true). Each time the window is shown it pings KeyGen,
 * reloads the license list only when the ping succeeds, records KeyGen's license in use, and
 * rebuilds the header and the license scroll pane. Sign-out hands control back to the SignIn
 * window and, when online, releases the current machine and clears local credentials.
 */
package live.RaceRX.Acct;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Objects;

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

public class AccountSettings extends JFrame {
    /**
     * Holds the instance registered by the constructor; volatile so a write on one thread is
     * visible to getInstance on another.
     */
    private static volatile AccountSettings instance = null;
    KeyGen keyGen = KeyGen.getInstance();
    /**
     * Filled only when setVisible finds KeyGen reachable; otherwise it keeps the list from an
     * earlier successful visit, or stays null.
     */
    ArrayList<License> licenses;
    License licenseInUse;
    private final SignIn signIn;
    /**
     * Read and written through the public accessors; this class does not branch on it itself.
     */
    private boolean isDeviveInUse = false;
    /**
     * Result of the last ping in setVisible; createHeaderPanel uses it to choose the offline title
     * and to disable both header buttons.
     */
    boolean isConnected = false;
    private static final Logger logger = LoggerFactory.getLogger(AccountSettings.class);
    /**
     * Lets setVisible(true) run many times while initComponents runs only once.
     */
    boolean isInit = false;
    public AccountSettings(SignIn signIn) {
        this.signIn = Objects.requireNonNull(signIn, "SignIn parameter cannot be null");
        // A second construction throws, so getInstance keeps returning the first instance built
        // with a SignIn.
        if (AccountSettings.instance != null) {
            throw new RuntimeException("This constructor should only be called once in SignIn. Use getInstance() method to get the single instance of this class.");
        }
        instance = this;
    }

    /**
     * Creates the components only on the first call; every later call does nothing.
     */
    private void oneTimeInit () {
        if(!isInit) {
            isInit = true;
            initComponents();
        }
    }

    /**
     * Throws instead of creating an instance, because construction needs a SignIn that only the
     * caller can supply.
     */
    public static AccountSettings getInstance() {
        if(instance == null) {
            throw new RuntimeException("This instance has not yet been initialized. Must be done in SignIn.");
        }
        return instance;
    }

    /**
     * Both steps use components that initComponents creates, so this must run after oneTimeInit;
     * setVisible keeps that order.
     */
    private void buildFrame() {
            createHeaderPanel();
            licenseManagerPanel.buildScrollPane();
    }

    private void createHeaderPanel () {
        // In offline mode both buttons are disabled, so sign-out can only be clicked after the
        // last ping succeeded.
        if(!isConnected) {
            this.setTitle("Account Settings - OFFLINE");
            signOutButton.setEnabled(false);
            manageSubscriptionButton.setEnabled(false);
        } else {
            this.setTitle("Account Settings");
            signOutButton.setEnabled(true);
            manageSubscriptionButton.setEnabled(true);
        }
        // With no user, only the button text changes; the name and email labels keep whatever they
        // showed before.
        User user = keyGen.retrieveUser();
       if (user == null) {
            signOutButton.setText("Sign in");
        } else {
           nameLabel.setText(user.getData().getAttributes().getFullName());
           emailLabel.setText(user.getData().getAttributes().getEmail());
       }
    }


    /**
     * Pings again instead of using the isConnected field, because connectivity may have changed
     * since the window was shown; the local variable shadows the field.
     */
    private void signOut (ActionEvent e) {
        // SignIn is shown before any branch runs, so it appears even when sign-out is refused.
        signIn.setVisible(true);
        boolean isConnected = keyGen.pingKeyGen();

        if (keyGen.isSignedIn() && isConnected) {
            // The SignIn state moves to RELEASE_LICENSE first. Then the machine taken from the
            // license manager panel is deactivated, the offline license file is deleted and the
            // token is removed.
            signIn.transitionTo(SignIn.LicenseState.RELEASE_LICENSE);
            keyGen.deactivateMachine(licenseManagerPanel.getCurrentActiveMachine());
            keyGen.deleteOfflineMachineLicesneFile();
            keyGen.removeToken();
            dispose();
            signIn.setVisible(true);
        } else if  (keyGen.isSignedIn() && !isConnected) {
            JOptionPane.showMessageDialog(this, "Unable to signout! Please check your internet connection.", // Message
                    "Offline Mode", // Title
                    JOptionPane.INFORMATION_MESSAGE); // Message type (determines the icon)
        } else {
            JOptionPane.showMessageDialog(this, "You are already signed out.", // Message
                    "Sign Out", // Title
                    JOptionPane.INFORMATION_MESSAGE); // Message type (determines the icon)
        }
    }

    private void manageSubscription(ActionEvent e) {
    }



    public LicensesManager getLicenseManagerPanel() {
        return licenseManagerPanel;
    }

    public boolean isDeviveInUse() {
        return isDeviveInUse;
    }

    public void setDeviveInUse(boolean deviveInUse) {
        isDeviveInUse = deviveInUse;
    }

    /**
     * Hiding skips all refresh work and only passes through to JFrame. Showing does its work
     * before super.setVisible, so the frame opens with current data: initialize once, ping, reload
     * licenses when online, then rebuild.
     */
    @Override
    public void setVisible(boolean visible) {
        if(visible) {
            oneTimeInit();
            isConnected = keyGen.pingKeyGen();
            if(isConnected) {
                licenses = keyGen.getLicenseList();
            }
            licenseInUse = keyGen.licenseInUse;
            logger.debug("in AccountSettings setVisible");
            buildFrame();
        }
        super.setVisible(visible);
    }




    /**
     * Builds a fixed 80-pixel header row above a growing row for the license manager. The header
     * is a three-column grid; both buttons are stacked in one panel that spans all three header
     * rows in the last column.
     */
    private void initComponents() {
        headerPanel1 = new JPanel();
        nameTitleLabel = new JLabel();
        nameLabel = new JLabel();
        panel1 = new JPanel();
        signOutButton = new JButton();
        manageSubscriptionButton = new JButton();
        emailTitleLable = new JLabel();
        emailLabel = new JLabel();
        // The license manager gets the same SignIn so that its rows can change the sign-in state.
        licenseManagerPanel = new LicensesManager(signIn);

        //======== this ========
        setName("Account Settings");
        setTitle("Account Settings");
        setMinimumSize(new Dimension(650, 310));
        setIconImage(new FlatSVGIcon("RaceRXIcon.svg").getImage());
        var contentPane = getContentPane();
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
            headerPanel1.add(panel1, "cell 2 0 1 3");

            //---- emailTitleLable ----
            emailTitleLable.setText("Email:  ");
            headerPanel1.add(emailTitleLable, "cell 0 1");
            headerPanel1.add(emailLabel, "cell 1 1");
        }
        contentPane.add(headerPanel1, "cell 0 0,growx");
        contentPane.add(licenseManagerPanel, "cell 0 1,grow");
        // pack sizes the frame to its preferred size, within the 650x310 minimum set above.
        pack();
        // A JFrame's owner is normally null, and with a null reference setLocationRelativeTo
        // centers the window on the screen.
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents  @formatter:on
    }

    // JFormDesigner - Variables declaration - DO NOT modify  //GEN-BEGIN:variables
    private JPanel headerPanel1;
    private JLabel nameTitleLabel;
    private JLabel nameLabel;
    private JPanel panel1;
    private JButton signOutButton;
    private JButton manageSubscriptionButton;
    private JLabel emailTitleLable;
    private JLabel emailLabel;
    /**
     * Created in initComponents, so getLicenseManagerPanel returns null until the window has been
     * shown once.
     */
    private LicensesManager licenseManagerPanel;
    // JFormDesigner - End of variables declaration  //GEN-END:variables  @formatter:on
}
