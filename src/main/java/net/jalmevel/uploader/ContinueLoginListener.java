package net.jalmevel.uploader;

import unnamed.Action;

/**
 * The Continue button. It starts TokenLoginThread with an empty token and sendCtParam true.
 */
class ContinueLoginListener implements Action {
	final LoginPanel loginPanel;

	ContinueLoginListener(LoginPanel loginPanel) {
		this.loginPanel = loginPanel;
	}

	@Override
	public void execute()
	{
		loginPanel.startAuthentication("", true);
	}
}
