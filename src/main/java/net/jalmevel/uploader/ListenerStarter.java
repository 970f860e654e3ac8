package net.jalmevel.uploader;

/**
 * Starts the listener on DicomPushPanel.port only while authInProgress is set and listenerRunning is
 * clear, then sets listenerRunning.
 */
final class ListenerStarter extends Thread {

	public void run() {
		super.run();
		try {
			if (!LoginPanel.authInProgress.get()) {
				return;
			}
			if(LoginPanel.listenerRunning.get()){
				return;
			}
			else{
				DicomUtil.startListener(DicomPushPanel.port);
				LoginPanel.listenerRunning.set(true);
				
			}
		} catch (Exception e) {
			// Clearing listenerRunning on failure lets a later attempt try again.
			LoginPanel.listenerRunning.set(false);
			LoginPanel.getInstance().errorLabel.setText("<html>Failed to start listener.</html>");
			LoginPanel.getInstance().logMessage(e.getMessage());
		}

	}
}
