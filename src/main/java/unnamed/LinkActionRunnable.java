/*
 * Runs the link label's callback; it is posted to the event thread when a link is released.
 */
package unnamed;

class LinkActionRunnable implements Runnable{
	final LinkMouseListener owner;
	
	LinkActionRunnable(final LinkMouseListener linkmouselistener) {
		owner = linkmouselistener;
	}

	@Override
	public void run() {
		owner.owner.action.execute();
	}
}
