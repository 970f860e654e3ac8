/*
 * Starts the external API login: it stores a fresh token, opens the login page in the default
 * browser and switches the card panel to the API login card.
 */
package net.jalmevel.uploader;

import java.awt.CardLayout;

import javax.swing.JPanel;

import unnamed.LoginActionListener;

class DoximityLoginListener implements LoginActionListener {

	final JPanel cardPanel;
	final LoginPanel loginPanel;

	DoximityLoginListener(LoginPanel loginPanel,
	                      JPanel cardPanel) {
		this.loginPanel = loginPanel;
		this.cardPanel = cardPanel;
	}

	@Override
	public void execute()
	{
		LoginPanel.doximityToken = UploaderUtils.newUploaderId();
		String clientIdentifier = LoginPanel.prefs.get("clientIdentifier", null);
		// A missing clientIdentifier preference is joined into the address as the text "null".
		String url = LoginPanel.baseUrl + "/User/APILogin?vd=doximity&vn=" + LoginPanel.versionCode + "&c=" + clientIdentifier + "&t=" + LoginPanel.doximityToken;
		UploaderUtils.openInBrowser(url);
		((CardLayout) cardPanel.getLayout()).show(cardPanel, "apiLoginPanel");
	}
}
