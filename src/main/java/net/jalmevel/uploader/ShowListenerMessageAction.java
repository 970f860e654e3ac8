/*
 * Switches the shared DicomPushPanel to its "listenerMessagePanel" card whenever this action runs.
 */
package net.jalmevel.uploader;

import unnamed.Action;

class ShowListenerMessageAction implements Action {
	final StudyListPanel owner;

	ShowListenerMessageAction(StudyListPanel _owner){
		this.owner=_owner;
	}
	
	@Override
	public void execute() {
		DicomPushPanel.getInstance().showCard("listenerMessagePanel");	
	}

}
