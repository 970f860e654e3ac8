/*
 * Hover-out step for the holder's owner that puts idleIcon back on its iconLabel and restores the
 * default cursor, with no disabled check.
 */
package unnamed;

import java.awt.Cursor;

class ExitHoverTask implements Runnable
{
    final IconButtonMouseListener holder;

    ExitHoverTask(IconButtonMouseListener holder)
    {
    	this.holder = holder;
    }

	public void run() {
    	holder.owner.self.iconLabel.setIcon(holder.owner.idleIcon);
    	holder.owner.self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
    
}
