package live.RaceRX.Acct;

import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import live.RaceRX.CrewChief;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sh.keygen.objects.KeyGen;
import sh.keygen.objects.License;

public class SignIn extends javax.swing.JFrame {

	KeyGen keyGen = KeyGen.getInstance();
	AccountSettings acctFrame;
	private static final Logger logger = LoggerFactory.getLogger(SignIn.class);

	// Enum to represent different states in the system
	public enum LicenseState {
		STARTUP, AUTHENTICATED, LICENSED, ACTIVATE_LICENSE, SIGN_OUT, RELEASE_LICENSE, RESET, OFFLINE_DEMO, ERROR
	}

	// Current state
	private LicenseState currentState = LicenseState.RESET;

	// Allowed transitions
	private final Map<LicenseState, EnumSet<LicenseState>> allowedTransitions = new HashMap<>();

	// Initialize allowed transitions

	private void initializeAllowedTransitions() {
		allowedTransitions.put(LicenseState.STARTUP, EnumSet.of(LicenseState.AUTHENTICATED, LicenseState.LICENSED,
				LicenseState.OFFLINE_DEMO, LicenseState.ERROR));
		allowedTransitions.put(LicenseState.AUTHENTICATED, EnumSet.of(LicenseState.LICENSED, LicenseState.RELEASE_LICENSE,
				LicenseState.ACTIVATE_LICENSE, LicenseState.SIGN_OUT, LicenseState.OFFLINE_DEMO, LicenseState.ERROR));
		allowedTransitions.put(LicenseState.LICENSED,
				EnumSet.of(LicenseState.SIGN_OUT, LicenseState.RELEASE_LICENSE, LicenseState.ERROR));
		allowedTransitions.put(LicenseState.OFFLINE_DEMO,
				EnumSet.of(LicenseState.LICENSED, LicenseState.RESET, LicenseState.AUTHENTICATED, LicenseState.ERROR));
		allowedTransitions.put(LicenseState.SIGN_OUT, EnumSet.of(LicenseState.STARTUP));
		allowedTransitions.put(LicenseState.RELEASE_LICENSE,
				EnumSet.of(LicenseState.RELEASE_LICENSE, LicenseState.LICENSED, LicenseState.AUTHENTICATED, LicenseState.ERROR));
		allowedTransitions.put(LicenseState.RESET, EnumSet.of(LicenseState.STARTUP));
		allowedTransitions.put(LicenseState.ERROR, EnumSet.of(LicenseState.RESET));
	}

	// Transition method
	public synchronized void transitionTo(LicenseState newState) {
		// Every state that can become current needs an entry in allowedTransitions, because the
		// result is used here without a null check.
		Set<LicenseState> validTransitions = allowedTransitions.get(currentState);

		if (validTransitions.contains(newState)) {
			logger.trace("Transitioning from {} to {}", currentState, newState);
			// Order matters: currentState is updated before onStateChanged runs, so a transition
			// started from inside the handler (AUTHENTICATED to LICENSED) is checked against the
			// new state. The nested call re-enters this synchronized method on the same thread,
			// which Java monitors allow.
			currentState = newState;
			onStateChanged(newState);
		} else {
			// A rejected transition is only logged. The state stays as it was and the caller gets
			// no exception.
			logger.error("Invalid transition from {} to {}", currentState, newState);
		}
	}

	// Method to handle state changes and UI updates
	private void onStateChanged(LicenseState newState) {
		// Update UI elements based on the new state
		switch (newState) {
		case STARTUP:
			logger.trace("Application is starting up.");
			if (keyGen.pingKeyGen()) {
				// Internet connected
				handleStartupOnline();
			} else {
				// Offline startup
				handleStartupOffline();
			}
			break;

		case AUTHENTICATED:
			logger.trace("User is authenticated.");
			// reInit runs before the license check so the check uses the newly authenticated user.
			keyGen.reInit();
			// Fetch license associated with the valid token

			if (keyGen.checkForValidLicense()) {
				transitionTo(LicenseState.LICENSED);
			} else {
				// No valid license, show account management
				logger.info("License is not valid - Show Account Management");
				// Without a valid license, the stored offline machine license file is removed.
				keyGen.deleteOfflineMachineLicesneFile();
				acctFrame.setVisible(true);
			}
			break;

		case LICENSED:
			logger.trace("License is valid. Starting RaceRX.");
			startCrewChiefApp();
			break;

		case ACTIVATE_LICENSE:
			logger.trace("Activating license.");
			break;

		case SIGN_OUT:
			logger.trace("User signed out.");			
			break;		

		case RELEASE_LICENSE:
			logger.trace("Releasing license.");
			endApp();
			break;

		case ERROR:
			logger.trace("An error occurred.");
			// falls through to RESET
		case RESET:
			logger.trace("Application is resetting.");
			// waiting for user to try again
			break;

		case OFFLINE_DEMO:
			logger.trace("Offline Demo mode");
			break;
		default:
			break;
		}
	}

	// Handle startup when internet is connected
	private void handleStartupOnline() {

		boolean isUserValid = keyGen.retrieveUser() != null;
		if (isUserValid) {
			logger.trace("User token exists and is valid.");
			transitionTo(LicenseState.AUTHENTICATED);
		} else {
			logger.trace("User token does not exist or is invalid. Asking for SignIn.");
			// Both the offline license file and the token are cleared before the sign-in window is
			// shown.
			keyGen.deleteOfflineMachineLicesneFile();
			keyGen.removeToken();
			setVisible(true);
		}
	}

	// Handle startup when offline
	private void handleStartupOffline() {
		logger.trace("Unable to connect. Please check your internet connection.");
		// Try to retrieve the last known valid license
		if (keyGen.isMachineLicenseFetched()) {
			boolean offlineLicenseValid = keyGen.isOfflineLicenseValid();
			if (offlineLicenseValid) {
				logger.trace("Offline License is valid. Starting RaceRX.");
				transitionTo(LicenseState.LICENSED);
			} else {
				logger.trace("machine license exisits, but is not valid");
				transitionTo(LicenseState.ERROR);
			}
		} else {
			logger.trace("Offline License doesn't exist. Starting RaceRX in demo mode.");
			// STARTUP to OFFLINE_DEMO is an allowed transition. The window is shown afterwards
			// because the OFFLINE_DEMO handler does no UI work.
			transitionTo(LicenseState.OFFLINE_DEMO);
			setVisible(true);
		}
	}

	// Getter for the current state (optional)
	public LicenseState getCurrentState() {
		return currentState;
		}

	static SignIn signInFrame;
	CrewChief mainAPP;

	public static void main(String[] args) {

		// The look and feel is set before any Swing component is created so that every component
		// uses it.
		FlatLightLaf.setup();

		signInFrame = new SignIn();
		signInFrame.transitionTo(LicenseState.STARTUP);

	}

	/**
	 * Creates new form SignIn
	 */
	public SignIn() {
		// Created first because the AUTHENTICATED handler shows it when no valid license is found.
		acctFrame = new AccountSettings(this);
		// Must run before any call to transitionTo, since that method reads this map.
		initializeAllowedTransitions();

		initComponents();

		// Set the original SVG icon to the label
		FlatSVGIcon originalIcon = new FlatSVGIcon("RaceRX.svg");
		logoLabel.setIcon(originalIcon);

		// Ensure the label is large enough for scaling
		logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		logoLabel.setPreferredSize(new Dimension(200, 100)); // Adjust as needed
		logoLabel.setMinimumSize(new Dimension(100, 50)); // Adjust as needed

		// Add a component listener to the label to handle resize events
		logoLabel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				updateSVGIcon(logoLabel);
			}
		});

		// Initial update after the frame and label have been resized
		updateSVGIcon(logoLabel);

		// Pressing Enter triggers signIn.
		this.getRootPane().setDefaultButton(signInButton1);
		this.setTitle("");

		// With hidemode 3 the hidden fields take no space, so the form shrinks to the logo, Start
		// Program and Demo Mode.
		loginMessageLabel.setVisible(false);
		userNameLabel2.setVisible(false);
		this.userNameTextField2.setVisible(false);
		this.passwordField1.setVisible(false);
		this.passwordLabel3.setVisible(false);

		// Forgot Password no longer shares cell 0 4, so the sign-in button is re-added alone to be
		// centred there.
		this.remove(forgotPasswordButton2);
		this.remove(signInButton1);
		this.add(signInButton1, "cell 0 4, center");
		signInButton1.setText("Start Program");
	}

	private void signIn(ActionEvent e) {

		loginMessageLabel.setText("");

		// This skips sign-in and goes straight to LICENSED. It is accepted only from STARTUP,
		// AUTHENTICATED, OFFLINE_DEMO or RELEASE_LICENSE; from any other state it is logged and
		// ignored.
		transitionTo(LicenseState.LICENSED);
	}

	private void forgotPasswordButton2(ActionEvent e) {
		if (keyGen.pingKeyGen()) {
			if (this.userNameTextField2.getText().isEmpty()) {
				loginMessageLabel.setForeground(Color.RED);
				loginMessageLabel.setFont(new Font("Arial", Font.BOLD, 12));
				loginMessageLabel.setText("Please enter an email address");
				loginMessageLabel.revalidate();
				loginMessageLabel.repaint();
				return;
			} else {
				keyGen.resetPassword(this.userNameTextField2.getText());
				loginMessageLabel.setText("");
				loginMessageLabel.revalidate();
				loginMessageLabel.repaint();
			}
		} else {
			loginMessageLabel.setForeground(Color.RED);
			loginMessageLabel.setFont(new Font("Arial", Font.BOLD, 12));
			loginMessageLabel.setText("Offline - please connect to the internet");
			loginMessageLabel.revalidate();
			loginMessageLabel.repaint();
			return;
		}
	}

	private void startCrewChiefApp() {
		// endApp shuts down any main window already running, such as one opened from Demo Mode, so
		// only one CrewChief instance exists after this.
		endApp();
		// The sign-in frame is disposed and the main window created later, on the event dispatch
		// thread.
		SwingUtilities.invokeLater(() -> {
			dispose();
			mainAPP = new CrewChief(false);
			mainAPP.setVisible(true);
		});
	}

	private void startDemoCrewChiefApp() {
		SwingUtilities.invokeLater(() -> {
			mainAPP = new CrewChief(true);
			mainAPP.setVisible(true);
			// signInFrame is set only in main. The frame is always on top, so it is sent back so
			// the main window can be seen.
			if (signInFrame != null) {
				signInFrame.setAlwaysOnTop(false);
				signInFrame.toBack();
			}
		});
	}

	public void endApp() {
	    // Cleanup code
	    if (mainAPP != null) {
	        mainAPP.shutdown();
	        mainAPP.dispose();
	        mainAPP = null; // Prevent further access
	    }
	}

	private void loadMachineLicense(License license) {

		String code = "";
		String message = "";
		// Validate the license ID synchronously
		KeyGen.SimplifiedResponse res;
		res = keyGen.validateLicenseId(license);

		logger.debug("Final Validation Check");
		res = keyGen.validateLicenseId(license);

		if (!res.isHadError()) {
			logger.debug("License Valid: {}  Code: {}", Optional.of(res.isValid()), res.getCode());
			if (res.isValid()) {
				if (!CrewChief.keyGenLicenseFile.getParentFile().exists()) {
					if (CrewChief.keyGenLicenseFile.getParentFile().mkdirs()) {
						logger.debug("Necessary directories created.");
					} else {
						logger.error("Failed to create necessary directories.");
					}
				}

				// licenseInUse is set before writing, so it stays set even if the write fails. If
				// mkdirs failed, FileWriter throws and the catch logs it.
				keyGen.licenseInUse = license;
				// Write data to the file
				try (FileWriter writer = new FileWriter(CrewChief.keyGenLicenseFile)) {
					// File layout: the license ID on line one, the key on line two with no
					// trailing newline.
					writer.write(license.getID().toString() + "\n");
					writer.write(license.getAttributes().getKey());
					logger.debug("Data written to file successfully.");
				} catch (IOException ex) {
					logger.error("An error occurred while writing to the file.");
				}
			}
		} else {
			logger.error(message);
		}
	}

	/**
	 * Updates the icon to fit the current size of the label while maintaining the
	 * correct aspect ratio.
	 * 
	 * @param logoLabel The JLabel displaying the logo.
	 */
	private void updateSVGIcon(JLabel logoLabel) {
		// Get the current size of the label (logo display area)
		int labelWidth = logoLabel.getWidth();
		int labelHeight = logoLabel.getHeight();

		// Before the first layout the label is 0x0. Returning here avoids a zero-sized icon, and
		// componentResized calls this again once the label has a size.
		if (labelWidth <= 0 || labelHeight <= 0) {
			return;
		}

		// Load the original SVG icon to get its dimensions
		FlatSVGIcon originalIcon = new FlatSVGIcon("RaceRX.svg");

		// Get the original aspect ratio
		int origWidth = originalIcon.getIconWidth();
		int origHeight = originalIcon.getIconHeight();
		double aspectRatio = (double) origWidth / (double) origHeight;

		// Determine scaled dimensions maintaining the aspect ratio
		int newWidth;
		int newHeight;
		// Example: if the SVG is 200x100 (ratio 2.0), a 300x100 label (ratio 3.0) fits to height
		// and gives 200x100. A 150x100 label (ratio 1.5) fits to width and gives 150x75. The int
		// casts truncate.
		if ((double) labelWidth / labelHeight > aspectRatio) {
			// Fit to height
			newHeight = labelHeight;
			newWidth = (int) (labelHeight * aspectRatio);
		} else {
			// Fit to width
			newWidth = labelWidth;
			newHeight = (int) (labelWidth / aspectRatio);
		}

		// Create a new scaled SVG icon based on the new dimensions
		FlatSVGIcon scaledIcon = new FlatSVGIcon("RaceRX.svg", newWidth, newHeight);
		// Set the new icon to the label
		logoLabel.setIcon(scaledIcon);
	}

	private void demoModeButton(java.awt.event.ActionEvent evt) {
		// The button toggles: pressing it again closes the running window instead of opening a
		// second one.
		if (mainAPP != null) {
			mainAPP.dispose();
			mainAPP.shutdown();
			mainAPP = null;
		} else
			startDemoCrewChiefApp();
	}
	
/* Generator GUI */
	// Variables declaration - do not modify
	private JLabel logoLabel;
	private JLabel loginMessageLabel;
	private JLabel userNameLabel2;
	private JTextField userNameTextField2;
	private JLabel passwordLabel3;
	private JPasswordField passwordField1;
	private JButton signInButton1;
	private JButton forgotPasswordButton2;
	private JButton demoModeButton3;
	// End of variables declaration

	private void initComponents() {
		// Initialize components
		logoLabel = new JLabel();
		loginMessageLabel = new JLabel();
		userNameLabel2 = new JLabel();
		userNameTextField2 = new JTextField();
		passwordLabel3 = new JLabel();
		passwordField1 = new JPasswordField();
		signInButton1 = new JButton();
		forgotPasswordButton2 = new JButton();
		demoModeButton3 = new JButton();

		// Set default close operation and other properties
		setMaximumSize(new Dimension(400, 330));
		setMinimumSize(new Dimension(400, 330));
		setPreferredSize(new Dimension(400, 330));
		setTitle("RaceRX SignIn");
		// The frame is always on top and uses EXIT_ON_CLOSE, so closing it ends the whole program.
		setAlwaysOnTop(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setIconImage(new FlatSVGIcon("RaceRXIcon.svg").getImage());

		// Set up the main content panel with MigLayout
		Container contentPane = getContentPane();
		// The minimum column width of 350 plus insets of 10 on each side fits within the fixed
		// frame width of 400.
		contentPane.setLayout(new MigLayout("insets 10,hidemode 3",
				// Columns:
				"[350:350:400,grow,fill]",
				// Rows:
				"[100:100:300,grow,fill][][][][][]"));

		// Logo
		contentPane.add(logoLabel, "cell 0 0");

		// Login Message Label - aligned to the center
		loginMessageLabel.setText("Enter Username and Password:");
		loginMessageLabel.setForeground(Color.darkGray);
		contentPane.add(loginMessageLabel, "cell 0 1,alignx center,growx 0");

		// Username
		userNameLabel2.setText("Username (email):");
		userNameLabel2.setMaximumSize(new Dimension(120, 17));
		userNameLabel2.setMinimumSize(new Dimension(120, 17));
		userNameLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
		userNameLabel2.setPreferredSize(new Dimension(120, 17));
		contentPane.add(userNameLabel2, "cell 0 2");
		contentPane.add(userNameTextField2, "cell 0 2");

		// Password
		passwordLabel3.setText("Password:");
		passwordLabel3.setMaximumSize(new Dimension(120, 17));
		passwordLabel3.setMinimumSize(new Dimension(120, 17));
		passwordLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
		passwordLabel3.setPreferredSize(new Dimension(120, 17));
		contentPane.add(passwordLabel3, "cell 0 3");
		contentPane.add(passwordField1, "cell 0 3");

		// Sign In Button
		signInButton1.setText("Sign In");
		signInButton1.setMaximumSize(new Dimension(180, 34));
		signInButton1.setMinimumSize(new Dimension(100, 34));
		signInButton1.setPreferredSize(new Dimension(180, 34));
		signInButton1.addActionListener(e -> signIn(e));
		contentPane.add(signInButton1, "cell 0 4");

		// Forgot Password Button
		forgotPasswordButton2.setText("Forgot Password");
		forgotPasswordButton2.setMaximumSize(new Dimension(180, 34));
		forgotPasswordButton2.setMinimumSize(new Dimension(100, 34));
		forgotPasswordButton2.setPreferredSize(new Dimension(180, 34));
		forgotPasswordButton2.addActionListener(e -> forgotPasswordButton2(e));
		contentPane.add(forgotPasswordButton2, "cell 0 4");

		// Demo Mode Button - centered
		demoModeButton3.setText("Demo Mode");
		demoModeButton3.setMaximumSize(new Dimension(180, 34));
		demoModeButton3.setMinimumSize(new Dimension(100, 34));
		demoModeButton3.setPreferredSize(new Dimension(180, 34));
		demoModeButton3.addActionListener(e -> demoModeButton(e));
		contentPane.add(demoModeButton3, "cell 0 5,alignx center,growx 0");

		// Finalize
		pack();
		setLocationRelativeTo(getOwner());
	}
}
