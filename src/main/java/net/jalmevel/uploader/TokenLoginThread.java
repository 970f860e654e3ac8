/*
 * Logs in with a token on a background thread. It posts t, an optional ct from
 * LoginPanel.doximityToken and fixed version fields to LoginPanel.tokenLoginUrl, then parses the
 * JSON with Gson. For an account with a non-empty token it marks the session signed in, copies
 * status, token, profile and feature flags into LoginPanel statics and preferences, and resumes
 * the upload queues. It also updates the organization display and posts TokenLoginDoneTask. Every
 * other outcome, except losing the signed-in race, ends by showing the login panel.
 */
package net.jalmevel.uploader;

import com.google.gson.Gson;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import net.jalmevel.domain.JsonAccount808;
import net.jalmevel.domain.JsonGeneral;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class TokenLoginThread extends Thread {
	
	private final LoginPanel owner;
	/**
	 * When true, ct is sent, the cached-token guard in run is skipped and doximityToken is cleared
	 * on success.
	 */
	final boolean sendCtParam;
	/**
	 * Sent as t. Without sendCtParam, a null or empty token ends run before any request.
	 */
	final String token;

	TokenLoginThread(LoginPanel owner, boolean sendCtParam, String token) {
		this.owner = owner;
		this.sendCtParam = sendCtParam;
		this.token = token;
	}

	@Override
	public void run() {
		super.run();
		if (! sendCtParam) {
			if (token == null || token.length() == 0 || LoginPanel.signedIn.get() 
					|| LoginPanel.logoutRequested.get()) {
				// no cached token, already signed in or logged out
				return;
			}
		}
		// Set only after the whole account path has run. The final check uses it to decide whether
		// to show the login panel.
		boolean loginSuccess = false;
		HttpClient httpClient = UploaderUtils.createHttpClient();
		HttpPost httpPost = new HttpPost(LoginPanel.tokenLoginUrl);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("t", token));
		// ct carries the doximityToken that DoximityLoginAction generated and put in the browser
		// URL.
		if (sendCtParam) pairs.add(new BasicNameValuePair("ct", LoginPanel.doximityToken));
		pairs.add(new BasicNameValuePair("ft", "uploader"));
		pairs.add(new BasicNameValuePair("fv", "loginWithToken"));
		pairs.add(new BasicNameValuePair("v", "1.0.2.b"));
		pairs.add(new BasicNameValuePair("vn", LoginPanel.versionCode));
		
		String clientIdentifier = LoginPanel.prefs.get("clientIdentifier", null);
		pairs.add(new BasicNameValuePair("c", clientIdentifier));
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			InputStreamReader reader = new InputStreamReader(instream, Consts.UTF_8);
			BufferedReader in = new BufferedReader(reader);
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = in.readLine()) != null) {
				builder.append(line);
			}

			Gson gson = new Gson();
			JsonGeneral jg = gson.fromJson(builder.toString(), JsonGeneral.class);
			// A missing result serializes to the JSON text null, which Gson parses back to a null
			// account, so the account check below covers it.
			String jsonResult = gson.toJson(jg.getResult());
			// A failed reply writes nothing to errorLabel. The login panel is shown here, and the
			// return skips the final check.
			if (! jg.getSuccess()) {
				owner.loginCardPanel.validate();
				if (! loginSuccess) {
					LoginPanel.getInstance().showPanel();
				}
				return;
			}
			
			if (jg.getType().equals("account")) {
				if (jsonResult != null) {
					JsonAccount808 account = gson.fromJson(jsonResult, JsonAccount808.class);
					// A reply without a token counts as a failure: loginSuccess stays false and
					// the panel is shown after the try.
					if (account != null && account.getToken() != null && account.getToken().length() > 0) {
						// Checking and setting signedIn under its own lock lets only the first of
						// concurrent token logins continue. A later one returns from inside the
						// try, so the login panel is not shown for it.
						synchronized(LoginPanel.signedIn) {
							if (LoginPanel.signedIn.get()) {
								return;
							} else {
								LoginPanel.signedIn.set(true);
							}
						}
						// Releases any thread waiting on LoginPanel.loginLatch.
						LoginPanel.loginLatch.countDown();
						LoginPanel.authenticated.set(true);
						owner.logMessage("Token Login success");
						LoginPanel.sendingId = account.getSendingId();
						LoginPanel.refreshToken = account.getToken();
						LoginPanel.accountStatus= account.getStatus();
						// authInProgress is true only for a status whose tens digit is 2, such as
						// 25 but not 30.
						double tens = (double) Math.floor((double)(LoginPanel.accountStatus / 10));
						if (tens == 2f) {
							LoginPanel.authInProgress.set(true);
						} else {
							LoginPanel.authInProgress.set(false);
						}
						// The refreshed token and its expiry are stored so the next start can log
						// in again with them.
						LoginPanel.lastCheckTime = account.getExpires();
						LoginPanel.prefs.put("everLogedIn", "yes");
						LoginPanel.prefs.put("token", account.getToken());
						LoginPanel.prefs.putLong("expire", account.getExpires());
						LoginPanel.userName = account.getName();
						LoginPanel.profilePic = account.getProfilePic();
						// The version is kept in latestUploaderVersion because TokenLoginUpdateTask reads it from
						// there on the event thread.
						LoginPanel.latestUploaderVersion = account.getLatestUploaderVersion();
						
						Image32Uploader.getInstance().fileExplorerPanel.userNameLabel.setText(account.getName());
						Image32Uploader.getInstance().validationPanel.refresh();
						// A differing version is shown through TokenLoginUpdateTask on the event
						// thread and an equal one hides the notice here. A null version changes
						// nothing.
						if (account.getLatestUploaderVersion() != null && ! account.getLatestUploaderVersion().equals(LoginPanel.appVersion)) {
							SwingUtilities.invokeLater(new TokenLoginUpdateTask(this));
						} else if (account.getLatestUploaderVersion() != null && account.getLatestUploaderVersion().equals(LoginPanel.appVersion)) {
							AboutPanel.getInstance().hideUpdateNotice();
						}
						new PostLoginThread().start();
						
						// Here sendOriginalEnabled follows the flag directly, with no check for queued
						// uploads.
						if (account.getFeatures() != null && account.getFeatures().indexOf("preserve-original") != -1) {
							LoginPanel.sendOriginalEnabled = true;
						} else {
							LoginPanel.sendOriginalEnabled = false;
						}
						
						// store-phi also switches textCheckEnabled off.
						if (account.getFeatures() != null && account.getFeatures().indexOf("store-phi") != -1) {
							LoginPanel.sendPhiEnabled = true;
							LoginPanel.textCheckEnabled = false;
						} else {
							LoginPanel.sendPhiEnabled = false;
						}
						
						// send-ns-raw and use-patientId-as-subjectId map directly to their flags,
						// and a null features value clears both.
						if (account.getFeatures() != null && account.getFeatures().indexOf("send-ns-raw") != -1) {
							LoginPanel.sendUnsupportedRaw = true;
						} else {
							LoginPanel.sendUnsupportedRaw = false;
						}
						
						if (account.getFeatures() != null && account.getFeatures().indexOf("use-patientId-as-subjectId") != -1) {
							LoginPanel.usePatientIdAsSubjectId= true;
						} else {
							LoginPanel.usePatientIdAsSubjectId= false;
						}
						
						BrowsePanel.getInstance().contentView.resumeUploads();
						CdLookupPanel.getInstance().contentView.resumeUploads();
						DicomPushPanel.getInstance().uploadPanel.resumeUploads();
						
						// doximityToken is cleared once used, so a later ct login needs a fresh
						// token from DoximityLoginAction.
						if (sendCtParam) {
							LoginPanel.doximityToken = null;
						}
							
						// A customization with a large logo takes precedence and leaves the
						// account logo data untouched.
						if (Image32Uploader.customization != null 
								&& Image32Uploader.customization.getLogo_large() != null) {
							
						} else {
							if (account.getAccountLogo() != null 
									&& account.getAccountLogo().length() > 0
									&& ! account.getAccountLogo().equals("null")) {
								LoginPanel.organizationLogoUrl = account.getAccountLogo();
								LoginPanel.organizationCode = account.getOrganizationCode();
								LoginPanel.organizationName = account.getOrganization();
								LoginPanel.organizationName = StringEscapeUtils.unescapeHtml(LoginPanel.organizationName);
								if (ImageUploaderPanel.getInstance().orgNameLabel != null) {
									if (LoginPanel.organizationName != null 
											&& ! LoginPanel.organizationName.equals("null")) {
										// A name of 20 characters gets boldSmallFont, while 16 or
										// fewer get boldSubtitleFont.
										if (LoginPanel.organizationName.length() > 16) {
											ImageUploaderPanel.getInstance().orgNameLabel.setFont(UploaderUtils.boldSmallFont);
										} else {
											ImageUploaderPanel.getInstance().orgNameLabel.setFont(UploaderUtils.boldSubtitleFont);
										}
										ImageUploaderPanel.getInstance().orgNameLabel.setText(LoginPanel.organizationName);
									}
									ImageUploaderPanel.getInstance().infoPanel.setVisible(true);
								}
								
								ImageUploaderPanel.getInstance().logoLabel.setVisible(false);
								LoginPanel.startLogoLoader();
								ImageUploaderPanel.getInstance().hasCustomLogo = true;
							} else {
								// Without an account logo the default logo returns, the
								// organization display is cleared and the stored organizationName
								// is removed.
								ImageUploaderPanel.getInstance().logoLabel.setVisible(true);
								ImageUploaderPanel.getInstance().orgNameLabel.setText("");
								ImageUploaderPanel.getInstance().infoPanel.setVisible(false);
								ImageUploaderPanel.getInstance().orgHeroLabel.setVisible(false);
								LoginPanel.prefs.remove("organizationName");
							}
						}
						
						SwingUtilities.invokeLater(new TokenLoginDoneTask(this));
						loginSuccess= true;
					}
				}
			}
			// Reached on success, on a non-account reply and on an account without a token. In the
			// last two cases loginSuccess is false and the panel is shown after finally.
			owner.loginCardPanel.validate();
			EntityUtils.consume(entity);
		} catch (ConnectException e) {
			// ConnectException is an IOException, so both catches show the same connection
			// message. Other exceptions are logged with their stack trace and get the generic
			// message.
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Trouble connecting. Please check your internet connection and try again.");
		} catch (IOException e) {
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Trouble connecting. Please check your internet connection and try again.");
		} catch (Exception e) {
			owner.logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Having problem with login, please contact pixelharbor support.");
		} finally {
			pairs.clear();
			// Each token login creates its own client, so it is shut down here.
			httpClient.getConnectionManager().shutdown();
		}
		// Connection errors and unfinished account paths end here with the login panel shown.
		// Paths that returned from inside the try do not reach this check.
		if (! loginSuccess) {
			LoginPanel.getInstance().showPanel();
		}
    }
}
