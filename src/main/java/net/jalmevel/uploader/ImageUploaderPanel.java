/*
 * Builds a JLayeredPane that stacks a background image, the organisation logo and name, the tab
 * bar, a card panel of source screens and a powered-by footer. Each screen is a singleton
 * registered in cardPanel under a card name. Tab handlers and the logo and name listeners call
 * showCard with those names, and scheduleResize queues a ResizeTask that fits the layered pane and
 * tab bar to the window. The constructor leaves tabPanel empty, so refreshTabs must run before any
 * tab appears; it rebuilds the bar from the login flags in LoginPanel on every call. The panel
 * itself is a lazily created singleton.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import unnamed.GroupedToggleLabel;
import unnamed.ImageButton;
import unnamed.LinkLabel;
import unnamed.RoundedPanel;
import unnamed.ScaledImageLabel;

/**
 * 
 * This is the main panel of the application.
 * 
 */
public class ImageUploaderPanel extends JPanel {

	protected static final String imageExtension = ".image32";

	/**
	 * One card per source screen; showCard casts its layout to CardLayout, and the valid names are
	 * the strings passed to cardPanel.add in the constructor.
	 */
	JPanel cardPanel;
	
	JLabel userNameLabel;

	SourcePanel homePanel = null;
	CdLookupPanel cdPanel = null;
	BrowsePanel diskPanel = null;
	DicomPushPanel listenerPanel = null;
	HistoryPanel uploadHistoryPanel = null;
	AboutPanel aboutPanel = null;
	HelpPanel helpPanel = null;

	JLayeredPane layeredPane = null;
	JLabel versionLabel = null;
	JLabel versionLabelFooter = null;
	JPanel infoPanel = null;

	ScaledImageLabel tabBackgroundLabel = null;
	JPanel tabPanel = null;

	public JLabel orgHeroLabel = null;
	public JLabel orgNameLabel = null;

	LinkLabel loginButton = null;
	LinkLabel logoutButton = null;

	JLabel logoLabel;

	// singleton pattern
	static ImageUploaderPanel instance = null;

	/**
	 * Synchronized lazy creation; the constructor calls getInstance on each screen, so those
	 * singletons are built here if they do not exist yet.
	 */
	public static final synchronized ImageUploaderPanel getInstance() {
		if (instance == null) {
			instance = new ImageUploaderPanel();
		}
		return instance;
	}

	/**
	 * All six tabs share the group fileExplorer, which the logo and name listeners clear with
	 * GroupedToggleLabel.deselectGroup.
	 */
	protected GroupedToggleLabel cdTab = null;
	protected GroupedToggleLabel hardDriveTab;
	protected GroupedToggleLabel uploadHistoryTab;
	protected GroupedToggleLabel aboutTab;
	protected GroupedToggleLabel helpTab;
	protected GroupedToggleLabel listenerQueueTab;
	
	protected boolean hasCustomLogo = false;

	// constructor - setup controls
	private ImageUploaderPanel() {

		// set layout
		setLayout(new MigLayout("insets 0"));
		setBackground(UploaderUtils.lightBackground);
		setAlignmentX(0.5f);

		cardPanel = new JPanel(new CardLayout());
		cardPanel.setAlignmentX(0.5f);
		cardPanel.setOpaque(false);

		// setup the file explorer panels and add them to card layout.

		homePanel = SourcePanel.getInstance();
		homePanel.setSize(getSize());
		homePanel.setAlignmentX(0.5f);
		// CardLayout initially shows the first card added, so fileExplorerHome is the screen
		// visible before any tab is chosen.
		cardPanel.add(homePanel, "fileExplorerHome");

		cdPanel = CdLookupPanel.getInstance();
		cdPanel.setSize(getSize());
		cdPanel.setAlignmentX(0.5f);
		cardPanel.add(cdPanel, "fileExplorerCD");

		diskPanel = BrowsePanel.getInstance();
		diskPanel.setSize(getSize());
		diskPanel.setAlignmentX(0.5f);
		cardPanel.add(diskPanel, "fileExplorerDisk");

		listenerPanel = DicomPushPanel.getInstance();
		listenerPanel.setSize(getSize());
		listenerPanel.setAlignmentX(0.5f);
		cardPanel.add(listenerPanel, "fileExplorerListener");

		uploadHistoryPanel = HistoryPanel.getInstance();
		uploadHistoryPanel.setSize(getSize());
		uploadHistoryPanel.setAlignmentX(0.5f);
		cardPanel.add(uploadHistoryPanel, "uploadHistory");

		aboutPanel = AboutPanel.getInstance();
		aboutPanel.setSize(getSize());
		aboutPanel.setAlignmentX(0.5f);
		cardPanel.add(aboutPanel, "about");
		
		helpPanel = HelpPanel.getInstance();
		helpPanel.setSize(getSize());
		helpPanel.setAlignmentX(0.5f);
		cardPanel.add(helpPanel, "help");

		// create the top tabs
		BufferedImage img = null;

		try {

			if (Image32Uploader.customization != null
					&& Image32Uploader.customization.getLogo_small() != null) {
				// if a custom small logo is configured and its file exists, use it
				// and settle for the default otherwise
				File f = new File(UploaderUtils.getAppDirectory() + "/images/"
						+ Image32Uploader.customization.getLogo_small());
				if (f.exists()) {
					img = ImageIO.read(f);
					// hasCustomLogo tells refreshTabs to show the logo without the version label
					// beside it, once it has been read.
					hasCustomLogo = img != null;
				}
			}

			// Falls back to the default logo when no custom logo is configured, when its file is
			// missing, or when ImageIO.read returns null because it cannot decode the file.
			if (img == null) {
				img = ImageIO
						.read(new File(UploaderUtils.getAppDirectory()
								+ "/images/image32_Uploader_beta_logo40.png"));
			}

			// add the logo, order is important as we set the postion using MIG
			// layout constraints.
			logoLabel = new JLabel(new ImageIcon(img));
			// Releasing the mouse over the logo returns to the home card through
			// LogoMouseListener.
			logoLabel.addMouseListener(new LogoMouseListener(this));

			userNameLabel = new JLabel();
			userNameLabel.setForeground(UploaderUtils.whiteColor);
			userNameLabel.setFont(UploaderUtils.captionFont);

			// Both links are built once here; refreshTabs adds only one of them, depending on
			// LoginPanel.authenticated.
			logoutButton = new LinkLabel("<html>Logout</html>",
					UploaderUtils.captionFont);
			logoutButton.setColors(UploaderUtils.whiteColor,
					UploaderUtils.lavenderColor);
			logoutButton.setAction(new LogoutAction(this));

			loginButton = new LinkLabel("<html>Login</html>",
					UploaderUtils.captionFont);
			loginButton.setColors(UploaderUtils.whiteColor,
					UploaderUtils.lavenderColor);
			loginButton.setAction(new LoginAction(this));

			// add the home panel tabs - order is important.
			cdTab = new GroupedToggleLabel(" CD ", UploaderUtils.regularFont14,
					false, "fileExplorer", false);
			cdTab.setSelectionHandler(new CdTabAction(this));

			hardDriveTab = new GroupedToggleLabel("Hard Drive",
					UploaderUtils.regularFont14, false, "fileExplorer", false);
			hardDriveTab.setSelectionHandler(new HardDriveTabAction(this));

			listenerQueueTab = new GroupedToggleLabel("DICOM Push",
					UploaderUtils.regularFont14, false, "fileExplorer", false);
			listenerQueueTab.setSelectionHandler(new DicomPushTabAction(this));

			// The last constructor argument is true only for history, about and help, which also
			// get their own colors and bold-only styling, unlike the three source tabs.
			uploadHistoryTab = new GroupedToggleLabel("Upload History",
					UploaderUtils.captionFont, false, "fileExplorer", true);
			uploadHistoryTab.setColors(null, null, null,
					UploaderUtils.lavenderColor, UploaderUtils.whiteColor,
					Color.LIGHT_GRAY);
			uploadHistoryTab.setBoldOnly(true);
			uploadHistoryTab
					.setSelectionHandler(new UploadHistoryTabAction(this));

			aboutTab = new GroupedToggleLabel("About",
					UploaderUtils.captionFont, false, "fileExplorer", true);
			aboutTab.setColors(null, null, null, UploaderUtils.lavenderColor,
					UploaderUtils.whiteColor, Color.LIGHT_GRAY);
			aboutTab.setBoldOnly(true);
			aboutTab.setSelectionHandler(new AboutTabAction(this));
			
			helpTab = new GroupedToggleLabel("Help",
					UploaderUtils.captionFont, false, "fileExplorer", true);
			helpTab.setColors(null, null, null, UploaderUtils.lavenderColor,
					UploaderUtils.whiteColor, Color.LIGHT_GRAY);
			helpTab.setBoldOnly(true);
			helpTab.setSelectionHandler(new HelpTabAction(this));

			layeredPane = new JLayeredPane(); // General panel which will layer
												// all the
			// contents.

			layeredPane.setLayout(new MigLayout("insets 0", "[]",
					"[][grow][]"));
			layeredPane.setAlignmentX(0.5f);
			layeredPane.setOpaque(false);

			// version labels for the tab bar and the footer
			versionLabel = new JLabel("<html>v1.0.2b</html>");
			versionLabel.setFont(UploaderUtils.captionFont);
			versionLabel.setForeground(UploaderUtils.mediumGray);

			versionLabelFooter = new JLabel("<html>v1.0.2b</html>");
			versionLabelFooter.setFont(UploaderUtils.captionFont);
			versionLabelFooter.setForeground(Color.WHITE);

			// Ten columns with the fifth set to grow. Apart from the version label, which is
			// placed by an x position, refreshTabs adds ten components in each login state, with a
			// blank label fifth. That blank label takes the grow column and pushes the remaining
			// components to the right edge.
			tabPanel = new JPanel(
					new MigLayout("insets 0", "[][][][][grow][][][][][]", "[]"));

			tabPanel.setOpaque(false);
			layeredPane.setLayer(tabPanel, 2);
			layeredPane.add(tabPanel, "id tabpanel, pos 0 0,w 100%, h 48");

			try {

				tabBackgroundLabel = new ScaledImageLabel(
						UploaderUtils.getAppDirectory()
								+ "/images/backgroud_gradient_48_full.png",
						Image32Uploader.instance.getContentPane(), null, -1,
						-1, 48);

				// Added without setLayer, so the tab background sits in the default layer 0,
				// beneath the tab panel in layer 2.
				layeredPane.add(tabBackgroundLabel,
						"id tabPanelBackgroundLabel, pos 0 0, w 100%, h 48");

			} catch (Exception fae) {
				// something with the file or image.
				fae.printStackTrace();
			}


			// img is reused for the powered-by image; logoLabel already holds its own ImageIcon
			// built from the earlier image.
			img = ImageIO.read(new File(UploaderUtils.getAppDirectory()
					+ "/images/image32_logo_powered_by.png"));

			JLabel pbLabel = new JLabel(new ImageIcon(img));

			infoPanel = new JPanel(new MigLayout("insets 0", "[][][grow]",
					"[]"));

			infoPanel.setOpaque(true);
			infoPanel.setBackground(Color.black);

			infoPanel.add(pbLabel, "id orgPoweredByLabel");
			infoPanel.add(versionLabelFooter, "id versionLabelFooter");
			layeredPane.setLayer(infoPanel, 3);
			// The y position is the bottom edge of the component with id cards, minus the
			// powered-by image height, minus 20. For example, if cards ends at 600 and the image
			// is 30 high, the footer sits at y 550, 20 px from the left.
			layeredPane.add(infoPanel,
					"id infoPanel, pos 20 cards.y2-orgPoweredByLabel.h-20");

			layeredPane.setLayer(cardPanel, 2);
			// The card area starts at y 40, overlapping the bottom 8 px of the 48 px tab bar, and
			// takes 80% of the pane's height.
			layeredPane.add(cardPanel, "id cards, pos 0 40, w 100%, h 80%");

			// show the customer's friendly logo

			orgHeroLabel = new JLabel();
			orgNameLabel = new JLabel("");
			orgNameLabel.setFont(UploaderUtils.boldSubtitleFont);
			orgNameLabel.setForeground(Color.WHITE);
			orgNameLabel.addMouseListener(new OrgNameMouseListener(this));

			// the organisation logo is only looked up when no custom small
			// logo is configured.
			if (Image32Uploader.customization != null
					&& Image32Uploader.customization.getLogo_small() != null) {

				logoLabel.setVisible(true);

			} else {

				try {

					String orgCode = LoginPanel.prefs.get(
							"organizationCode", null);

					// A stored organisationCode equal to the literal text null is treated the same
					// as no code.
					if (!(orgCode == null) && !orgCode.equals("null")) {
						File pngImg = new File(
								LoginPanel.dataDirectory.getAbsolutePath()
										+ File.separatorChar + orgCode + ".png");
						if (pngImg.exists()) {

							BufferedImage logoImage = ImageIO.read(pngImg);
							// Width is scaled by the same factor as height and multiplied before
							// dividing to keep integer precision; for example, a 400 by 200 logo
							// becomes 400*100/200 = 200 px wide.
							int targetHeight = 100;
							int targetWidth = logoImage.getWidth() * targetHeight
									/ logoImage.getHeight();
							// resize image to 100 pixels high, keeping the aspect ratio.
							BufferedImage scaledLogoImg = UploaderUtils
									.resizeImage(
											logoImage,
											targetWidth,
											targetHeight, Color.WHITE);


							ImageIcon logoIcon = new ImageIcon(scaledLogoImg);
							orgHeroLabel.setIcon(logoIcon);
							logoIcon.setImageObserver(orgHeroLabel);

							// When the organisation logo is shown, the small tab-bar logo is
							// hidden.
							logoLabel.setVisible(false);

							String orgName = LoginPanel.prefs.get(
									"organizationName", null);
							if (!(orgName == null) && orgNameLabel != null) {
								orgNameLabel.setText(orgName);
							}

						} else {
							logoLabel.setVisible(true);
						}

					} else {

						// no organisation code stored
						logoLabel.setVisible(true);

					}

				} catch (Exception ex) {

					// something with the file or image.
					ex.printStackTrace();

				}

			}

			layeredPane.setLayer(orgHeroLabel, 1);
			layeredPane.setLayer(orgNameLabel, 1);
			layeredPane.add(orgHeroLabel, "id orgHeroLabel, pos 20 50");
			layeredPane
					.add(orgNameLabel, "id orgNameLabel, pos 20 6,wrap");

			try {

				ScaledImageLabel backgroundLabel = new ScaledImageLabel(
						UploaderUtils.getAppDirectory()
								+ "/images/background_carbon_large_top.png",
						Image32Uploader.instance.getContentPane(),
						Image32Uploader.instance.getContentPane(), 0, -1, -1);

				layeredPane.setLayer(backgroundLabel, 0);
				layeredPane.add(backgroundLabel,
						"id backgroundLabel, y 0, x 0,w 100%,h 100%");
				// Gives the pane the window's size at build time; ResizeTask repeats this later
				// when the window changes.
				layeredPane.setSize(Image32Uploader.instance.getWidth(),
						Image32Uploader.instance.getHeight());

			} catch (Exception e) {
				// something with the file or image.
				e.printStackTrace();
			}

			add(layeredPane, "id backgroundPanel");

		} catch (Exception e) {

			// something with the file or image.
			e.printStackTrace();

		}

	}

	/**
	 * Opens or closes the logout link on the toolbar depending on whether a
	 * user is logged in.
	 */
	public void refreshTabs() {
		// remove all components
		tabPanel.removeAll();

		// tabPanel is emptied on every call, so repeated calls after login changes rebuild the bar
		// without duplicate components.
		if (LoginPanel.authenticated.get()) {
			
			// authInProgress decides both whether the home DICOM button is shown and whether the DICOM
			// Push tab is added.
			if (LoginPanel.authInProgress.get()) {
			
				SourcePanel.getInstance().dicomButton.showIdleIcon();
			} else {
				SourcePanel.getInstance().dicomButton.showBlankIcon();
			}
			
			// the user is now authenticated, so show the logout panel
			if (!hasCustomLogo) {
				tabPanel.add(logoLabel,
						"id logoLabel, aligny top, gapleft 30, gapright 0");
				// The x value is the logo's width plus 8; for example, a logo 120 px wide puts the
				// version text at x 128.
				tabPanel.add(versionLabel,
						"id versionLabel, aligny center, x logoLabel.w+8, gapleft 0, gapright 30");
			} else {
				tabPanel.add(logoLabel,
						"id logoLabel, aligny top, gapleft 30, gapright 30");
			}

			tabPanel.add(cdTab, "id tabCD, aligny top");
			tabPanel.add(hardDriveTab, "id hardDrive, aligny top");
			
			// Without authInProgress, a blank label takes the DICOM Push cell so the components
			// after it keep their columns.
			if (LoginPanel.authInProgress.get()) { 
				tabPanel.add(listenerQueueTab, "id listenerQueue, aligny top");
			} else {
				tabPanel.add(new JLabel("<html> </html>"), "aligny top");
			}
			tabPanel.add(new JLabel("<html> </html>"),
					"id emptyLabel,aligny top");
			tabPanel.add(uploadHistoryTab,
					"id uploadHistoryTab, gapright 10,aligny center");
			tabPanel.add(aboutTab,
					"id aboutTab, gapright 10,aligny center");
			tabPanel.add(helpTab,
					"id helpTab, gapright 10,aligny center");

			tabPanel.add(userNameLabel,
					"id firstName,gapleft 20,gapright 10,alignx right,aligny center");
			tabPanel.add(logoutButton,
					"id logout,gapright 24,aligny center");

		} else {
			
			// When logged out, upload history, the user name and logout are left out; blank labels
			// fill their cells so about, help and login stay right-aligned.
			SourcePanel.getInstance().dicomButton.showBlankIcon();
			
			if (!hasCustomLogo) {
				tabPanel.add(logoLabel,
						"id logoLabel, aligny top, gapleft 30, gapright 0");
				tabPanel.add(versionLabel,
						"id versionLabel, aligny center, x logoLabel.w+8, gapleft 0, gapright 30");
			} else {
				tabPanel.add(logoLabel,
						"id logoLabel, aligny top, gapleft 30, gapright 30");
			}

			tabPanel.add(cdTab, "id tabCD, aligny top");
			tabPanel.add(hardDriveTab, "id hardDrive, aligny top");
			tabPanel.add(new JLabel("<html> </html>"), "aligny top");
			tabPanel.add(new JLabel("<html> </html>"),
					"id emptyLabel,aligny top");
			tabPanel.add(new JLabel("<html> </html>"), "aligny top");
			tabPanel.add(new JLabel("<html> </html>"), "aligny top");
			tabPanel.add(aboutTab,
					"id aboutTab, gapright 10,aligny center");
			tabPanel.add(helpTab,
					"id helpTab, gapright 10,aligny center");

			tabPanel.add(loginButton,
					"id login,gapright 24,aligny center");

		}

		// Adding and removing children does not relayout or repaint on its own, so validate lays
		// out the new bar and repaint clears what was drawn before.
		tabPanel.validate();
		tabPanel.repaint();
	}
	
	/**
	 * Switches the card without fitting the layout; callers that need the window fitted also call
	 * scheduleResize.
	 */
	public void showCard(String cardName) {
		
		((CardLayout) cardPanel.getLayout()).show(cardPanel, cardName);
		
	}

	/**
	 * Static so CdLookupPanel can fill its own holder; removeAll first means repeated calls leave
	 * a single warning.
	 */
	public static void addImageLibraryWarning(JPanel container) {

		container.removeAll();
		
		RoundedPanel warningPanel = new RoundedPanel(34, 30,
				new Color(250, 250, 250));
		warningPanel.setLayout(new MigLayout("insets 20", "[grow]",
				"[]"));

		JLabel missingModuleLabel = new JLabel(
				"<html>You will need to install additional modules to handle some file types.</html>");

		ImageButton installLibraryButton = new ImageButton("Install Now",
				UploaderUtils.plainSmallFont, "blue",
				"small", -1);
		// Clicking Install Now runs ImageLibraryHelpAction, which opens the help page in a
		// browser.
		installLibraryButton.setClickListener(new ImageLibraryHelpAction());

		warningPanel.add(missingModuleLabel, "id searchingMsg,w 300, h 100,wrap");
		warningPanel.add(installLibraryButton, "id installLibBtn, gaptop 20");

		container.add(warningPanel, "id imageLibWarningPanelContainer");
	}
	
	/**
	 * Posts a ResizeTask with invokeLater instead of resizing now, so it runs on the event thread
	 * after the current event, such as a card switch, has finished.
	 */
	public void scheduleResize() {
		SwingUtilities.invokeLater(new ResizeTask(this));

	}
}
