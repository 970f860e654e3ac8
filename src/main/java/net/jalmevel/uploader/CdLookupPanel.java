/*
 * Builds the CD source screen: a card panel holding a waiting card and a content card, then starts
 * a DriveScanner fed with a StudyListPanel. The waiting card shows a title, a prompt, a CD
 * picture, a status line, a hidden help link and an image-library warning area. The content card
 * wraps that same StudyListPanel. The panel is a lazily created singleton, so the constructor and
 * the scanner start run once per instance. Other code switches between the lookingForCDPanel and
 * contentPanel cards with showCard. It toggles the waiting state with showLoading and hideLoading,
 * which both write the shared statusLabel and add or remove the same LoadingIcon.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;
import unnamed.LinkLabel;
import unnamed.LoadingIcon;

/**
 * 
 * Uploader will start looking for CD discs immediately.
 * 
 */
public class CdLookupPanel extends JPanel {

	/**
	 * Holds the lookingForCDPanel and contentPanel cards; showCard casts its layout, so it must
	 * keep a CardLayout.
	 */
	JPanel cardPanel;
	JPanel lookingForCdPanel;
	JPanel imageLibWarningPanel;

	/**
	 * Help link placed under the status line; it is hidden at build time and hidden again by every
	 * hideLoading call.
	 */
	LinkLabel imageLibraryLink;
	
	// the thread that looks for drives
	DriveScanner lookupThread = null;

	/**
	 * Study list shown in the contentPanel card; the same instance is handed to the DriveScanner
	 * in startLookup.
	 */
	StudyListPanel contentView;
	
	AtomicBoolean lookupRunning = new AtomicBoolean(false);
	
	JLabel statusLabel;
	
	LoadingIcon loadingIndicator;
	
	// singleton pattern
	static CdLookupPanel instance = null;

	/**
	 * Synchronized lazy creation, so concurrent first callers get one panel and the constructor,
	 * with its drive lookup, runs only once.
	 */
	public static final synchronized CdLookupPanel getInstance() {
		if (instance == null) {
			instance = new CdLookupPanel();
		}
		return instance;
	}
	
	// constructor - setup controls and start the drive lookup.
	private CdLookupPanel() {
		
		contentView = new StudyListPanel(this);
		
		cardPanel = new JPanel(new CardLayout());
		cardPanel.setAlignmentX(0.5f);
		cardPanel.setOpaque(false);

		setLayout(new MigLayout("insets 0"));
		setOpaque(false);
		setAlignmentX(0.5f);

		try {

			lookingForCdPanel = new JPanel();
			lookingForCdPanel.setOpaque(false);
			lookingForCdPanel.setLayout(new MigLayout());
			lookingForCdPanel.setSize(getSize());
			lookingForCdPanel.setAlignmentX(0.5f);

			JLabel lookingForCDTitle = new JLabel("We're looking for a CD.");
			lookingForCDTitle.setFont(UploaderUtils.boldTitleFont);
			lookingForCDTitle.setForeground(Color.WHITE);
			lookingForCDTitle.setAlignmentX(0.5f);

			final JPanel contentPane = new JPanel();
			contentPane.setAlignmentX(0.5f);
			contentPane.setOpaque(false);

			final JTextPane textPane = new JTextPane();
			textPane.setOpaque(false);
			textPane.setEditable(false);

			StyledDocument doc = (StyledDocument) textPane.getDocument();
			Style style = doc.addStyle("paragraph", null);
			StyleConstants.setFontFamily(style, "Helvetica");
			StyleConstants.setFontSize(style, 24);
			StyleConstants.setForeground(style, Color.WHITE);
			StyleConstants.setBold(style, false);
			StyleConstants.setLineSpacing(style, .3f);
			doc.insertString(doc.getLength(), "If you haven't already, please insert a CD. \n\n", style);

			// Line spacing is a paragraph attribute and insertString applies the style only as
			// character attributes, so the style is applied again over the whole text as paragraph
			// attributes.
			doc.setParagraphAttributes(0, doc.getLength(), style, true);

			contentPane.add(textPane);

			// Starts as an empty HTML label; showLoading and hideLoading rewrite its text, and the
			// help link below reuses its font so both match.
			statusLabel = new JLabel("<html></html>");
			statusLabel.setOpaque(false); 
			statusLabel.setAlignmentX(0.5f); 
			statusLabel.setForeground(UploaderUtils.errorRed);
			
			imageLibraryLink = new LinkLabel("<html>"
					+ "http://www.vendor.example/Help/ImageLibrary" + "</html>", 
					statusLabel.getFont());
			// Clicking the link runs ImageLibraryLinkAction, which opens the image library help
			// page in a browser.
			imageLibraryLink.setAction(new ImageLibraryLinkAction(this));
			imageLibraryLink.setColors(UploaderUtils.errorRed, Color.WHITE);
			imageLibraryLink.setAlignmentX(0.5f);
			imageLibraryLink.setVisible(false);
			
			loadingIndicator = new LoadingIcon();
			
			// Components are added top to bottom and each wrap constraint starts a new row, so the
			// add order sets the vertical order of the waiting card.
			lookingForCdPanel.add(lookingForCDTitle,
					"id headerLabel,wrap,gaptop 40,alignx center");
			lookingForCdPanel
					.add(contentPane,
							"id container,alignx center,gaptop 18,w 100%, h 150,wrap");

			try {

				// Toolkit.createImage loads the picture asynchronously, so a missing file shows up
				// as an image that never loads rather than as an exception here.
				Image img = Toolkit.getDefaultToolkit().createImage(
						UploaderUtils.getAppDirectory()
								+ "/images/hero_CD.png");

				ImageIcon mainIcon = new ImageIcon(img);
				JLabel mainLabel = new JLabel();
				mainLabel.setIcon(mainIcon);
				// Registering the label as the image observer lets it repaint as the
				// asynchronously loaded pixels arrive.
				mainIcon.setImageObserver(mainLabel);

				lookingForCdPanel.add(mainLabel, "id heroLabel, alignx center,gaptop 0,wrap");

			} catch (Exception e) {
				e.printStackTrace();
			}
		
			lookingForCdPanel.add(statusLabel, "id status,alignx center,gaptop 10, w 80%, wrap");
			lookingForCdPanel.add(imageLibraryLink, "id imageLibraryMsg,alignx center,gaptop 4,wrap");
			
			// Holder that stays empty unless the ImageIO check below fails.
			imageLibWarningPanel = new JPanel(new MigLayout("insets 10",
					"[grow]", "[]"));

			imageLibWarningPanel.setOpaque(false);

			try {
				
				// Probes for javax.imageio.ImageIO by name; if the class cannot be loaded, the
				// holder's contents are replaced by the warning with its install button.
				Class.forName("javax.imageio.ImageIO");
				
			} catch (ClassNotFoundException cnfEx) {
				
				// image library not installed, so give user a warning and install link
				ImageUploaderPanel.addImageLibraryWarning(imageLibWarningPanel);
				
			}
			
			lookingForCdPanel.add(imageLibWarningPanel,"id imageLibWarningPanel,alignx center,gaptop 20,wrap");

			// The card names lookingForCDPanel and contentPanel are the keys that callers must
			// pass to showCard.
			cardPanel.add(lookingForCdPanel, "lookingForCDPanel");
			
			JPanel browseCdPanel = new JPanel();
			browseCdPanel.setBackground(UploaderUtils.lightBackground);

			browseCdPanel.setLayout(new MigLayout("insets 0","[grow]","[]"));

			browseCdPanel.add(contentView, "w 100%");
			
			cardPanel.add(browseCdPanel, "contentPanel");

			add(cardPanel, "id cards,align center, w 100%, h 100%");
			
			// create and start the watcher thread
			startLookup(contentView);

		} catch (Exception e) {
			
			// Any failure while building is only printed; the panel is left partly built and, if
			// the failure came before startLookup, no scanner is running.
			e.printStackTrace();
			
		}
		
	}

	/**
	 * Hides the loading indicator and shows the given card.
	 * 
	 * @param cardName
	 */
	public void showCard(String cardName) {
		// Clears the loading state first, so a card switch leaves neither the status text nor the
		// spinner behind.
		hideLoading();
		((CardLayout) cardPanel.getLayout()).show(cardPanel, cardName);
	}

	public void showLoading() {
		// show loading	
		statusLabel.setText("<html>Loading...</html>");
		// Container.add first detaches a component that already has a parent, so repeated calls
		// keep a single copy of the shared LoadingIcon.
		lookingForCdPanel.add(loadingIndicator);
	}
	
	public void hideLoading() {
		statusLabel.setText("");
		imageLibraryLink.setVisible(false);
		// Removing a component that is not a child has no effect, so hideLoading also works
		// without a prior showLoading.
		lookingForCdPanel.remove(loadingIndicator);
	}
	
	/**
	 * Obtains the DriveScanner for the given study list from DriveScanner.getInstance, keeps it in
	 * lookupThread and starts it.
	 */
	private void startLookup(StudyListPanel uploadPanel) {
		
		lookupThread = DriveScanner.getInstance(uploadPanel);
		lookupThread.start();
		
	}

}
