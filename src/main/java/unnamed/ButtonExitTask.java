/*
 * Queued by ButtonMouseListener on hover-out to put back the normal strip icons and the default
 * cursor; the listener never queues it for a disabled button, so grey icons stay.
 */
package unnamed;

import java.awt.Cursor;

class ButtonExitTask implements Runnable
{
    final ButtonMouseListener listener;

    ButtonExitTask(ButtonMouseListener listener)
    {
    	this.listener = listener;
    }

	public void run() {
    	listener.button.self.leftLabel.setIcon(listener.button.leftIcon);
		listener.button.self.middleLabel.setIcon(listener.button.middleIcon);
		listener.button.self.rightLabel.setIcon(listener.button.rightIcon);

    	listener.button.self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
    
}
