/*
 * Flips the shared CardLayout panel back to the email and password card when the Back button on
 * the API login card fires.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;

import javax.swing.JPanel;

import unnamed.Action;

class BackToLoginListener implements Action {
	final JPanel cardPanel;
	final LoginPanel loginPanel;

	BackToLoginListener(LoginPanel loginPanel, JPanel cardPanel)
	{
		this.loginPanel = loginPanel;
		this.cardPanel = cardPanel;
	}

	@Override
	public void execute() {
		((CardLayout) cardPanel.getLayout()).show(cardPanel,
				"loginInputPanel");

	}
}
