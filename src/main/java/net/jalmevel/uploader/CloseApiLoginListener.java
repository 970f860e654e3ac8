/*
 * Closes the login overlay from the API login card by hiding the whole LoginPanel.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class CloseApiLoginListener implements Callback {
	final LoginPanel loginPanel;

	CloseApiLoginListener(LoginPanel loginPanel) {
		this.loginPanel = loginPanel;
	}

	@Override
	public void execute()
	{
		loginPanel.hidePanel();
	}
}
