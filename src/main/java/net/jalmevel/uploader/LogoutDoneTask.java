/*
 * Posted by LogoutThread through invokeLater. On the event thread it deselects the fileExplorer
 * toggle group, refreshes the tabs and shows the fileExplorerHome card.
 */
package net.jalmevel.uploader;

import unnamed.GroupedToggleLabel;

class LogoutDoneTask implements Runnable {
	
	private final LogoutThread logoutThread;

	LogoutDoneTask(LogoutThread lt) {
		this.logoutThread = lt;
	}

	@Override
	public void run() {
		GroupedToggleLabel.deselectGroup("fileExplorer");
		ImageUploaderPanel.getInstance().refreshTabs();
		ImageUploaderPanel.getInstance().showCard("fileExplorerHome");
	}
}
