/*
 * Builds the single hard-drive browse screen: a card layout holding a browse card and a study-list
 * content card. The Browse button runs ChooseFolderAction, which writes to the status label, the
 * library link and the loading area; showLoading and clearStatus also change these. The panel is
 * created once through getInstance. Other classes reach its fields directly, so the content view,
 * upload task and labels act as shared state for the hard-drive upload.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import unnamed.ImageButton;
import unnamed.LinkLabel;
import unnamed.LoadingIcon;

/**
 * The panel for browsing the hard drive for images.
 */

public class BrowsePanel extends JPanel {
    /**
     * Holds two cards, "browsePanel" for choosing files and "contentPanel" for the study list;
     * showCard switches between them by these names.
     */
    JPanel cardPanel;
	JLabel statusLabel;
	LinkLabel imageLibraryLink;
	JPanel browseContainer;
	LoadingIcon loadingIndicator;
	JPanel warningPanel;
	StudyListPanel contentView;
	/**
	 * Set by ChooseFolderAction to a new detection task for each chosen path; null until the first
	 * choice.
	 */
	DicomStructureDetection uploadTask;

	/**
	 * Created lazily by getInstance; the synchronized method keeps two callers from building two
	 * panels.
	 */
	static BrowsePanel instance = null;
	static Logger logger = null;

	public static final synchronized BrowsePanel getInstance() {
		if (instance == null) {
			instance = new BrowsePanel();
		}

		return instance;
	}

	private BrowsePanel() {
		setLayout(new MigLayout("insets 0"));
		setOpaque(false);
		setAlignmentX(0.5f);

		// The study list is made before the cards so it can be placed in the content card below.
		contentView = new StudyListPanel(this);
		
		cardPanel = new JPanel(new CardLayout());
		cardPanel.setOpaque(false);
		cardPanel.setAlignmentX(0.5f);

		try {
			JPanel browsePanel = new JPanel();
			browsePanel.setOpaque(false);
			browsePanel.setLayout(new MigLayout());
			browsePanel.setSize(this.getSize());
			browsePanel.setAlignmentX(0.5f);

			JLabel headerLabel = new JLabel(
					"<html>Browse your Hard Drive for images</html>");
			headerLabel.setFont(UploaderUtils.boldTitleFont);
			headerLabel.setForeground(Color.WHITE);
			headerLabel.setAlignmentX(0.5f);

			JLabel hintLabel = new JLabel(
					"<html><p style=\"text-align: center;\">When possible, select the DICOMDIR file. If that file is not <br>available, select the highest level folder that contains your images."
							+ "</p></html>");
			hintLabel.setFont(UploaderUtils.regularFont16);
			hintLabel.setForeground(Color.WHITE);
			hintLabel.setAlignmentX(0.5f);

			statusLabel = new JLabel("<html></html>");
			statusLabel.setAlignmentX(0.5f);
			statusLabel.setForeground(UploaderUtils.errorRed);

			// Hidden until a scan reports a missing imaging codec; clicking it runs
			// BrowseImageLibraryLinkAction.
			imageLibraryLink = new LinkLabel(
					"<html>http://www.mediportal.example/Help/ImageLibrary</html>",
					statusLabel.getFont());
			imageLibraryLink.setAction(new BrowseImageLibraryLinkAction(this));
			imageLibraryLink.setColors(UploaderUtils.errorRed, Color.WHITE);
			imageLibraryLink.setAlignmentX(0.5f);
			imageLibraryLink.setVisible(false);

			browseContainer = new JPanel();
			browseContainer.setOpaque(false);
			browseContainer.setAlignmentX(0.5f);

			this.loadingIndicator = new LoadingIcon();

			ImageButton browseButton = new ImageButton("Browse...", UploaderUtils.boldSubtitleFont, "blue", "large", 280);
			browseButton.setClickListener(new ChooseFolderAction(this));

			browseContainer.add(browseButton);

			warningPanel = new JPanel(new MigLayout("insets 10", "[grow]","[]"));
			warningPanel.setOpaque(false);

			// check if jai libraries are available
			try {
				// If either reader class cannot be loaded, the warning is added to warningPanel;
				// when both load, that panel stays empty.
				Class.forName("com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader");
				Class.forName("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader");
			} catch (ClassNotFoundException e) {
				// warning and link are added here
				ImageUploaderPanel.addImageLibraryWarning(warningPanel);
			}

			browsePanel.add(headerLabel,"id headerLabel,wrap,gaptop 40,alignx center");
			browsePanel.add(hintLabel, "id hintLabel,wrap,gaptop 18,alignx center");

			try {
				// A failure loading the picture is printed and the screen is built without it.
				Image heroImage = Toolkit.getDefaultToolkit().createImage(
						UploaderUtils.getAppDirectory() + "/images/hero_HD.png");
				ImageIcon heroIcon = new ImageIcon(heroImage);
				JLabel heroLabel = new JLabel();
				heroLabel.setIcon(heroIcon);
				heroIcon.setImageObserver(heroLabel);
				browsePanel.add(heroLabel,"id heroLabel, alignx center,gaptop 50,wrap");
			} catch (Exception e) {
				e.printStackTrace();
			}

			browsePanel.add(statusLabel,"id status,alignx center,gaptop 30,wrap");
			browsePanel.add(imageLibraryLink,"id imageLibraryMsg,alignx center,gaptop 4,wrap");
			browsePanel.add(browseContainer,"id container,alignx center,gaptop 10,w 100%, wrap");
			browsePanel.add(warningPanel,"id imageLibWarningPanel,alignx center,gaptop 20,wrap");

			cardPanel.add(browsePanel, "browsePanel");
			
		    JPanel root = new JPanel();
		    root.setBackground(UploaderUtils.lightBackground);
		    root.setLayout(new MigLayout("insets 0", "[grow]", "[]"));
		    root.add(contentView, "w 100%, h 100%");
		    
			cardPanel.add(root, "contentPanel");
			add(cardPanel, "id cards,align center, w 100%, h 100%");
		} catch (Exception e) {
			// An exception here is printed, and any card not yet added is left out of the panel.
			e.printStackTrace();
		}
	}

	/**
	 * Every card switch first clears the status text, hides the library link and removes the
	 * loading indicator.
	 */
	public void showCard(String name) {
		clearStatus();
		CardLayout cl = (CardLayout) cardPanel.getLayout();
		cl.show(cardPanel, name);
	}

	/**
	 * Adds the indicator under the Browse button; clearStatus removes it again.
	 */
	public void showLoading() {
		statusLabel.setText("<html>Loading...</html>");
		browseContainer.add(loadingIndicator);
	}

	public void clearStatus() {
		statusLabel.setText("");
		imageLibraryLink.setVisible(false);
		browseContainer.remove(loadingIndicator);
	}

    /**
     * Creates the logger on first use; if creation yields null, the message is dropped and
     * creation is tried again on the next call.
     */
    static void logInfo(String msg) {
        if (logger == null) {
            logger = UploaderUtils.createLogger(BrowsePanel.class.getName(), Level.INFO);
        }
        if (logger != null) {
            logger.info(msg);
        }
    }
}
