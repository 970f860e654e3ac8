/*
 * Posted by TokenLoginThread after a successful token login, it refreshes ImageUploaderPanel's
 * tabs on the event thread.
 */
package net.jalmevel.uploader;

class TokenLoginDoneTask implements Runnable {
	
	private final TokenLoginThread loginThread;

	TokenLoginDoneTask(TokenLoginThread loginThread) {
		this.loginThread = loginThread;
	}

	@Override
	public void run() {
		ImageUploaderPanel.getInstance().refreshTabs();
	}
}
