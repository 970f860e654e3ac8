/*
 * Opens the terms page in the browser when the about panel's terms link is clicked.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class TermsLinkAction implements Callback {
	final AboutPanel panel;

	TermsLinkAction(AboutPanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser("https://www.mediportal.example/Company/Terms");
	}
}
