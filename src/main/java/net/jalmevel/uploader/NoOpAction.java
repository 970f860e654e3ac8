package net.jalmevel.uploader;

import unnamed.Action;

/**
 * Action whose execute has no effect.
 */
class NoOpAction implements Action {
	final UploadPanel2 owner;
	NoOpAction(UploadPanel2 tmp){
		this.owner = tmp;
					}
	@Override
	public void execute() {
	}

}
