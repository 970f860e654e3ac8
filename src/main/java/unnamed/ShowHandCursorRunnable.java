/*
 * Sets the hand cursor on the link label; it is posted to the event thread when the mouse enters
 * the label.
 */
package unnamed;

import java.awt.Cursor;

class ShowHandCursorRunnable implements Runnable{
	final LinkMouseListener owner;

	ShowHandCursorRunnable(final LinkMouseListener linkmouselistener) {
		owner = linkmouselistener;
	}

	@Override
	public void run() {
		owner.owner.self.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
	
}
