/*
 * Executing opens the address held in LoginPanel.signupUrl in a browser.
 */
package net.jalmevel.uploader;

import unnamed.Action;

class SignupAction implements Action {
	final LoginPanel owner;

	SignupAction(final LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser(LoginPanel.signupUrl);
	}
}
