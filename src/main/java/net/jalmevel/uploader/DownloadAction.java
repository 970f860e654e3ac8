/*
 * Opens the download page under LoginPanel.siteUrl in a browser; when a customization is loaded,
 * its company account code is appended as the ac query parameter.
 */
package net.jalmevel.uploader;

import unnamed.Action;

class DownloadAction implements Action {
	final AboutPanel owner;

	DownloadAction(final AboutPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		if (Image32Uploader.customization != null)
			UploaderUtils.openInBrowser(LoginPanel.siteUrl + "/Download?ac="
					+ Image32Uploader.customization.getCompany_accountcode());
		else
			UploaderUtils.openInBrowser(LoginPanel.siteUrl + "/Download");
	}
}
