/*
 * Drives an IconButton's mouse states. Entering and leaving post their icon changes to the event
 * thread. Release shows the pressed icon, restores the default cursor and, if an action is set,
 * posts it to the event thread. A disabled button ignores exit and release.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class IconButtonMouseListener extends MouseAdapter{
	final IconButton owner;
	
	IconButtonMouseListener(final IconButton iconbutton) {
			owner = iconbutton;
	}
		
		@Override
		public void mouseEntered(MouseEvent mouseevent)
		{
			SwingUtilities.invokeLater(new EnterHoverTask(this));
		}

		@Override
		public void mouseExited(MouseEvent mouseevent)
		{
			mouseevent.consume();
			if(owner.disabled)
				return;
			
			SwingUtilities.invokeLater(new ExitHoverTask(this));
		}


		@Override
		public void mouseReleased(MouseEvent mouseevent)
		{
			if(owner.disabled)
				return;
			
			owner.self.iconLabel.setIcon(owner.pressedIcon);
			owner.self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if(owner.action != null){
				SwingUtilities.invokeLater(new ActionTask(this));
			}
			
			mouseevent.consume();
		}
}
