package net.jalmevel.uploader;

import net.jalmevel.domain.ImageRecord;
import unnamed.Action;

/**
 * "Upload All" before login: starts the upload of every study that is ready, as its own Upload
 * button would.
 */
class UploadAllAction implements Action {
	final StudyListPanel owner;

	UploadAllAction(StudyListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		for (Object record : owner.studiesById.values().toArray()) {
			owner.startUpload((ImageRecord) record);
		}
		owner.uploadAllButton.hideContent();
	}
}
