/*
 * Hover-in step for an ImageButton, queued by ButtonMouseListener onto the event thread, which
 * swaps all three strips to their hover icons and shows a hand cursor.
 */
package unnamed;

import java.awt.Cursor;

class ButtonEnterTask implements Runnable
{
    final ButtonMouseListener listener;

    ButtonEnterTask(ButtonMouseListener listener)
    {
    	this.listener = listener;
    }

    public void run() {
		// A disabled button keeps its grey icons, and only its cursor is reset.
		if(listener.button.disabled)
    	{
			listener.button.self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
    	}
    	
    	listener.button.self.leftLabel.setIcon(listener.button.leftHoverIcon);
	    listener.button.self.middleLabel.setIcon(listener.button.middleHoverIcon);
	    listener.button.self.rightLabel.setIcon(listener.button.rightHoverIcon);

		listener.button.self.setCursor(new Cursor(Cursor.HAND_CURSOR));	
    }
}
