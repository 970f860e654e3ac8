/*
 * Opens the reset-password page in a browser, using the loaded customization's address when one
 * exists and LoginPanel.resetPasswordUrl otherwise.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class ResetPasswordAction implements Callback {
	final LoginPanel owner;

	ResetPasswordAction(final LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		if (Image32Uploader.customization != null)
			UploaderUtils.openInBrowser(Image32Uploader.customization.getCompany_resetpass());
		else
			UploaderUtils.openInBrowser(LoginPanel.resetPasswordUrl);
	}
}
