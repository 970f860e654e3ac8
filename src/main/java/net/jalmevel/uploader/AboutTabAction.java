/*
 * Tab selection handler that shows the owner panel's "about" card, with no resize scheduled.
 */
package net.jalmevel.uploader;

import unnamed.SelectionHandler;

class AboutTabAction implements SelectionHandler {
	
    private final ImageUploaderPanel owner;

    AboutTabAction(ImageUploaderPanel imageUploaderPanel) {
		
		owner = imageUploaderPanel;
		
	}

	public void onSelected() {
		
		owner.showCard("about");
		
	}

}
