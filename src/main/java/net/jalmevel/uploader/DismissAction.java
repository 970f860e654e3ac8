package net.jalmevel.uploader;

import unnamed.Callback;

class DismissAction implements Callback {
	final StudyListPanel owner;

	DismissAction(StudyListPanel tmp) {
		this.owner = tmp;
	}

	@Override
	public void execute() {
		owner.hideMessage();
	}
}
