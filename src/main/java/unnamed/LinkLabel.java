package unnamed;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

/**
 * A Label that acts as an actionable link and is styled appropriately.
 */
public class LinkLabel extends JLabel {
	/**
	 * Used while enabled. setColors replaces it and applyEnabledStyle restores it.
	 */
	Color linkColor = new Color(0,100,205);
	Color hoverColor = new Color(110,110,110);
	Color disabledColor = new Color(240, 240, 240);
	
	/**
	 * Read by LinkMouseListener; while it is true a click does not run the action.
	 */
	boolean disabled = false;
	
	Callback action = null;
	/**
	 * Set at the end of the constructor and used by the cursor tasks, which run later on the event
	 * thread.
	 */
	LinkLabel self = null;
	
	/**
	 * Sets custom colors on a link; a null color keeps the current one
	 * @param linkColor
	 * @param hoverColor
	 */
	public void setColors(Color linkColor, Color hoverColor){
		if(linkColor != null)
		this.linkColor = linkColor;
		if(hoverColor != null)
		this.hoverColor = hoverColor;
		this.setForeground(this.linkColor);
		validate();
	}
	
	/**
	 * Creates a link label with the default link colors
	 * @param text
	 * @param font
	 */
	public LinkLabel(String text, Font font){
		super.setLayout(new MigLayout());
		try
		{
			
			this.setOpaque(false);
			this.setText(text);
			this.setFont(font);
			this.setOpaque(false);
			this.setForeground(linkColor);
			addMouseListener(new LinkMouseListener(this));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		self = this;
	}
	
	/**
	 * Marks the link as disabled and styles it as disabled.
	 */
	public void applyDisabledStyle(){
		disabled = true;
		this.setForeground(disabledColor);
		validate();
	}
	
	/**
	 * marks label as disabled but does not style it
	 */
	public void setDisabled(){
		disabled = true;
	}
	
	/**
	 * resets the link style to enabled
	 */
	public void applyEnabledStyle(){
		disabled = false;
		this.setForeground(linkColor);
		validate();
	}
	
	/**
	 * assign a Callback action to be associated with the link label
	 * @param action
	 */
	public void setAction(Callback action){
		this.action = action;
	}

	/**
	 * Only setColors or applyEnabledStyle bring the link color back.
	 */
	public void showHoverColor() {
		setForeground(hoverColor);
	}
}
