/*
 * Builds the login overlay as one shared Swing panel: a translucent layer holding a rounded card
 * whose CardLayout switches between the email and password form and an API login card, which gets
 * its content only when the "doximityEnabled" preference is "on". Buttons and links hand their
 * clicks to small listener objects that call back into this panel, and the start methods each
 * launch a worker thread so the work runs off the caller's thread. Login state lives in static
 * fields, atomic flags and a latch shared with those threads, and showPanel and hidePanel block
 * until Image32Uploader.initLatch opens.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import unnamed.ColorPanel;
import unnamed.IconButton;
import unnamed.ImageButton;
import unnamed.LinkLabel;
import unnamed.RoundedPanel;

public class LoginPanel
		extends JPanel {
	public static final boolean debugMode = false;

	/**
	 * Becomes true in the constructor only when the stored preference is exactly "on"; nothing
	 * here sets it back to false.
	 */
	public static boolean doximityEnabled = false;
	public static boolean uploadInProgress = false;



	public static boolean sendOriginalEnabled = false;

	public static boolean sendPhiEnabled = true;
	public static boolean usePatientIdAsSubjectId = false;

	public static boolean sendUnsupportedRaw = true;
	/**
	 * Per-user preference node for this package; the constructor reads "doximityEnabled" from it
	 * and the API login listener reads "clientIdentifier".
	 */
	public static final Preferences prefs = Preferences.userNodeForPackage(LoginPanel.class);

	public static final String appVersion = "1.0.2";
	public static final String buildChannel = "b";
	/**
	 * Sent as the vn query parameter of the API login address the API login listener builds.
	 */
	public static final String versionCode = "1002";
	public static final String imageFormat = "png";
	public static final boolean useTls = true;
	public static boolean textCheckEnabled = true;


	/**
	 * Registered with httpsPort in the scheme registries that UploaderUtils builds for its HTTP
	 * clients.
	 */
	public static final int httpPort = 80;
	public static final boolean useSecureConnection = true;


	/**
	 * Static atomic flags let worker threads and the Swing thread set and read shared state
	 * without locking.
	 */
	public static AtomicBoolean authInProgress = new AtomicBoolean(false);
	public static AtomicBoolean listenerRunning = new AtomicBoolean(false);

	/**
	 * UploaderUtils.initLogFile uses this as the parent of the data folder, but only while
	 * dataDirectory is still null, so it must be set before UploaderUtils first creates a logger.
	 */
	public static String userHomeOverride = null;
	public static File dataDirectory = null;

	public static boolean slowLogin = false;
	public static AtomicBoolean routeBackedOff = new AtomicBoolean(false);


	public static final int timeoutMillis = 300000; // 5 minute timeout
	/**
	 * Read from the uploader.baseUrl system property once, when the class loads, so the property
	 * must be set before then; every endpoint below is concatenated from it at that moment.
	 */
	public static final String baseUrl = System.getProperty("uploader.baseUrl", "https://www.uploads.example");

	public static final String siteUrl = baseUrl;
	/**
	 * Keeps everything after the first "://", so a port or path in baseUrl stays in the host
	 * string.
	 */
	public static final String siteHost = siteUrl.substring(siteUrl.indexOf("://") + 3);
	public static final int httpsPort = 443;
	protected static final String loginUrl = baseUrl + "/User/Login";
	protected static final String tokenLoginUrl = baseUrl + "/User/TokenLogin";
	protected static final String latestVersionUrl = baseUrl + "/LatestVersion";
	protected static final String logoutUrl = baseUrl + "/User/Logout";
	static final String pushDataUrl = baseUrl + "/UploadDicom/PushData";
	static final String signupUrl = baseUrl + "/Account/Signup?src=u";
	static final String resetPasswordUrl = baseUrl + "/User/ResetPassForm";
	static final String reportIssueUrl = baseUrl + "/UploadDicom/ReportIssue";
	static final String faqUrl = baseUrl + "/Product/FAQ#FAQ09";
	static final String apiLoginUrl = baseUrl + "/User/APILogin";






	/**
	 * One countDown releases every waiter and the count cannot be reset, so another round of
	 * waiting needs a new latch assigned to this non-final field.
	 */
	protected static CountDownLatch loginLatch = new CountDownLatch(1);

	/**
	 * Read by refresh to choose between hiding and showing the overlay.
	 */
	protected static AtomicBoolean authenticated = new AtomicBoolean();
	protected static AtomicBoolean signedIn = new AtomicBoolean();
	protected static AtomicBoolean logoutRequested = new AtomicBoolean();


	protected static int accountStatus;
	protected static String sendingId;
	protected static String refreshToken;








	protected static int requestCount;
	protected static long lastCheckTime;
	protected static String userName;

	protected static String profilePic;
	protected static String latestUploaderVersion;

	/**
	 * Replaced with a fresh uploader id on each API login click, before the browser opens, so
	 * every attempt carries a new token.
	 */
	protected static String doximityToken = null;








	JPasswordField passwordField;
	JTextField emailField;
	JPanel loginCardPanel;
	JLabel errorLabel;

	ColorPanel overlayPanel;

	static String organizationLogoUrl = null;
	static String organizationCode = null;
	static String organizationName = null;


	final LinkLabel hereLink = new LinkLabel("<html>here</html>",
	                                         UploaderUtils.regularFont14);
	final LinkLabel startOverLink = new LinkLabel(
			"<html>start over</html>",
			UploaderUtils.regularFont14);



	/**
	 * Created lazily by getInstance; the synchronized getter makes concurrent first calls share
	 * one panel.
	 */
	static LoginPanel instance = null;
	Logger logger = null;

	public static final synchronized LoginPanel getInstance() {
		if (instance == null) {
			instance = new LoginPanel();
		}
		return instance;
	}

	private LoginPanel() {
		// createLogger returns null when the log file could not be opened, which is why logMessage
		// checks for null.
		logger = UploaderUtils.createLogger(LoginPanel.class.getName(), Level.INFO);

		{
			setLayout(new MigLayout("insets 0","[]","[]"));
			setOpaque(false);

			// Black at alpha 95 of 255, a partly transparent colour for the layer behind the card.
			overlayPanel = new ColorPanel(new Color(0,0,0,95));
			overlayPanel.setLayout(new MigLayout("insets 0","[]","[]"));
			overlayPanel.setOpaque(false);

			overlayPanel.addMouseListener(new LoginOverlayMouseListener(this));
		}

		// Any exception while building the components is printed and swallowed, leaving the panel
		// with whatever was added before it.
		try {


			loginCardPanel = new RoundedPanel(34, 30, new Color(255, 255, 255, 0));
			loginCardPanel.setLayout(new MigLayout());
			loginCardPanel.setOpaque(false);

			loginCardPanel.addKeyListener(new LoginCardKeyListener(this));

			loginCardPanel.addMouseListener(new LoginCardMouseListener(this));


			// The card names "loginInputPanel" and "apiLoginPanel" are the keys the Back and API
			// login listeners pass to CardLayout.show, so renaming a card needs the same change
			// there.
			final JPanel cardPanel = new JPanel(new CardLayout());
			cardPanel.setAlignmentX(0.5f);
			cardPanel.setOpaque(false);

			RoundedPanel inputPanel = new RoundedPanel(34, 30, new Color(240, 240, 240));
			inputPanel.setLayout(new MigLayout("", "[][grow]", "[]"));


			// Uses the company name from Image32Uploader.customization when one is loaded, so a
			// company named X gives the title "X Login".
			JLabel loginLabel = new JLabel(Image32Uploader.customization != null ?
					               Image32Uploader.customization.getCompany_name() + " Login" :
					               "Login");

			loginLabel.setFont(UploaderUtils.boldTitleFont);
			loginLabel.setForeground(UploaderUtils.inkText);

			JLabel userLabel = new JLabel("Email");
			userLabel.setFont(UploaderUtils.boldLabelFont);
			userLabel.setForeground(UploaderUtils.labelColor);

			emailField = new JTextField(14);
			emailField.setFont(UploaderUtils.headerFont);
			emailField.setForeground(UploaderUtils.hintGray);

			emailField.addKeyListener(new UsernameKeyListener(this));

			passwordField = new JPasswordField(14);
			passwordField.setFont(UploaderUtils.headerFont);
			passwordField.setForeground(UploaderUtils.hintGray);


			passwordField.addKeyListener(new PasswordKeyListener(this));

			final JLabel passwordLabel = new JLabel("Password");
			passwordLabel.setFont(UploaderUtils.boldLabelFont);
			passwordLabel.setForeground(UploaderUtils.labelColor);

			ImageButton loginBtn = new ImageButton("Login", UploaderUtils.boldSubtitleFont, "blue", "medium", 100);

			errorLabel = new JLabel("<html></html>");
			errorLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
			errorLabel.setForeground(UploaderUtils.errorRed);


			JLabel forgotPwd = new JLabel("Forgot your password?");
			forgotPwd.setFont(UploaderUtils.captionFont );
			forgotPwd.setForeground(UploaderUtils.inkText);

			LinkLabel resetPwd = new LinkLabel("<html>Click here to reset</html>",
			                                   UploaderUtils.captionFont);
			resetPwd.setColors(UploaderUtils.brightLinkBlue, null);
			resetPwd.setAction(new ResetPasswordAction(this));

			LinkLabel wantAcctLabel = new LinkLabel("<html>Why do I need an account to upload images?</html>",
			                                        UploaderUtils.captionFont);

			wantAcctLabel.setColors(UploaderUtils.brightLinkBlue, null);
			wantAcctLabel.setAction(new FaqAction(this));

			loginBtn.setClickListener(new LoginButtonAction(this));

			ImageButton signupBtn = new ImageButton("No Account? Sign Up", UploaderUtils.boldSubtitleFont, "blue", "medium", -1);

			signupBtn.setClickListener(new SignupAction(this));


			LinkLabel closeLabel = new LinkLabel("<html><u>close</u></html>",
			                                     UploaderUtils.boldFont16);
			closeLabel.setColors(UploaderUtils.brightLinkBlue, null);
			closeLabel.setAction(new CloseLoginListener(this));


			inputPanel.add(closeLabel, "id closeX,w 40,cell 1 0,alignx right,wrap");

			inputPanel.add(loginLabel, "id loginTitle, cell 1 1, gaptop 10");
			inputPanel.add(userLabel, "id loginEmail, cell 0 2,gaptop 20,right");
			// The MigLayout width min:pref:max caps the field at 400 pixels while growx lets it
			// widen up to that.
			inputPanel.add(emailField, "id emailField,growx,w null:null:400,cell 1 2");

			inputPanel.add(passwordLabel, "id loginPW, cell 0 3,right,gapleft 40");
			inputPanel.add(passwordField, "id passwordField,growx,w null:null:400,cell 1 3");


			inputPanel.add(loginBtn, "id loginBtn, cell 1 4, gaptop 16");
			// The sign up button, and the account question link further down, appear unless a
			// loaded customization asks to hide sign up.
			if (Image32Uploader.customization == null || !Image32Uploader.customization.isHide_signup()) {
				// Shares cell 1 4 with the login button, so it sits beside it 10 pixels to the
				// right.
				inputPanel.add(signupBtn, "id signupBtn, cell 1 4, gaptop 16,gapleft 10");
			}

			inputPanel.add(errorLabel, "gaptop 6,cell 1 5 2 1, wrap");


			// The default is "off", so a missing preference leaves the API login hidden; only the
			// exact text "on" turns it on.
			String doximityPref = prefs.get("doximityEnabled", "off");
			if (doximityPref != null && doximityPref.equals("on")) {
				LoginPanel.doximityEnabled = true;
			}
			if (LoginPanel.doximityEnabled) {

				// Paths are built from getAppDirectory, so the images are expected in an images
				// folder next to the application's jar.
				IconButton doximityBtn = new IconButton(UploaderUtils.getAppDirectory()
				                                        + "/images/doximity-button-login.png",
				                                        UploaderUtils.getAppDirectory() + "/images/doximity-button-login_over.png",
				                                        UploaderUtils.getAppDirectory() + "/images/doximity-button-login.png");

				doximityBtn.setAction(new DoximityLoginListener(this, cardPanel));

				JLabel insLabel = new JLabel("Or connect with your professional network");
				insLabel.setFont(UploaderUtils.regularFont14);
				insLabel.setForeground(UploaderUtils.inkText);

				inputPanel.add(insLabel, "gaptop 6,cell 1 6 2 1, wrap");

				inputPanel.add(doximityBtn, "gaptop 0,cell 1 7 2 1, wrap");
			}

			inputPanel.add(forgotPwd, "gaptop 4, cell 1 8,aligny bottom");
			inputPanel.add(resetPwd, "gaptop 0,aligny bottom,cell 1 8,wrap");

			inputPanel.add(resetPwd, "gaptop 0,aligny bottom,cell 1 8,wrap");

			if (Image32Uploader.customization == null || !Image32Uploader.customization.isHide_signup()) {
				inputPanel.add(wantAcctLabel, "gaptop 0,aligny bottom,cell 1 9,wrap");
			}



			// Added as a card in every case but filled only when the API login is enabled, so
			// otherwise the card stays empty.
			RoundedPanel apiPanel = new RoundedPanel(34, 30, new Color(240, 240, 240));

			apiPanel.setLayout(new MigLayout("", "[][grow]", "[]"));
			JLabel doximityLoginLabel = new JLabel("Login with Doximity");
			doximityLoginLabel.setFont(UploaderUtils.boldTitleFont);
			doximityLoginLabel.setForeground(UploaderUtils.inkText);


			ImageButton backBtn = new ImageButton("Back", UploaderUtils.boldSmallFont, "grey", "back", -1);

			backBtn.setClickListener(new BackToLoginListener(this, cardPanel));


			LinkLabel closeXLabel = new LinkLabel("<html><u>close</u></html>",
			                                      UploaderUtils.boldFont16);
			closeXLabel.setColors(UploaderUtils.brightLinkBlue, null);
			closeXLabel.setAction(new CloseApiLoginListener(this));

			ImageButton conBtn = new ImageButton("Continue", UploaderUtils.boldSubtitleFont, "blue", "medium", -1);
			conBtn.setClickListener(new ContinueLoginListener(this));



			LinkLabel retryLabel = new LinkLabel("<html><u>Retry</u></html>",
			                                     UploaderUtils.boldFont16);
			retryLabel.setColors(UploaderUtils.brightLinkBlue, null);
			retryLabel.setAction(new DoximityLoginAction(this, cardPanel));
			JLabel doximityLabel = new JLabel("Click the Continue button after you complete authentication from Doximity.");
			doximityLabel.setFont(UploaderUtils.regularFont14);
			doximityLabel.setForeground(UploaderUtils.inkText);

			// Continue starts token authentication with an empty token, while Retry hands control
			// to the API login action with the same card panel.
			if (LoginPanel.doximityEnabled) {
				apiPanel.add(closeXLabel, "w 40,cell 1 0,alignx right,wrap");

				apiPanel.add(backBtn, "gaptop 0,gapbottom 0, cell 0 1,wrap");


				apiPanel.add(doximityLoginLabel, "gaptop 20,gapbottom 0, cell 1 3,wrap");
				apiPanel.add(doximityLabel, "gaptop 4,gapbottom 0, cell 1 4,wrap");
				apiPanel.add(conBtn, "gaptop 20,gapbottom 0, cell 1 5");
				apiPanel.add(retryLabel, "gaptop 20,gapbottom 0, cell 1 5,wrap");
			}




			// CardLayout shows the first card added, so the email and password form is what
			// appears first.
			cardPanel.add(inputPanel, "loginInputPanel");
			cardPanel.add(apiPanel, "apiLoginPanel");

			loginCardPanel.add(cardPanel, "id loginInputPanel, align center, w 800,aligny top,wrap");

			overlayPanel.add(new JLabel(""), "id pushfullwidth,w 100%,wrap");
			// The empty label spans the full width, so pushfullwidth.w/2-400 centres the 800 pixel
			// card; a 1200 pixel wide overlay gives x = 200.
			overlayPanel.add(loginCardPanel, "id loginPanel, w 800, h 400, x pushfullwidth.w/2-400, y 80");

			add(overlayPanel, "id containerPanel,w 100%, h 100%");

			// StartupTask is queued on the Swing event thread rather than run inside the
			// constructor.
			SwingUtilities.invokeLater(new StartupTask(this));
			validate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the overlay once a login has succeeded, and shows it while none has.
	 */
	public void refresh() {
		// Both branches call methods that block on Image32Uploader.initLatch, so refresh waits
		// until that latch has opened.
		if (authenticated.get()) {
			hidePanel();
		} else {
			showPanel();
		}
	}

	public void showPanel() {
		try {
			// Blocks until the latch reaches zero; an interrupt is printed and the method carries
			// on.
			Image32Uploader.initLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Layers change only when the main window and both panels exist; otherwise the overlay is
		// just shown.
		if (Image32Uploader.instance != null && Image32Uploader.instance.layeredPane != null &&
				Image32Uploader.instance.validationPanel != null &&

				Image32Uploader.instance.fileExplorerPanel != null
				) {
			// Puts the validation panel on layer 1000 and the file explorer on 0, so the
			// validation panel is drawn above it; hidePanel sets the same layers.
			Image32Uploader.instance.layeredPane.setLayer(Image32Uploader.instance.validationPanel, 1000);
			Image32Uploader.instance.layeredPane.setLayer(Image32Uploader.instance.fileExplorerPanel, 0);
		}
		this.setFocusable(true);
		this.setEnabled(true);
		this.setVisible(true);
	}

	/**
	 * Mirrors showPanel but also clears errorLabel, so an old error does not reappear the next
	 * time the overlay opens.
	 */
	public void hidePanel() {
		try {
			Image32Uploader.initLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (Image32Uploader.instance != null && Image32Uploader.instance.layeredPane != null &&
				Image32Uploader.instance.validationPanel != null

				&& Image32Uploader.instance.fileExplorerPanel != null
				) {
			Image32Uploader.instance.layeredPane.setLayer(Image32Uploader.instance.validationPanel, 1000);
			Image32Uploader.instance.layeredPane.setLayer(Image32Uploader.instance.fileExplorerPanel, 0);
		}
		errorLabel.setText("");
		this.setFocusable(false);
		this.setEnabled(false);
		this.setVisible(false);
	}

final void startLogout() {
	new LogoutThread(this).start();
}

	final void startUpdateCheck() {
		final LatestVersionThread latestVersionThread = new LatestVersionThread(this);
		latestVersionThread.start();
	}

	/**
	 * Each call starts a new TokenLoginThread with sendCtParam and token passed straight through,
	 * so repeated clicks start more threads.
	 */
	final void startAuthentication(final String token, final boolean sendCtParam) {
		final TokenLoginThread authenticator = new TokenLoginThread(this, sendCtParam, token);
		authenticator.start();
	}

	protected void startSyncWorker() {
		final LogoutThread worker = new LogoutThread(this);
		worker.start();
	}

	void logMessage(String msg) {
		if (logger != null) {
			logger.info(msg);
		}
	}

	/**
	 * These static helpers each create and start a new worker thread and return at once without
	 * waiting for it.
	 */
	public static void startDicomListener() {
		final ListenerStarter starter = new ListenerStarter();
		starter.start();
	}

	public static void stopDicomListener() {
		final ListenerStopper stopper = new ListenerStopper();
		stopper.start();
	}

	public static void startLogoLoader() {
		new OrganizationLogoLoader().start();
	}

	public static void setListenerPort(int port) {
		DicomUtil.setPort(port);
	}

	/**
	 * Goes through getInstance, so it builds the panel first if none exists yet.
	 */
	public static void startLoginWorker() {
		final LoginThread loginPasswordWorker = new LoginThread(getInstance());
		loginPasswordWorker.start();
	}

	/**
	 * Returns the 64-byte SHA-512 digest of the given bytes, or null when the digest cannot be
	 * made, so callers must handle null; the same input always gives the same bytes.
	 */
	final byte[] sha512(final byte[] password) {
		byte[] hash = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(password);
			hash = md.digest();
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "failed to generate SHA512Encode");
		}
		return hash;
	}

}
