/*
 * Action that empties the owning study list by calling its clearStudyPanels when run.
 */
package net.jalmevel.uploader;

import unnamed.Action;

class ClearListAction implements Action {

	final StudyListPanel owner;
	
	ClearListAction(StudyListPanel owner){
		this.owner=owner;
	}
	
	@Override
	public void execute() {
		owner.clearStudyPanels();
	}

}
