/*
 * Opens a study from a cancelled-upload link. With a customization it opens that study list URL
 * with ?studyId= and the id appended; otherwise it opens the viewer URL it was given.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class OpenCompletedStudyAction implements Callback{
	
	final String studyId;
	final String fallbackUrl;
	final CancelUploadAction owner;
	
	OpenCompletedStudyAction(CancelUploadAction _owner,String _studyId,String _fallbackUrl){
		this.owner=_owner;
		this.studyId=_studyId;
		this.fallbackUrl=_fallbackUrl;
	}
	@Override
	public void execute() {
		if(Image32Uploader.customization!=null ){
			UploaderUtils.openInBrowser(Image32Uploader.customization.getStudylist_url()+"?studyId="+studyId);
		}
		else{
			UploaderUtils.openInBrowser(fallbackUrl);
		}
	}

}
