/*
 * Tab selection handler that shows the owner's fileExplorerCD card, then queues a layout resize on
 * the Swing event thread.
 */
package net.jalmevel.uploader;

import unnamed.SelectionHandler;

class CdTabAction implements SelectionHandler {
	
    private final ImageUploaderPanel owner;

    CdTabAction(ImageUploaderPanel imageUploaderPanel) {
		
    	owner = imageUploaderPanel;
		
	}

	public void onSelected() {
		
		owner.showCard("fileExplorerCD");
		owner.scheduleResize();
		
	}

}
