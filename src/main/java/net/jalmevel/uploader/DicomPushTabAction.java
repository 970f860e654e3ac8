/*
 * Tab selection handler that shows the owner's fileExplorerListener card and then queues a resize
 * through scheduleResize.
 */
package net.jalmevel.uploader;

import unnamed.SelectionHandler;

class DicomPushTabAction implements SelectionHandler {
	
    private final ImageUploaderPanel owner;

    DicomPushTabAction(ImageUploaderPanel imageUploaderPanel) {
		
		owner = imageUploaderPanel;
		
	}

	public void onSelected() {
		
		owner.showCard("fileExplorerListener");
		owner.scheduleResize();
		
	}

}
