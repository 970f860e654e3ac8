/*
 * Builds the single Help screen: a header, two styled text lines and two link labels that open the
 * knowledge base and the feedback site. Everything sits in one card of a card layout, and the
 * panel is created once through getInstance. A resize listener on the inner panel asks the main
 * uploader panel to redo its layout whenever the help content changes size.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;
import unnamed.LinkLabel;

/**
 * The panel for the Help screen
 *
 */

public class HelpPanel extends JPanel {
	/**
	 * Holds only the "helpPanel" card; showCard takes that name.
	 */
	JPanel cards = new JPanel(new CardLayout());
	static HelpPanel instance = null;

	public static final synchronized HelpPanel getInstance() {
		if (instance == null) {
			instance = new HelpPanel();
		}

		return instance;
	}

	/**
	 * The constructor is private, so getInstance is the only way to build the panel.
	 */
	private HelpPanel() {
		cards.setOpaque(true);
		cards.setAlignmentX(0.5f);

		setLayout(new MigLayout("insets 0", "[]", "[]"));
		setOpaque(false);
		setAlignmentX(0.5f);

		try {
			JPanel helpPanel = new JPanel();
			helpPanel.setOpaque(false);
			helpPanel.setAlignmentX(0.5f);

			helpPanel.setLayout(new MigLayout("insets 20"));
			helpPanel.setSize(this.getSize());
			helpPanel.setAlignmentX(0.5f);

			JLabel header = new JLabel("<html>Help Resources</html>");
			header.setFont(UploaderUtils.boldTitleFont);
			header.setForeground(UploaderUtils.darkGrayColor);

			JPanel container1 = new JPanel();
			container1.setOpaque(false);

			JTextPane welcomeMessage = new JTextPane();
			welcomeMessage.setAlignmentX(0.5f);
			welcomeMessage.setOpaque(false);
			welcomeMessage.setEditable(false);

			StyledDocument wmDoc = (StyledDocument) welcomeMessage.getDocument();
			// One shared style gives both text panes the same 18-point Helvetica, text colour and
			// extra line spacing.
			Style paragraph = wmDoc.addStyle("paragraph", null);
			StyleConstants.setFontFamily(paragraph, "Helvetica");
			StyleConstants.setFontSize(paragraph, 18);
			StyleConstants.setForeground(paragraph, UploaderUtils.inkText);
			StyleConstants.setBold(paragraph, false);
			StyleConstants.setLineSpacing(paragraph, 0.3f);

			wmDoc.insertString(wmDoc.getLength(), "For product answers please go to our", paragraph);
			// Applying the style as paragraph attributes over the whole text, replacing any
			// others, makes the line spacing take effect.
			wmDoc.setParagraphAttributes(0, wmDoc.getLength(), paragraph, true);

			container1.add(welcomeMessage);
			
			LinkLabel answer = new LinkLabel("<html><u>Knowledge Base</u></html>", UploaderUtils.regularFont18);
			answer.setAction(new KnowledgeBaseAction(this));

			JPanel container2 = new JPanel();
			container2.setAlignmentX(0.5f);
			container2.setOpaque(false);

			JTextPane helpMessage = new JTextPane();
			helpMessage.setAlignmentX(0.5f);
			helpMessage.setOpaque(false);
			helpMessage.setEditable(false);

			StyledDocument hmDoc = (StyledDocument) helpMessage.getDocument();
			// Adds a child style to the second document; the text below is inserted with the first
			// document's style object, so both panes match.
			hmDoc.addStyle("paragraph", paragraph);
			hmDoc.insertString(hmDoc.getLength(),
					"\nTo suggest a feature, or report a bug, go to our ", paragraph);
			hmDoc.setParagraphAttributes(0, hmDoc.getLength(), paragraph, true);

			container2.add(helpMessage);

			LinkLabel feedback = new LinkLabel("<html><u>Customer Feedback Site</u></html>", UploaderUtils.regularFont18);
			feedback.setAction(new CustomerFeedbackAction(this));
			
			helpPanel.add(header, "id headerLabel,gaptop 40,alignx center,wrap");
			helpPanel.add(container1, "id container1,alignx center,gaptop 40,w 100%, wrap");
			helpPanel.add(answer, "id answer,alignx center,gaptop 4,wrap");
			helpPanel.add(container2, "id container2,alignx center,gaptop 40,w 100%, wrap");
			helpPanel.add(feedback,
					"id feedback,alignx center,gaptop 4,gapbottom 60,wrap");

			// Resizes of the inner panel are passed to HelpPanelResizeListener.
			helpPanel.addComponentListener(new HelpPanelResizeListener(this));

			cards.add(helpPanel, "helpPanel");
			add(cards, "id cards,alignx center, w 100%,h 100%");
		} catch (Exception e) {
			// A failure is printed, and the screen may be left without the card.
			e.printStackTrace();
		}
	}

	public void showCard(String name) {
		CardLayout cl = (CardLayout) cards.getLayout();
		cl.show(cards, name);
	}

}
