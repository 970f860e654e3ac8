package net.jalmevel.uploader;

import unnamed.Action;

/**
 * The "Go to website" button above the study list opens the site, or the customized company site
 * when one is set.
 */
class GoToWebsiteAction implements Action {
	final StudyListPanel owner;

	GoToWebsiteAction(StudyListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		if (Image32Uploader.customization != null && Image32Uploader.customization.getCompany_url() != null) {
			UploaderUtils.openInBrowser(Image32Uploader.customization.getCompany_url());
		} else {
			UploaderUtils.openInBrowser(LoginPanel.siteUrl);
		}
	}
}
