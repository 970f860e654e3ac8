/*
 * Selects the listener queue tab on the main uploader panel, then shows the listener file explorer
 * card for pushed DICOM images.
 */
package net.jalmevel.uploader;

import unnamed.LoginActionListener;

class DicomSourceAction implements LoginActionListener {
	final SourcePanel panel;

	DicomSourceAction(SourcePanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		
		ImageUploaderPanel.getInstance().listenerQueueTab.select();
		
		ImageUploaderPanel.getInstance().showCard("fileExplorerListener");
	}
}
