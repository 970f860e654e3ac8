/*
 * Login link callback that asks the LoginPanel singleton to show itself when executed.
 */
package net.jalmevel.uploader;

import unnamed.Callback;

class LoginAction implements Callback {

    private final ImageUploaderPanel owner;

    LoginAction(ImageUploaderPanel imageUploaderPanel) {

		owner = imageUploaderPanel;
		
	}

	public void execute() {

		LoginPanel.getInstance().showPanel();

	}
	

}
