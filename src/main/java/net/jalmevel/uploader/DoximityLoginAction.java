/*
 * Starts a browser login by generating a fresh LoginPanel.doximityToken and opening apiLoginUrl
 * with the version code, stored client id and that token as query parameters. It then switches
 * cardPanel to the apiLoginPanel card. TokenLoginThread later sends the same token as ct.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;

import javax.swing.JPanel;

import unnamed.Callback;

class DoximityLoginAction implements Callback {
	
	private final JPanel cardPanel;
	private final LoginPanel owner;

	DoximityLoginAction(LoginPanel owner, JPanel cardPanel) {
		this.owner = owner;
		this.cardPanel = cardPanel;
	}
	
	@Override
	public void execute() {
		LoginPanel.doximityToken = UploaderUtils.newUploaderId();
		String client = LoginPanel.prefs.get("clientIdentifier", null);
		UploaderUtils.openInBrowser(LoginPanel.apiLoginUrl + "?vd=doximity&vn=" + LoginPanel.versionCode + "&c="+client+"&t="+LoginPanel.doximityToken);
		CardLayout cl = (CardLayout) cardPanel.getLayout(); 
		cl.show(cardPanel, "apiLoginPanel");
	}
}
