/*
 * Hides the owner study list's message when the callback runs.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class DismissAction implements Callback {
	final StudyListPanel owner;

	DismissAction(StudyListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		owner.hideMessage();
	}
}
