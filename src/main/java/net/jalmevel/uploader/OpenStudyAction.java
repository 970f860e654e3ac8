/*
 * Opens a study in the browser. With a customization loaded, the address is the study list address
 * plus ?studyId= and the id, so id 42 gives <address>?studyId=42; without one, the fallback
 * address is used.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class OpenStudyAction implements Callback {
	final String studyId;
	final String fallbackUrl;
	final DicomPushPanel panel;
	
	OpenStudyAction(DicomPushPanel panel, String studyId, String fallbackUrl) {
		this.panel = panel;
		this.studyId = studyId;
        this.fallbackUrl = fallbackUrl;
	}

	@Override
	public void execute() {
		if (Image32Uploader.customization != null) {
			StringBuilder url = new StringBuilder();
			url.append(Image32Uploader.customization.getStudylist_url());
			url.append("?studyId=");				
			url.append(studyId);
			UploaderUtils.openInBrowser(url.toString());
		}
		else {
			UploaderUtils.openInBrowser(fallbackUrl);
		}
	}

}
