package net.jalmevel.uploader;

import unnamed.Action;

/**
 * Action whose execute has no effect.
 */
class NoOpAction implements Action {
	final StudyListPanel owner;
	NoOpAction(StudyListPanel owner){
		this.owner = owner;
					}
	@Override
	public void execute() {
	}

}
