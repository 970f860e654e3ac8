package net.jalmevel.uploader;

/**
 * Starts the listener on DicomPushPanel.port only while authInProgress is set and tokenPending is
 * clear, then sets tokenPending.
 */
final class ListenerStarter extends Thread {

	public void run() {
		super.run();
		try {
			if (!LoginPanel.authInProgress.get()) {
				return;
			}
			if(LoginPanel.tokenPending.get()){
				return;
			}
			else{
				DicomUtil.startListener(DicomPushPanel.port);
				LoginPanel.tokenPending.set(true);
				
			}
		} catch (Exception e) {
			// Clearing tokenPending on failure lets a later attempt try again.
			LoginPanel.tokenPending.set(false);
			LoginPanel.getInstance().errorLabel.setText("<html>Failed to start listener.</html>");
			LoginPanel.getInstance().logMessage(e.getMessage());
		}

	}
}
