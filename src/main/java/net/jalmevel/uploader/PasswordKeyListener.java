/*
 * Handles key presses in the password field: Enter starts the login worker only when a password
 * has been typed, and Escape hides the login panel.
 */
package net.jalmevel.uploader;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class PasswordKeyListener implements KeyListener {
	final LoginPanel owner;

	PasswordKeyListener(LoginPanel owner) {
		this.owner = owner;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER && owner.passwordField.getPassword().length != 0) {
			owner.startLoginWorker();
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			owner.hidePanel();
		}
	}

	public void keyReleased(KeyEvent e) {
	}
}
