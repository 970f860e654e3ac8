/*
 * While the email field is empty, every key, Escape included, is ignored; otherwise Enter moves
 * focus to the password field and Escape hides the login panel.
 */
package net.jalmevel.uploader;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class UsernameKeyListener implements KeyListener {
	final LoginPanel owner;

	UsernameKeyListener(LoginPanel owner) {
		this.owner = owner;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (owner.emailField.getText().length() == 0) {
			return;
		}

		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.passwordField.requestFocus();
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			owner.hidePanel();
		}
	}

	public void keyReleased(KeyEvent e) {
	}
}
