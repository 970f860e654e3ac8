/*
 * Opens the site's study list page, tagged src=u, in the browser; customization plays no part.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class OpenStudyListAction implements Callback {
	final UploadPanel owner;
	OpenStudyListAction(UploadPanel _owner){
		this.owner=_owner;
	}
	@Override
	public void execute() {
		UploaderUtils.openInBrowser(LoginPanel.siteUrl + "/Study/List?src=u");
	}

}
