/*
 * Restores the upload panel's list buttons, then switches the shared push panel back to its
 * content card.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class BackToContentAction implements Callback {
	final DicomPushPanel panel;

	BackToContentAction(DicomPushPanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
        panel.uploadPanel.addListButtons();
        DicomPushPanel.getInstance().showCard("contentPanel");
	}
}
