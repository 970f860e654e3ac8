/*
 * Hover-in step for the holder's owner: a disabled owner only gets the default cursor, otherwise
 * its iconLabel shows hoverIcon and the cursor becomes a hand.
 */
package unnamed;

import java.awt.Cursor;

class EnterHoverTask implements Runnable
{
    final IconButtonMouseListener holder;

    EnterHoverTask(IconButtonMouseListener holder)
    {
    	this.holder = holder;
    }

    public void run() {
    	if(holder.owner.disabled)
    	{
			holder.owner.self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    		return;
    	}
    	
    		holder.owner.self.iconLabel.setIcon(holder.owner.hoverIcon);
			holder.owner.self.setCursor(new Cursor(Cursor.HAND_CURSOR));	
    }
}
