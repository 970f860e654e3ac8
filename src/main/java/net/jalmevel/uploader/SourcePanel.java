/*
 * Builds the single source selection screen with three image buttons, for CD, hard drive and DICOM
 * listener sources. Each button runs an action that selects the matching tab on the main uploader
 * panel and shows its file explorer card. The panel is created once through getInstance and holds
 * one card in a card layout.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;
import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import unnamed.IconButton;

/**
 * The panel for the source selection screen.
 */

public class SourcePanel extends JPanel {
	/**
	 * Holds only the "browsePanel" card built below; showCard takes that name.
	 */
	JPanel cards;
	/**
	 * Each button stays null if its images fail to load.
	 */
	IconButton cdButton = null;
	IconButton hdButton = null;
	IconButton dicomButton = null;

	static SourcePanel instance = null;
	static Logger logger = null;

	/**
	 * Synchronized so that concurrent first calls build only one panel.
	 */
	public static final synchronized SourcePanel getInstance() {
		if (instance == null) {
			instance = new SourcePanel();
		}

		return instance;
	}

	private SourcePanel() {
		setLayout(new MigLayout("insets 0"));
		setOpaque(false);
		setAlignmentX(0.5f);

		cards = new JPanel(new CardLayout());
		cards.setOpaque(false);
		cards.setAlignmentX(0.5f);

		try {
			JPanel sourcePanel = new JPanel();
			sourcePanel.setOpaque(false);
			sourcePanel.setLayout(new MigLayout());
			sourcePanel.setSize(this.getSize());
			sourcePanel.setAlignmentX(0.5f);

			JLabel headerLabel = new JLabel("<html>Upload images from:</html>");
			headerLabel.setFont(UploaderUtils.boldTitleFont);
			headerLabel.setForeground(Color.WHITE);
			headerLabel.setAlignmentX(0.5f);

			sourcePanel.add(headerLabel,
					"id headerLabel,wrap,gaptop 40,alignx center");

			// Each button is built in its own try, so a failed image set for one source leaves the
			// other buttons on screen.
			try {
				cdButton = new IconButton(
						UploaderUtils.getAppDirectory()+"/images/source_button_CD.png",
						UploaderUtils.getAppDirectory()+"/images/source_button_CD_hover.png",
						UploaderUtils.getAppDirectory()+"/images/source_button_CD_click.png");
				cdButton.setAction(new CdSourceAction(this));

				sourcePanel.add(cdButton,
						"id sourceCDBtn, alignx center,gaptop 18,wrap");

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				hdButton = new IconButton(
						UploaderUtils.getAppDirectory()+"/images/source_button_HD.png",
						UploaderUtils.getAppDirectory()+"/images/source_button_HD_hover.png",
						UploaderUtils.getAppDirectory()+"/images/source_button_HD_click.png");
				hdButton.setAction(new HdSourceAction(this));

				sourcePanel.add(hdButton,
						"id sourceHDBtn, alignx center,gaptop 0,wrap");

			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				dicomButton = new IconButton(
						UploaderUtils.getAppDirectory()+"/images/source_button_DICOM.png",
						UploaderUtils.getAppDirectory()+"/images/source_button_DICOM_hover.png",
						UploaderUtils.getAppDirectory()+"/images/source_button_DICOM_click.png");
				dicomButton.setAction(new DicomSourceAction(this));
				dicomButton.showBlankIcon();
				
				sourcePanel.add(dicomButton,
						"id sourceDICOMBtn, alignx center,gaptop 0,wrap");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// An empty full-width label takes the status row under the buttons.
			sourcePanel
					.add(new JLabel(),
							"id status,alignx center,gaptop 0,w 100%,wrap");

			cards.add(sourcePanel, "browsePanel");
			add(cards, "id cards,align center, w 100%, h 100%");
		} catch (Exception e) {
			// A failure is printed, and the card may be left off the panel.
			e.printStackTrace();
		}
	}

	public void showCard(String name) {
		CardLayout cl = (CardLayout) cards.getLayout();
		cl.show(cards, name);
	}

    /**
     * Creates the logger on first use; if creation yields null, the message is dropped and
     * creation is tried again on the next call.
     */
    static void logInfo(String msg) {
        if (logger == null) {
            logger = UploaderUtils.createLogger(SourcePanel.class.getName(), Level.INFO);
        }
        if (logger != null) {
            logger.info(msg);
        }
    }
    
}
