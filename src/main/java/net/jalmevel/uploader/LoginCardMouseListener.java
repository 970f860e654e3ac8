package net.jalmevel.uploader;

/**
 * Takes the clicks that land on the login card around its fields, as the overlay does around the
 * card.
 */
class LoginCardMouseListener extends LoginOverlayMouseListener {

	LoginCardMouseListener(LoginPanel owner) {
		super(owner);
	}
}
