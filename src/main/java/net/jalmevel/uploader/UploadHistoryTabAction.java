/*
 * Tab selection handler that shows the owner's uploadHistory card; unlike the source tabs, it
 * schedules no resize.
 */
package net.jalmevel.uploader;

import unnamed.SelectionHandler;

class UploadHistoryTabAction implements SelectionHandler {
	
    private final ImageUploaderPanel owner;

    UploadHistoryTabAction(ImageUploaderPanel imageUploaderPanel) {

		owner = imageUploaderPanel;
		
	}

	public void onSelected() {
		
		owner.showCard("uploadHistory");
		
	}

}
