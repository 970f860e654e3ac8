package net.jalmevel.uploader;

/**
 * Stops the listener only when tokenPending shows it was started, then clears the flag.
 */
final class ListenerStopper extends Thread {

	public void run() {
		super.run();
		if(LoginPanel.tokenPending.get()){
			DicomUtil.stopListener();
			LoginPanel.tokenPending.set(false);
		}
		
	}

}
