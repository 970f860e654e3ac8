package net.jalmevel.uploader;

/**
 * Runs both jobs that follow a login on one background thread, so the update check starts only
 * after the listener starter has been started.
 */
final class PostLoginThread extends Thread {
	public void run() {
		super.run();
		LoginPanel.startDicomListener();
		LoginPanel.getInstance().startUpdateCheck();
	}


}
