/*
 * Handles mouse events for a LinkLabel. Entering and leaving post hand and default cursor changes
 * to the event thread. Release posts the callback, if one is set and the link is not disabled.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class LinkMouseListener extends MouseAdapter{
	final LinkLabel owner;
	
	LinkMouseListener(final LinkLabel linklabel) {
			owner = linklabel;
	}
		
		@Override
		public void mouseEntered(MouseEvent mouseevent)
		{
			SwingUtilities.invokeLater(new ShowHandCursorRunnable(this));
			mouseevent.consume();
		}

		@Override
		public void mouseExited(MouseEvent mouseevent)
		{
			SwingUtilities.invokeLater(new ResetCursorRunnable(this));
			mouseevent.consume();
		}


		@Override
		public void mouseReleased(MouseEvent mouseevent)
		{
			if(owner.disabled)
				return;
			
			if(owner.action != null){
				SwingUtilities.invokeLater(new LinkActionRunnable(this));
			}
			
			mouseevent.consume();
		}
}
