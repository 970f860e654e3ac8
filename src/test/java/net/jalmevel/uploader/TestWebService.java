package net.jalmevel.uploader;

import static net.jalmevel.uploader.StartupTest.find;
import static net.jalmevel.uploader.StartupTest.hasLabel;
import static net.jalmevel.uploader.StartupTest.release;
import static net.jalmevel.uploader.StartupTest.waitFor;

import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;

import javax.swing.SwingUtilities;

import unnamed.ImageButton;
import webservice.WebService;

/**
 * Starts the web service stand-in once per JVM, on the port of -Duploader.baseUrl, with the test
 * accounts (src/test/resources/accounts.json) and its data under target/webservice-data; then the
 * program, once, with no saved settings but a free port for the DICOM Push listener. The tests of
 * a class share the program's singletons, so each one brings it to the state it needs with
 * signedOut() or signIn().
 */
final class TestWebService {

	static WebService service;

	static synchronized WebService start() throws Exception {
		if (service == null) {
			int port = new URI(System.getProperty("uploader.baseUrl")).getPort();
			File accounts = new File(TestWebService.class.getResource("/accounts.json").toURI());
			service = new WebService(port, accounts, new File("target/webservice-data"));
			service.start();
		}
		if (Image32Uploader.instance == null) {
			LoginPanel.prefs.clear();
			// the DICOM Push listener's port, read at start: a free one
			LoginPanel.prefs.put("port", String.valueOf(freePort()));
			Image32Uploader.main(new String[0]);
		}
		waitFor(() -> Image32Uploader.instance.validationPanel != null);
		return service;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Signs out if signed in (Logout link), then shows the home screen and the login overlay. */
	static void signedOut() throws Exception {
		start();
		ImageUploaderPanel panel = ImageUploaderPanel.getInstance();
		if (LoginPanel.authenticated.get()) {
			LoginPanel.logoutRequested.set(false);
			release(panel.logoutButton);
			waitFor(LoginPanel.logoutRequested::get);
		}
		waitFor(() -> panel.loginButton.getParent() == panel.tabPanel);
		release(panel.logoLabel);
		release(panel.loginButton);
		waitFor(() -> LoginPanel.getInstance().isVisible());
	}

	/** Fills in the login card and clicks its Login button. */
	static void typeAndClickLogin(String email, String password) throws Exception {
		LoginPanel login = LoginPanel.getInstance();
		SwingUtilities.invokeAndWait(() -> {
			login.errorLabel.setText("");
			login.emailField.setText(email);
			login.passwordField.setText(password);
		});
		release(find(login, c -> c instanceof ImageButton && hasLabel((Container) c, "Login")));
	}

	/** Signs in with the Login button and waits until the tab bar shows the user. */
	static void signIn(String email, String password) throws Exception {
		typeAndClickLogin(email, password);
		ImageUploaderPanel panel = ImageUploaderPanel.getInstance();
		waitFor(() -> panel.userNameLabel.getParent() == panel.tabPanel);
	}
}
