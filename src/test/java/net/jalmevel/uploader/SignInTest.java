/*
 * Exercises sign-in through the login overlay and the tab bar against the test web service: Enter
 * in the password field, refused passwords, a saved token at start, logout, an update notice and
 * an account code. Before each test, signedOut brings the shared singletons back to the signed-out
 * home with the overlay shown. A sign-in is taken as done once the user name label has moved into
 * the tab panel, and what it saves is checked in LoginPanel.prefs.
 */
package net.jalmevel.uploader;

import static net.jalmevel.uploader.StartupTest.release;
import static net.jalmevel.uploader.StartupTest.waitFor;
import static net.jalmevel.uploader.TestWebService.signIn;
import static net.jalmevel.uploader.TestWebService.typeAndClickLogin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.jalmevel.domain.Customization;

/**
 * The sign-in jobs of the login overlay and the tab bar against the web service stand-in.
 */
class SignInTest {

	LoginPanel login;
	ImageUploaderPanel panel;

	@BeforeEach
	void signedOut() throws Exception {
		TestWebService.signedOut();
		login = LoginPanel.getInstance();
		panel = ImageUploaderPanel.getInstance();
	}

	@Test
	void enterInThePasswordFieldSignsInShowsTheAccountAndSavesTheToken() throws Exception {
		// Removed first, so its reappearance shows the logo was fetched by this sign-in.
		File logo = new File(LoginPanel.dataDirectory, "TESTCLINIC.png");
		logo.delete();
		SwingUtilities.invokeAndWait(() -> {
			login.emailField.setText("push@test.example");
			login.passwordField.setText("push-pw");
			// A KEY_PRESSED Enter sent straight to the field on the event thread, with no button
			// click.
			login.passwordField.dispatchEvent(new KeyEvent(login.passwordField, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		waitFor(() -> panel.userNameLabel.getParent() == panel.tabPanel);
		assertFalse(login.isVisible());
		assertEquals("Pat Push", panel.userNameLabel.getText());
		assertEquals("push@test.example", LoginPanel.prefs.get("email", null));
		// The saved token equals the refresh token held in memory, and its expiry lies in the
		// future.
		assertEquals(LoginPanel.refreshToken, LoginPanel.prefs.get("token", null));
		assertTrue(LoginPanel.prefs.getLong("expire", 0) > System.currentTimeMillis());
		// status 21: the DICOM Push tab shows and the listener is started
		assertSame(panel.tabPanel, panel.listenerQueueTab.getParent());
		waitFor(LoginPanel.listenerRunning::get);
		// the organisation's name and logo, kept as <data dir>/<organizationCode>.png
		assertEquals("Test Clinic", panel.orgNameLabel.getText());
		waitFor(() -> logo.exists() && panel.orgHeroLabel.getIcon() != null);
	}

	@Test
	void aWrongOrEmptyPasswordIsRefusedAndChangesNothing() throws Exception {
		typeAndClickLogin("push@test.example", "not-the-password");
		waitFor(() -> login.errorLabel.getText().contains("Incorrect email or password."));
		assertEquals(UploaderUtils.errorRed, login.errorLabel.getForeground());
		// An empty password gets a message of its own.
		typeAndClickLogin("push@test.example", "");
		waitFor(() -> login.errorLabel.getText().contains("Please provide your email and password"));
		assertTrue(login.isVisible());
		assertFalse(LoginPanel.authenticated.get());
		assertNull(LoginPanel.prefs.get("token", null));
	}

	@Test
	void aSavedTokenSignsInAtStartAndAnUnknownOneShowsTheOverlay() throws Exception {
		// An unknown token under the key the sign-in saves to; StartupTask, run on the event
		// thread as at start, must fall back to the overlay.
		LoginPanel.prefs.put("token", "no-such-token");
		LoginPanel.logoutRequested.set(false);
		SwingUtilities.invokeAndWait(new StartupTask(login));
		waitFor(login::isVisible);
		assertFalse(LoginPanel.signedIn.get());

		signIn("plain@test.example", "plain-pw");
		// the next start: a saved token and no sign-in yet
		LoginPanel.authenticated.set(false);
		// This time the token saved by signIn above is used, so the run ends signed in with the
		// overlay hidden.
		SwingUtilities.invokeAndWait(new StartupTask(login));
		waitFor(LoginPanel.signedIn::get);
		assertTrue(LoginPanel.authenticated.get());
		assertFalse(login.isVisible());
		assertEquals("Paul Plain", panel.userNameLabel.getText());
	}

	@Test
	void logoutForgetsTheTokenAndShowsTheSignedOutHome() throws Exception {
		signIn("push@test.example", "push-pw");
		// Kept to show below that the service no longer accepts it.
		String token = LoginPanel.prefs.get("token", null);
		waitFor(LoginPanel.listenerRunning::get);
		release(panel.logoutButton);
		waitFor(() -> panel.loginButton.getParent() == panel.tabPanel);
		assertNull(LoginPanel.prefs.get("token", null));
		assertTrue(panel.homePanel.isShowing());
		// The DICOM Push listener stops with the logout.
		waitFor(() -> !LoginPanel.listenerRunning.get());
		// the service has forgotten the token: signing in with it fails and shows the overlay
		LoginPanel.logoutRequested.set(false);
		login.startAuthentication(token, false);
		waitFor(login::isVisible);
		assertFalse(LoginPanel.authenticated.get());
	}

	@Test
	void aNewerVersionOpensAboutWithTheUpdateNotice() throws Exception {
		// Any value above the 1.0.2 put back in finally; putting it back keeps later sign-ins free
		// of the notice.
		TestWebService.service.latestVersion = "1.0.3";
		try {
			signIn("plain@test.example", "plain-pw");
			waitFor(() -> AboutPanel.getInstance().isShowing()
					&& AboutPanel.getInstance().updatePanel.getComponentCount() > 0);
		} finally {
			TestWebService.service.latestVersion = "1.0.2";
		}
	}

	@Test
	void anAccountCodeSendsTheHashedPasswordWithIt() throws Exception {
		Image32Uploader.customization = new Customization();
		try {
			// With code OTHER the right password is refused and with TC it is accepted, so the
			// code is part of what the service checks.
			Image32Uploader.customization.setCompany_accountcode("OTHER");
			typeAndClickLogin("push@test.example", "push-pw");
			waitFor(() -> login.errorLabel.getText().contains("Incorrect email or password."));
			Image32Uploader.customization.setCompany_accountcode("TC");
			signIn("push@test.example", "push-pw");
		} finally {
			// Reset to null so later tests sign in without a customization.
			Image32Uploader.customization = null;
		}
	}
}
