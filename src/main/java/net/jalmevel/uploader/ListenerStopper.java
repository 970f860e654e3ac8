package net.jalmevel.uploader;

/**
 * Stops the listener only when listenerRunning shows it was started, then clears the flag.
 */
final class ListenerStopper extends Thread {

	public void run() {
		super.run();
		if(LoginPanel.listenerRunning.get()){
			DicomUtil.stopListener();
			LoginPanel.listenerRunning.set(false);
		}
		
	}

}
