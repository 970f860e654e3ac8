/*
 * Switches the shared BrowsePanel to its "browsePanel" card when the action runs.
 */
package net.jalmevel.uploader;

import unnamed.Action;

class ShowBrowseAction implements Action {

	final StudyListPanel owner;
	
	ShowBrowseAction(StudyListPanel _owner){
		this.owner=_owner;
	}
	
	@Override
	public void execute() {
		BrowsePanel.getInstance().showCard("browsePanel");
	}

}
