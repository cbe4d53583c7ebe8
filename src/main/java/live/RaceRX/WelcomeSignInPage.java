/*
 * A Swing sign-in window for a licensing service, built around the shared KeyGen instance. Sign In
 * first checks that the service answers, then sends the email and password, and reads the result
 * from KeyGen's signed-in state. On success it closes itself, reissues the machine license and
 * opens AccountSettings; on failure it shows a red message in the single message label, which the
 * Forgot Password handler also uses. A helper validates a License and saves its ID and key to the
 * file path held in CrewChief.
 */
package live.RaceRX;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;

@SuppressWarnings({ "serial", "RedundantSuppression" })
public class WelcomeSignInPage extends JFrame {

	// Sign-in state lives in this shared instance, so AccountSettings and other code see the same
	// session after signIn succeeds.
	KeyGen keyGen = KeyGen.getInstance();
	private static final Logger logger = LoggerFactory.getLogger(WelcomeSignInPage.class);

	public WelcomeSignInPage() {
		initComponents();
		// With a default button, pressing Enter in either field runs signIn. This must come after
		// initComponents, because signInButton1 is null until it runs.
		getRootPane().setDefaultButton(signInButton1);

	}
	
	private void signIn(ActionEvent e) {
		// Cleared first so an old error does not stay on screen while the service call runs.
		messageLabel3.setText("");
		// Credentials are only sent when the service answers the ping; otherwise the offline
		// message is shown and no token request is made.
		if (keyGen.pingKeyGen()) {
			keyGen.getUserToken(userNameTextField2.getText(), passwordField1.getPassword());
			logger.info("User token requested");
			// The outcome is read back from keyGen state, not from a return value of getUserToken.
			if (keyGen.isSignedIn()) {
				// The sign-in frame is released before the license is reissued and the account
				// window is shown.
				dispose();
				keyGen.reissueMachineLicense();
				AccountSettings acctFrame = new AccountSettings();
				acctFrame.setVisible(true);
			} else {
				// Font and colour are set on each error because the label starts with default
				// styling.
				messageLabel3.setFont(new Font("Arial", Font.BOLD, 12));
				messageLabel3.setForeground(Color.RED);
				messageLabel3.setText("Login not succesful.  Email and/or password not correct");
			};
		} else {
			messageLabel3.setFont(new Font("Arial", Font.BOLD, 12));
			messageLabel3.setForeground(Color.RED);
			messageLabel3.setText("OFFLINE - connect to internet first");
		}
	}

	private void forgotPasswordButton2(ActionEvent e) {
		if (keyGen.pingKeyGen()) {
			// Only an exactly empty field is rejected; for example "  " is not empty, so
			// resetPassword is called with it.
			if (userNameTextField2.getText().isEmpty()) {
				messageLabel3.setForeground(Color.RED);
				messageLabel3.setFont(new Font("Arial", Font.BOLD, 12));
				messageLabel3.setText("Please enter an email address");
				// The new text can change the label's size, so layout is redone and the label
				// repainted.
				messageLabel3.revalidate();
				messageLabel3.repaint();
				return;
			}
			keyGen.resetPassword(userNameTextField2.getText());
			// After a reset request the label is simply cleared; no confirmation text is shown.
			messageLabel3.setText("");
			messageLabel3.revalidate();
			messageLabel3.repaint();
		} else {
			messageLabel3.setForeground(Color.RED);
			messageLabel3.setFont(new Font("Arial", Font.BOLD, 12));
			messageLabel3.setText("Offline - please connect to the internet");
			messageLabel3.revalidate();
			messageLabel3.repaint();

		}
	}

	private void loadMachineLicense(License license) {
		String code = "";
		String message = "";
		KeyGen.SimplifiedResponse res = keyGen.validateLicenseId(license);
		logger.debug("Final Validation Check");
		res = keyGen.validateLicenseId(license); // Final check Make sure the license is still valid
		if (!res.isHadError()) {
			logger.debug("License Valid: {}  Code: {}", res.isValid(), res.getCode());
			if (res.isValid()) {

				// If mkdirs fails, the error is only logged and the write is still tried, which
				// then ends in the IOException branch.
				if (!CrewChief.keyGenLicenseFile.getParentFile().exists()) {
					if (CrewChief.keyGenLicenseFile.getParentFile().mkdirs()) {
						logger.debug("Necessary directories created.");
					} else {
						logger.error("Failed to create necessary directories.");
					}
				}

				// The license is set as in use before the write, so in memory it stays in use even
				// if saving to the file fails.
				keyGen.licenseInUse = license;

				// Save key and License ID to File
				try (FileWriter writer = new FileWriter(CrewChief.keyGenLicenseFile)) {
					// File layout: the license ID on the first line, then the key with no trailing
					// newline.
					writer.write(license.getID().toString() + "\n");  // License ID
					writer.write(license.getAttributes().getKey());  // Key
					logger.debug("Data written to file successfully.");
				} catch (IOException ex) {
					logger.error("An error occurred while writing to the file.");
				}

			}
		} else {
			logger.error(message);
		}
	}

	private JPanel panel1;
	private JLabel welcomeLabel1;
	private JLabel userNameLabel2;
	private JTextField userNameTextField2;
	private JLabel passwordLabel3;
	private JPasswordField passwordField1;
	private JButton signInButton1;
	private JButton forgotPasswordButton2;
	private JLabel messageLabel3;
	private JButton demoModeButton3;

	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		panel1 = new JPanel();
		welcomeLabel1 = new JLabel();
		userNameLabel2 = new JLabel();
		userNameTextField2 = new JTextField();
		passwordLabel3 = new JLabel();
		passwordField1 = new JPasswordField();
		signInButton1 = new JButton();
		forgotPasswordButton2 = new JButton();
		messageLabel3 = new JLabel();
		demoModeButton3 = new JButton();

		//======== this ========
		Container contentPane = getContentPane();
		// With no layout manager, panel1 is placed only by its setBounds call further down.
		contentPane.setLayout(null);

		//======== panel1 ========
		{
			// There is one fill column 390 px wide. Rows 1 and 5 are 20 to 40 px tall; row 1 stays
			// empty as a gap under the title, and row 5 holds the message label. Each label and
			// its field share one cell, so they sit side by side.
			panel1.setLayout(new MigLayout(
				"hidemode 3",
				// columns
				"[390,fill]",
				// rows
				"[]" +
				"[20:40:40]" +
				"[]" +
				"[]" +
				"[]" +
				"[20:40:40]" +
				"[shrink 0]"));

			//---- welcomeLabel1 ----
			welcomeLabel1.setText("WELCOME / SIGN IN");
			welcomeLabel1.setHorizontalAlignment(SwingConstants.CENTER);
			// The title keeps its current style, adds bold, and grows 10 points over its default
			// size.
			welcomeLabel1.setFont(welcomeLabel1.getFont().deriveFont(welcomeLabel1.getFont().getStyle() | Font.BOLD, welcomeLabel1.getFont().getSize() + 10f));
			panel1.add(welcomeLabel1, "cell 0 0");

			//---- userNameLabel2 ----
			userNameLabel2.setText("Username (email):");
			// Both field labels are fixed at 120x17, so the username and password fields start at
			// the same x.
			userNameLabel2.setMaximumSize(new Dimension(120, 17));
			userNameLabel2.setMinimumSize(new Dimension(120, 17));
			userNameLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
			userNameLabel2.setPreferredSize(new Dimension(120, 17));
			panel1.add(userNameLabel2, "cell 0 2");
			panel1.add(userNameTextField2, "cell 0 2");

			//---- passwordLabel3 ----
			passwordLabel3.setText("Password:");
			passwordLabel3.setMaximumSize(new Dimension(120, 17));
			passwordLabel3.setMinimumSize(new Dimension(120, 17));
			passwordLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
			passwordLabel3.setPreferredSize(new Dimension(120, 17));
			panel1.add(passwordLabel3, "cell 0 3");
			panel1.add(passwordField1, "cell 0 3");

			//---- signInButton1 ----
			signInButton1.setText("Sign In");
			signInButton1.setMaximumSize(new Dimension(180, 34));
			signInButton1.setMinimumSize(new Dimension(180, 34));
			signInButton1.setPreferredSize(new Dimension(180, 34));
			signInButton1.addActionListener(e -> signIn(e));
			panel1.add(signInButton1, "cell 0 4");

			//---- forgotPasswordButton2 ----
			forgotPasswordButton2.setText("Forgot Password");
			forgotPasswordButton2.setMaximumSize(new Dimension(180, 34));
			forgotPasswordButton2.setMinimumSize(new Dimension(180, 34));
			forgotPasswordButton2.setPreferredSize(new Dimension(180, 34));
			forgotPasswordButton2.addActionListener(e -> forgotPasswordButton2(e));
			panel1.add(forgotPasswordButton2, "cell 0 4");

			//---- messageLabel3 ----
			messageLabel3.setHorizontalAlignment(SwingConstants.CENTER);
			panel1.add(messageLabel3, "cell 0 5");

			//---- demoModeButton3 ----
			demoModeButton3.setText("Demo Mode");
			demoModeButton3.setMaximumSize(new Dimension(180, 34));
			demoModeButton3.setMinimumSize(new Dimension(180, 34));
			demoModeButton3.setPreferredSize(new Dimension(180, 34));
			// growx 0 keeps the demo button at 180 px inside the fill column, and alignx centres
			// it.
			panel1.add(demoModeButton3, "cell 0 6,alignx center,growx 0");
		}
		contentPane.add(panel1);
		panel1.setBounds(0, 0, 395, 265);

		{ // compute preferred size
			// The preferred size is the furthest right and bottom edge of any child plus the right
			// and bottom insets. For example, panel1 at 0,0,395,265 with zero insets gives
			// 395x265.
			Dimension preferredSize = new Dimension();
			for (int i = 0; i < contentPane.getComponentCount(); i++) {
				Rectangle bounds = contentPane.getComponent(i).getBounds();
				preferredSize.width = Math.max(bounds.x + bounds.width, preferredSize.width);
				preferredSize.height = Math.max(bounds.y + bounds.height, preferredSize.height);
			}
			Insets insets = contentPane.getInsets();
			preferredSize.width += insets.right;
			preferredSize.height += insets.bottom;
			contentPane.setMinimumSize(preferredSize);
			contentPane.setPreferredSize(preferredSize);
		}
		// pack uses the size computed above. With no owner, setLocationRelativeTo centres the
		// frame on the screen.
		pack();
		setLocationRelativeTo(getOwner());
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

}
