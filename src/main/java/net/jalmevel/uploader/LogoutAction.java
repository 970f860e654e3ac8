/*
 * Logout link callback that asks the LoginPanel singleton to start its logout when executed.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class LogoutAction implements Callback {
	
    private final ImageUploaderPanel owner;

	LogoutAction(ImageUploaderPanel imageUploaderPanel) {

		owner = imageUploaderPanel;
		
	}

	public void execute() {

		LoginPanel.getInstance().startLogout();

	}

}
