/*
 * Selects the hard drive tab on the main uploader panel, then shows its disk file explorer card.
 */
package net.jalmevel.uploader;

import unnamed.LoginActionListener;

class HdSourceAction implements LoginActionListener {
	final SourcePanel panel;

	HdSourceAction(SourcePanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
		
		ImageUploaderPanel.getInstance().hardDriveTab.select();
		
		ImageUploaderPanel.getInstance().showCard("fileExplorerDisk");
	}
}
