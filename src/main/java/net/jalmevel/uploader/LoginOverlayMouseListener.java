package net.jalmevel.uploader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Takes the clicks that land on the login overlay, so they do not reach the panels below it.
 */
class LoginOverlayMouseListener extends MouseAdapter {
	final LoginPanel owner;

	LoginOverlayMouseListener(LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		e.consume();
	}
}
