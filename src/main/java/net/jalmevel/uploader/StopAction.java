package net.jalmevel.uploader;

import unnamed.Action;

/**
 * The Stop button beside the reading progress: the detection walking the owner's source stops at
 * its next check of the owner's stopped flag.
 */
class StopAction implements Action {
	final StudyListPanel owner;

	StopAction(StudyListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		owner.stopped = true;
	}
}
