package net.jalmevel.uploader;

/**
 * Shows the update notice on the event thread, using the version that TokenLoginThread stored in
 * LoginPanel.latestUploaderVersion.
 */
class TokenLoginUpdateTask implements Runnable {
	
	private final TokenLoginThread loginThread;

	TokenLoginUpdateTask(TokenLoginThread loginThread) {
		this.loginThread = loginThread;
	}

	@Override
	public void run() {
		ImageUploaderPanel.getInstance().showCard("about");
		ImageUploaderPanel.getInstance().aboutTab.select();
		AboutPanel.getInstance().showUpdateNotice(LoginPanel.latestUploaderVersion);
	}
}
