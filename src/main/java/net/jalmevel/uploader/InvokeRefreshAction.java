package net.jalmevel.uploader;

import unnamed.Action;

/**
 * Clears the owner's panels when performed.
 */
class InvokeRefreshAction implements Action {

	final UploadPanel2 owner;
	
	InvokeRefreshAction(UploadPanel2 _owner){
		this.owner=_owner;
	}
	
	@Override
	public void execute() {
		owner.clearStudyPanels();
	}

}
