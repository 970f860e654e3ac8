/*
 * Tab selection handler that shows the owner's fileExplorerDisk card and then queues a resize
 * through scheduleResize.
 */
package net.jalmevel.uploader;

import unnamed.SelectionHandler;

class HardDriveTabAction implements SelectionHandler {
	
    private final ImageUploaderPanel owner;

    HardDriveTabAction(ImageUploaderPanel imageUploaderPanel) {
		
    	owner = imageUploaderPanel;
		
	}

	public void onSelected() {
		
		owner.showCard("fileExplorerDisk");
		owner.scheduleResize();
		
	}

}
