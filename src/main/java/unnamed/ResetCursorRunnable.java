/*
 * Restores the default cursor on the link label; it is posted to the event thread when the mouse
 * leaves the label.
 */
package unnamed;

import java.awt.Cursor;

class ResetCursorRunnable implements Runnable{
	final LinkMouseListener owner;

	ResetCursorRunnable(final LinkMouseListener linkmouselistener) {
		owner = linkmouselistener;
	}

	@Override
	public void run() {
		owner.owner.self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

}
