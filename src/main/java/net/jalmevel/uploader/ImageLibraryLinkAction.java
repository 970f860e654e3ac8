package net.jalmevel.uploader;

import unnamed.Callback;

class ImageLibraryLinkAction implements Callback {
	
    private final CdLookupPanel owner;

    ImageLibraryLinkAction(CdLookupPanel cdLookupPanel) {

		owner = cdLookupPanel;
		
	}

	/**
	 * Runs when the image library link under the status label is clicked.
	 */
	public void execute() {

		// open browser at the image library help page.
		UploaderUtils.openInBrowser("https://www.vendor.example/Help/ImageLibrary");
			
	}

}
