/*
 * Switches the push panel's port area to the edit card, where SavePortAction later saves the typed
 * port.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;

import unnamed.Callback;

class ShowPortEditAction implements Callback {
	final DicomPushPanel panel;

	ShowPortEditAction(DicomPushPanel panel) {
		this.panel = panel;
	}

	@Override
	public void execute() {
        CardLayout portCardLayout = (CardLayout) panel.portCards.getLayout();
        portCardLayout.show(panel.portCards, "portEditPanel");
	}

}
