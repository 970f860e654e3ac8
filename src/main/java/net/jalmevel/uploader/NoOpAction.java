package net.jalmevel.uploader;

import unnamed.Action;

/**
 * Action whose execute has no effect.
 */
class NoOpAction implements Action {
	final StudyListPanel owner;
	NoOpAction(StudyListPanel tmp){
		this.owner = tmp;
					}
	@Override
	public void execute() {
	}

}
