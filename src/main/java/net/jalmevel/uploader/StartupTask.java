/*
 * Prepares the login panel at startup. It hides the panel, creates and persists a client
 * identifier when none is stored, and prefills the last email. A stored token starts a token
 * login, otherwise the panel is shown, and the update check starts in both cases.
 */
package net.jalmevel.uploader;

class StartupTask implements Runnable {
	
	private final LoginPanel owner;

	StartupTask(LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.hidePanel();
		
		String clientIdentifier = LoginPanel.prefs.get("clientIdentifier", null);
		if (clientIdentifier == null) {
			clientIdentifier = UploaderUtils.newUploaderId();
			LoginPanel.prefs.put("clientIdentifier", clientIdentifier);
		}
		String lastEmail = LoginPanel.prefs.get("email", null);
		if (lastEmail != null && lastEmail.length() > 0) {
			owner.emailField.setText(lastEmail);
		}
		
		String token = LoginPanel.prefs.get("token", null);
		if (token != null && token.length() > 0) {
			LoginPanel.refreshToken = null;
			owner.startAuthentication(token, false);
		} else {
			LoginPanel.getInstance().showPanel();
		}
		
		owner.startUpdateCheck();
	}
}
