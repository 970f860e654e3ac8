/*
 * Executing hands off to the owner's startLoginWorker, the same call that Enter in the password
 * field makes.
 */
package net.jalmevel.uploader;

import unnamed.Action;

class LoginButtonAction implements Action {
	final LoginPanel owner;

	LoginButtonAction(final LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		owner.startLoginWorker();
	}
}
