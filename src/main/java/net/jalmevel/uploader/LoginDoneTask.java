/*
 * Posted by LoginThread through invokeLater, it refreshes ImageUploaderPanel's tabs on the event
 * thread.
 */
package net.jalmevel.uploader;

class LoginDoneTask implements Runnable {
	
	private final LoginThread loginThread;

	LoginDoneTask(LoginThread lt) {
		this.loginThread = lt;
	}

	@Override
	public void run() {
		ImageUploaderPanel.getInstance().refreshTabs();
	}
}
