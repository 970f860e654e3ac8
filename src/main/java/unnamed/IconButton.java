package unnamed;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;

import net.miginfocom.swing.MigLayout;

/**
 * A kind of button that has set image states for idle, hover, and pressed.
 * Consists of a JLabel and some images.
 * Updates appearance as user interacts with it.
 */
public class IconButton extends JLayeredPane{
	private static final long serialVersionUID = -6848807368370320133L;
	
	ImageIcon idleIcon = null;
	ImageIcon hoverIcon = null;
	ImageIcon pressedIcon = null;
	ImageIcon blankIcon = null;
	JLabel iconLabel = null;
	/**
	 * Used on click; the listener posts an ActionTask only when this is non-null.
	 */
	LoginActionListener action = null;
	/**
	 * While true, release and exit are ignored. showBlankIcon sets it and showIdleIcon clears it.
	 */
	boolean disabled = false;
	
	IconButton self = null;
	
	public IconButton(String idlePath, String hoverPath, String pressPath){
		super.setLayout(new MigLayout());
		try{
			// Toolkit images load asynchronously, so iconLabel is set as observer below to repaint
			// as each image arrives.
			idleIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(idlePath));
			hoverIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(hoverPath));
			pressedIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(pressPath));
			blankIcon = new ImageIcon();
			iconLabel = new JLabel();
			iconLabel.setIcon(idleIcon);
			idleIcon.setImageObserver(iconLabel);
			hoverIcon.setImageObserver(iconLabel);
			pressedIcon.setImageObserver(iconLabel);
			setLayout(new MigLayout());
			
			// Only iconLabel is added, pinned at 0,0.
			add(iconLabel, "id backgroundLabel, pos 0 0");
		
			addMouseListener(new IconButtonMouseListener(this));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		self = this;
	}
	
	/**
	 * assign a login action to be associated with the icon button click
	 * @param action
	 */
	public void setAction(LoginActionListener action){
		this.action = action;
	}
	
	/**
	 * sets icon to blank image and disables
	 */
	public void showBlankIcon(){
		iconLabel.setIcon(blankIcon);
		disabled = true;
	}
	
	/**
	 * sets icon to looking idle and enables
	 */
	public void showIdleIcon(){
		iconLabel.setIcon(idleIcon);
		disabled = false;
	}
	
	/**
	 * hides the icon
	 */
	public void hideIcon(){
		// Leaves disabled unchanged, so a hidden button still reacts to clicks on its area.
		iconLabel.setVisible(false);
	}
	
}
