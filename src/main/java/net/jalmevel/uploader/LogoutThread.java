/*
 * Logs the session out on a background thread. It resets the login latch and the authenticated
 * flag, then sends a GET with the client id and stored token to LoginPanel.logoutUrl, and on
 * success clears the token, sendingId and password. Whether or not the request succeeds, it then
 * stops and clears the upload views, marks the session signed out with logout requested, and posts
 * LogoutDoneTask.
 */
package net.jalmevel.uploader;

import java.awt.Color;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

class LogoutThread extends Thread {
	
	private final LoginPanel owner;

	LogoutThread(LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		super.run();
		owner.errorLabel.setForeground(Color.BLACK);
		owner.errorLabel.setText("Logging out...");
		ImageUploaderPanel.getInstance().logoutButton.setText("Logging out...");
		HttpClient httpClient = UploaderUtils.createHttpClient();
		// A fresh latch with count 1 makes any later await on loginLatch block until the next
		// successful login counts it down.
		LoginPanel.loginLatch = new CountDownLatch(1);
		
		LoginPanel.authenticated.set(false);
		try {
			String clientIdentifier = LoginPanel.prefs.get("clientIdentifier", null);
			String token = LoginPanel.prefs.get("token", null);
			HttpGet get = new HttpGet(LoginPanel.logoutUrl + "?ft=uploader&fv=0.1&clientIdentifier=" + clientIdentifier + "&token=" + token);

	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for a status of 300 or above, so an HTTP error takes the
			// catch path and the stored token is kept.
			String responseBody = httpClient.execute(get, responseHandler);
			owner.logMessage(responseBody);
			LoginPanel.sendingId = null;
			LoginPanel.prefs.remove("token");
			LoginPanel.refreshToken = null;
			LoginPanel.lastCheckTime = -1L;
			owner.passwordField.setText("");
			owner.loginCardPanel.validate();
			LoginPanel.stopDicomListener();
		} catch (Exception e) {
			e.printStackTrace();
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Trouble connecting. Please check your internet connection and try again.");
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		ImageUploaderPanel.getInstance().logoutButton.setText("Logout");
		AboutPanel.getInstance().clearUpdatePanel();
		CdLookupPanel.getInstance().contentView.stopUploads();
		CdLookupPanel.getInstance().hideLoading();
		DicomPushPanel.getInstance().uploadPanel.stopUploads();
		BrowsePanel.getInstance().contentView.clearStudies();
		BrowsePanel.getInstance().clearStatus();
		owner.errorLabel.setForeground(Color.BLACK);
		owner.errorLabel.setText("");

		LoginPanel.signedIn.set(false);
		// logoutRequested makes a TokenLoginThread without ct return at its guard instead of
		// signing back in.
		LoginPanel.logoutRequested.set(true);
		SwingUtilities.invokeLater(new LogoutDoneTask(this));
    }
}
