/*
 * Selects the CD tab on the main uploader panel, then shows its CD file explorer card.
 */
package net.jalmevel.uploader;

import unnamed.LoginActionListener;

class CdSourceAction implements LoginActionListener {
	final SourcePanel panel;

	CdSourceAction(SourcePanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {

		ImageUploaderPanel.getInstance().cdTab.select();
		
		ImageUploaderPanel.getInstance().showCard("fileExplorerCD");
	}
}
