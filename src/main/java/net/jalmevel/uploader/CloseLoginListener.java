/*
 * Closes the login overlay from the email and password card by hiding the LoginPanel.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class CloseLoginListener implements Callback {
	final LoginPanel loginPanel;

	CloseLoginListener(LoginPanel loginPanel) {
		this.loginPanel = loginPanel;
	}

	@Override
	public void execute()
	{
		loginPanel.hidePanel();
	}
}
