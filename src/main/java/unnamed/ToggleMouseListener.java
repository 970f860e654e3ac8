/*
 * Handles mouse events for a GroupedToggleLabel. Hover styles an unselected label, leaving
 * restores its look from its selected flag, and release selects it and, if a handler is set,
 * notifies the handler later on the event thread.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ToggleMouseListener extends MouseAdapter{
	final GroupedToggleLabel owner;
	
	ToggleMouseListener(final GroupedToggleLabel groupedtogglelabel) {
			owner = groupedtogglelabel;
	}
		
		@Override
		public void mouseEntered(MouseEvent mouseevent)
		{
			// Styles the event's source but takes colours and bold-only mode from the owner; these
			// are the same label when the listener was added by that label's own constructor.
			GroupedToggleLabel eventSrc = (GroupedToggleLabel)mouseevent.getComponent();
			if(!eventSrc.selected){
				if(!owner.boldOnly){
					eventSrc.backgroundLabel.setBackground(owner.hoverBackground);
					eventSrc.backgroundLabel.setOpaque(true);
					eventSrc.buttonLabel.setForeground(owner.selectedForeground);
				}
				else{
					eventSrc.buttonLabel.setForeground(owner.selectedForeground);
				}
				
				eventSrc.setCursor(new Cursor(Cursor.HAND_CURSOR));
				eventSrc.validate();
			}
			mouseevent.consume();
		}

		@Override
		public void mouseExited(MouseEvent mouseevent)
		{
			
			GroupedToggleLabel eventSrc = (GroupedToggleLabel)mouseevent.getComponent();
			eventSrc.updateAppearance();
			eventSrc.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			eventSrc.validate();
			mouseevent.consume();
		}

		@Override
		public void mouseReleased(MouseEvent mouseevent)
		{
			
			GroupedToggleLabel eventSrc = (GroupedToggleLabel)mouseevent.getComponent();
			eventSrc.select();
			if(owner.selectionHandler != null){
				SwingUtilities.invokeLater(new SelectionNotifier(this));
			}
			
			mouseevent.consume();
		}
}
