/*
 * Opens the image library help page in the browser when the browse panel's library link is
 * clicked.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class BrowseImageLibraryLinkAction implements Callback {
	final BrowsePanel panel;

	BrowseImageLibraryLinkAction(BrowsePanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		UploaderUtils.openInBrowser("https://www.mediportal.example/Help/ImageLibrary");
	}
}
