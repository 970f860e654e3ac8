/*
 * Executing opens the address held in LoginPanel.faqUrl in a browser.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class FaqAction implements Callback {
	final LoginPanel owner;

	FaqAction(final LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser(LoginPanel.faqUrl);
	}
}
