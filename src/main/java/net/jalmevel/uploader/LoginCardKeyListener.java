package net.jalmevel.uploader;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Escape on the login card hides the overlay, as it does in the email and password fields.
 */
class LoginCardKeyListener extends KeyAdapter {
	final LoginPanel owner;

	LoginCardKeyListener(LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			owner.hidePanel();
		}
	}
}
