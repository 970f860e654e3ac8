/*
 * Lets setText queue the button's repaint onto the Swing event thread.
 */
package unnamed;

class RefreshTask implements Runnable
{
    final ImageButton button;

    RefreshTask(ImageButton button)
    {
    	this.button = button;
    }

	public void run() {
    	button.refresh();
	}
    
}
