package net.jalmevel.uploader;

import unnamed.Callback;

class DismissAction implements Callback {
	final UploadPanel2 owner;

	DismissAction(UploadPanel2 tmp) {
		this.owner = tmp;
	}

	@Override
	public void execute() {
		owner.hideMessage();
	}
}
