package net.jalmevel.uploader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Takes the clicks that land on the login card around its fields, so they do not reach the panels
 * below the overlay.
 */
class LoginCardMouseListener extends MouseAdapter {
	final LoginPanel owner;

	LoginCardMouseListener(LoginPanel tmp) {
		owner = tmp;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		e.consume();
	}
}
