/*
 * Tab selection handler that shows the owner panel's help card without scheduling a resize.
 */
package net.jalmevel.uploader;

import unnamed.SelectionHandler;

class HelpTabAction implements SelectionHandler {
	
    private final ImageUploaderPanel owner;

    HelpTabAction(ImageUploaderPanel imageUploaderPanel) {
		
		owner = imageUploaderPanel;
		
	}

	public void onSelected() {
		
		owner.showCard("help");
		
	}

}
