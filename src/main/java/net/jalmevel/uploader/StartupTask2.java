package net.jalmevel.uploader;

/**
 * Runs both startup jobs on one background thread, so the update check starts only after
 * startSyncWorker returns.
 */
final class StartupTask2 extends Thread {
	public void run() {
		super.run();
		LoginPanel.startSyncWorker();
		LoginPanel.startUpdateCheck();
	}


}
