/*
 * Calls the toggle label's selection handler on the event thread after a release.
 */
package unnamed;

class SelectionNotifier implements Runnable{
	final ToggleMouseListener owner;

	SelectionNotifier(final ToggleMouseListener togglemouselistener) {
		owner = togglemouselistener;
	}

	@Override
	public void run() {
		owner.owner.selectionHandler.onSelected();
	}
}
