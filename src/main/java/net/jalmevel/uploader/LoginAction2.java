package net.jalmevel.uploader;

import unnamed.Action;

class LoginAction2 implements Action {
	final LoginPanel owner;

	LoginAction2(final LoginPanel tmp) {
		owner = tmp;
	}

	@Override
	public void execute() {
		// Same entry point as Enter in the password field, but without the non-empty password
		// check.
		owner.startLoginWorker();
	}
}
