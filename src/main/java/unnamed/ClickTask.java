/*
 * Runs the button's clickListener on the event thread, queued by ButtonMouseListener on mouse
 * release.
 */
package unnamed;

class ClickTask implements Runnable
{
    final ButtonMouseListener listener;

    ClickTask(ButtonMouseListener listener)
    {
    	this.listener = listener;
    }

    public void run() {
    	listener.button.clickListener.execute();
    }
}
