/*
 * Mouse handler for ImageButton that draws nothing itself but queues ButtonEnterTask,
 * ButtonExitTask or ClickTask on the Swing event thread, filtering on the button's disabled flag.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ButtonMouseListener extends MouseAdapter
{

	final ImageButton button;

	ButtonMouseListener(ImageButton button)
	{
		this.button = button;
	}
	
	@Override
	public void mouseEntered(final MouseEvent event)
	{
		SwingUtilities.invokeLater(new ButtonEnterTask(this));
	}

	@Override
	public void mouseExited(final MouseEvent event)
	{
		event.consume();

		if(button.disabled)
	    		return;
    	
		SwingUtilities.invokeLater(new ButtonExitTask(this));
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		// AWT sends the release to the component that got the press, so dragging off the button
		// and releasing still runs the click.
		if(button.disabled)
    		return;
		if(button.clickListener!=null)
			SwingUtilities.invokeLater(new ClickTask(this));
		event.consume();
	}
	
	
}
