/*
 * Starts the upload of its record when executed; if the user is not yet authenticated, the
 * validation panel is refreshed first.
 */
package net.jalmevel.uploader;

import net.jalmevel.domain.ImageRecord;
import unnamed.Action;

class RecordAcceptAction implements Action {
	final StudyListPanel owner;
	final ImageRecord record;
	RecordAcceptAction(StudyListPanel owner, ImageRecord record){
		this.owner = owner;
		this.record = record;
	}
	@Override
	public void execute() {
		if(!LoginPanel.authenticated.get()){
			Image32Uploader.getInstance().validationPanel.refresh();
		}
		owner.startUpload(record);
	}

}
