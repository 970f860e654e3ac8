package net.jalmevel.uploader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;
import unnamed.ImageButton;
import unnamed.LinkLabel;

public class AboutPanel extends JPanel{
	
	
	/**
	 * Holds the screens as named cards; the constructor adds the about content as "aboutPanel",
	 * and showCard flips between cards by that name.
	 */
	JPanel cards = new JPanel(new CardLayout());
	/**
	 * Created in the constructor, so the update-notice methods depend on construction having
	 * reached that step.
	 */
	JPanel updatePanel;
	
	/**
	 * Single shared panel built on the first getInstance call; getInstance is synchronized on the
	 * class, so concurrent first calls still build only one.
	 */
	static AboutPanel instance=null;
	
	public static final synchronized AboutPanel getInstance(){
		if(instance==null){
			instance = new AboutPanel();
		}
		return instance;
	}

	/**
	 * Any exception while building is printed and swallowed; the cards are added to this panel
	 * only at the end, so an earlier failure leaves it without content.
	 */
	private AboutPanel() {
		cards.setAlignmentX(Component.CENTER_ALIGNMENT);
		setLayout(new MigLayout("insets 0", "[]", "[]"));
		setOpaque(false);
		
		setAlignmentX(Component.CENTER_ALIGNMENT);		
				
		try {			
								
			JPanel panel = new JPanel();
			panel.setOpaque(true);
			panel.setAlignmentX(Component.CENTER_ALIGNMENT);
			panel.setLayout(new MigLayout("insets 0", "[]", "[]"));			
			panel.setSize(getSize());
			
			
			panel.setAlignmentX(Component.CENTER_ALIGNMENT);						
			
			JLabel headerLabel = null;				
			
			// With a customization loaded, the header shows its company name followed by "
			// Uploader"; otherwise it shows a fixed product name.
			if(Image32Uploader.customization!=null){
				headerLabel = new JLabel("<html>"+Image32Uploader.customization.getCompany_name()+" Uploader</html>");
			}
			else{
				headerLabel = new JLabel("<html>image32</html>");
			}
			
			headerLabel.setFont(UploaderUtils.boldTitleFont);
			headerLabel.setForeground(UploaderUtils.darkGrayColor);
			
			JLabel versionLabel = null;			
			// A customized build gets a second line in the version label; the plain build shows
			// only the version line.
			if(Image32Uploader.customization!=null){
				 versionLabel = new JLabel("<html>Version: 1.0.2<br>Powered by uploader.example</html>");
			}
			else{
				versionLabel = new JLabel("<html>Version: 1.0.2</html>");
			}
			
			versionLabel.setFont(UploaderUtils.boldMediumFont);
			versionLabel.setForeground(Color.DARK_GRAY);		
			
			

			
			
			/*****copyright**/
			JPanel container1 = new JPanel();
			container1.setOpaque(false);
			
			JTextPane copyright = new JTextPane();
			copyright.setAlignmentX(Component.CENTER_ALIGNMENT);
			copyright.setOpaque(false);
			copyright.setEditable(false);
			StyledDocument doc = (StyledDocument) copyright.getDocument();
		    Style style = doc.addStyle("paragraph", null);
		    StyleConstants.setFontFamily(style, "Helvetica");
			StyleConstants.setFontSize(style, 24);
			StyleConstants.setForeground(style, UploaderUtils.inkText);
			StyleConstants.setBold(style, true);
			StyleConstants.setLineSpacing(style, 0.3f);		    
		    
		    Style style2 = doc.addStyle("paragraph", null);
		    StyleConstants.setFontFamily(style2, "Helvetica");
			StyleConstants.setFontSize(style2, 18);
			StyleConstants.setForeground(style2, UploaderUtils.inkText);
			StyleConstants.setBold(style2, false);		    
			// Inserted into the empty document; the leading newline puts a blank line above the
			// text.
			doc.insertString(doc.getLength(), "\nCopyright 2011-2014 Sample Imaging Co. All Rights Reserved.", style2);
			// replace=true makes the first style, with its 0.3 line spacing, the only paragraph
			// attributes over the whole text.
			doc.setParagraphAttributes(0, doc.getLength(), style, true);
			
			container1.add(copyright);
			/*****end of copyright*/
			
			LinkLabel sourceCodeLabel = new LinkLabel("<html><u>image32 is made possible with the help of Open Source Software</u></html>",UploaderUtils.regularFont18);			
			sourceCodeLabel.setAction(new LicensesLinkAction(this));
									
			LinkLabel tos = new LinkLabel("<html><u>image32 Terms of Service</u></html>",UploaderUtils.regularFont18);						
			tos.setAction(new TermsLinkAction(this));
									
			updatePanel = new JPanel(new MigLayout("insets 0,align center", "[]", "[]"));
			updatePanel.setBackground(UploaderUtils.skyBlue);
			updatePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
			// Added first and at full width, so any notice appears above the header once
			// showUpdateNotice fills the strip.
			panel.add(updatePanel,"id updatePanel,align center,w 100%,wrap");						
						
			panel.add(headerLabel,"id headerLabel,gaptop 40,alignx center,wrap");
			panel.add(versionLabel,"id versionLabel,gaptop 0,alignx center,wrap");									
			panel.add(container1,"id container1,alignx center,gaptop 10,w 100%, wrap");				
			panel.add(sourceCodeLabel,"id opensrc,alignx center,gaptop 40,wrap");
			panel.add(tos,"id ts,alignx center,gaptop 30, wrap");
			panel.addComponentListener(new ResizeHandler(this));						
			
			// This is the first card added, so CardLayout shows it until showCard picks another.
			cards.add(panel,"aboutPanel");
			add(cards,"id cards,alignx center, w 100%, h 100%");
			
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the strip before building, so repeated calls replace the notice instead of stacking;
	 * validating the strip and this panel lays out the new components. The version text is placed
	 * into the HTML between bold tags.
	 */
	public synchronized void showUpdateNotice(String version){
		updatePanel.removeAll();
		JPanel container = new JPanel(new MigLayout("insets 10, align center", "[]", "[]"));
		container.setOpaque(false);				
		String msgHtml="<html>A new version<b> "+version+" </b>is available. <br> Please download and install the latest version before uploading studies.<html>";		
		JLabel msg = new JLabel(msgHtml);
		msg.setForeground(UploaderUtils.linkBlue);
		msg.setFont(UploaderUtils.regularFont18);
		
		ImageButton downloadLatestVersion = new ImageButton("Update Now", UploaderUtils.boldSmallFont, "blue","small",-1);
		downloadLatestVersion.setClickListener(new DownloadAction(this));
		
		container.add(msg,"id msg,w 500,aligny center,alignx left");		
		container.add(downloadLatestVersion,"id installLibBtn, gapleft 20,alignx left,gaptop 10");
		
		updatePanel.add(container,"id updatePanelContainer,alignx center,w 100%");
		updatePanel.validate();
		this.validate();
	}
	
	/**
	 * Empties the strip and revalidates, so the layout closes the space the notice took.
	 */
	public synchronized void hideUpdateNotice(){
		this.updatePanel.removeAll();
		updatePanel.validate();
		this.validate();
	}
	
	/**
	 * The cast holds because cards is built with a CardLayout; a name with no matching card leaves
	 * the view unchanged.
	 */
	public void showCard(String name){
		CardLayout cl = (CardLayout)cards.getLayout();
		cl.show(cards, name);
	}
	
	/**
	 * Unlike hideUpdateNotice, this neither validates nor synchronizes, so the old space stays
	 * until some other layout pass runs.
	 */
	public void clearUpdatePanel(){
		updatePanel.removeAll();
	}
	
	

}
