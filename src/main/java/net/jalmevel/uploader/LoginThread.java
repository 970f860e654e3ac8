/*
 * Performs an email-and-password login on a background thread. It checks the fields, posts a UTF-8
 * form to LoginPanel.loginUrl and parses the JSON reply with Gson. For an account result it copies
 * status, feature flags, token and profile into LoginPanel statics and preferences, updates the
 * shared UI singletons, resumes the three upload queues and starts PostLoginThread. LoginDoneTask
 * is then posted to the event thread. Each run builds its own HttpClient, and the finally block
 * shuts it down however the try ends.
 */
package net.jalmevel.uploader;

import com.google.gson.Gson;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.jalmevel.domain.JsonAccount808;
import net.jalmevel.domain.JsonGeneral;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class LoginThread extends Thread {
	
	/**
	 * Supplies the input fields, errorLabel, loginCardPanel, logger and sha512 that run relies on.
	 */
	private final LoginPanel owner;

	LoginThread(LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		super.run();
		// An empty email or password stops the attempt before any request is made.
		if (owner.passwordField.getPassword().length == 0 
				|| owner.emailField.getText().length() == 0) {
			owner.errorLabel.setText("<html>Please provide your email and password</html>");
			owner.loginCardPanel.validate();
			return;
		}
		
		owner.errorLabel.setText("Logging in...");
		// start is taken before the client is built, so the slow-login check below counts client
		// setup, the request and the account handling up to that point.
		Date start = new Date();
		HttpClient httpClient = UploaderUtils.createHttpClient();
		HttpPost httpPost = new HttpPost(LoginPanel.loginUrl);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("email", owner.emailField.getText()));
		
		// With a company account code only the hashed password is sent
		if (Image32Uploader.customization != null 
				&& Image32Uploader.customization.getCompany_accountcode() != null) {
			// With ac present the server receives the hash in hp and no plain password field.
			pairs.add(new BasicNameValuePair("ac", Image32Uploader.customization.getCompany_accountcode()));
			String encodedPw = "";
			try {
				// The password chars become a String and then UTF-8 bytes, which are hashed by
				// owner.sha512 and Base64-encoded into ASCII text.
				encodedPw = Base64.encodeBase64String(owner.sha512(new String(
						owner.passwordField.getPassword()).getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e2) {
				// On the encoding error hp is sent as an empty string rather than aborting the
				// login.
				encodedPw = "";
			}
			pairs.add(new BasicNameValuePair("hp", encodedPw));
		} else {
			// Without a company account code the plain password is sent in the password field.
			pairs.add(new BasicNameValuePair("password", 
					new String(owner.passwordField.getPassword())));
		}
		
		// ft and fv are fixed strings naming the caller and the action. v and vn carry a fixed
		// version string and LoginPanel.versionCode.
		pairs.add(new BasicNameValuePair("ft", "uploader"));
		pairs.add(new BasicNameValuePair("fv", "login"));
		pairs.add(new BasicNameValuePair("v", "1.0.2.b"));
		pairs.add(new BasicNameValuePair("vn", LoginPanel.versionCode));
		
		// clientIdentifier is normally present because StartupTask generates and stores it when it
		// is missing.
		String clientIdentifier = LoginPanel.prefs.get("clientIdentifier", null);
		pairs.add(new BasicNameValuePair("c", clientIdentifier));
		UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(pairs,
				Consts.UTF_8);
		httpPost.setEntity(uefe);
		try {
			// An IOException anywhere from here to the end of the try is reported as a connection
			// problem. Other exceptions are logged and shown as a generic failure.
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			// The JSON body is decoded as UTF-8. readLine drops line breaks, which the JSON parse
			// does not need.
			InputStreamReader reader = new InputStreamReader(instream, Consts.UTF_8);
			BufferedReader in = new BufferedReader(reader);
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = in.readLine()) != null) {
				builder.append(line);
			}

			Gson gson = new Gson();
			JsonGeneral jg = gson.fromJson(builder.toString(), JsonGeneral.class);
			// The result is written back to JSON text so that it can be parsed again as an
			// account. A missing result stays null.
			String jsonResult = jg.getResult() == null ? null : gson.toJson(jg.getResult());
			// A server message is shown for success and failure alike, wrapped in html so the
			// label can wrap long text.
			if (jg.getMsg() != null) {
				owner.errorLabel.setText("<html>"+jg.getMsg()+"</html>");
			}
			
			// On failure the message above stays visible in errorRed, and LoginDoneTask is not
			// posted.
			if (! jg.getSuccess()) {
				owner.errorLabel.setForeground(UploaderUtils.errorRed);
				owner.loginCardPanel.validate();
				return;
			}
			
			// Only an account reply is processed. Any other type skips ahead to posting
			// LoginDoneTask below.
			if (jg.getType().equals("account")) {
				if (jsonResult != null) {
					JsonAccount808 account = gson.fromJson(jsonResult, JsonAccount808.class);
					if (account != null) {
						// The partner check lowercases the value and matches the marker text
						// anywhere in it. The pref is written only on a match.
						if (account.getLoginPartner() != null && account.getLoginPartner().toLowerCase().indexOf("doximity") != -1) {
							LoginPanel.doximityEnabled = true;
							LoginPanel.prefs.put("doximityEnabled", "on");
							
						} else {
							LoginPanel.doximityEnabled = false;
						}
						
						owner.errorLabel.setForeground(Color.BLACK);
						owner.errorLabel.setText("Login success");
						owner.logMessage("Login success");
						// Counting down loginLatch releases any thread waiting for a login.
						LoginPanel.loginLatch.countDown();
						LoginPanel.authenticated.set(true);
						LoginPanel.accountStatus= account.getStatus();
						// authInProgress is true only when the tens digit of accountStatus is 2. A
						// status of 23 floors to 2 and sets it, while 31 gives 3 and clears it.
						double tens = (double) Math.floor((double)(LoginPanel.accountStatus / 10));
						if (tens == 2f) {
							LoginPanel.authInProgress.set(true);
						} else {
							LoginPanel.authInProgress.set(false);
						}
						
						// Each feature check here and below treats a null features value as the
						// feature being absent.
						if (account.getFeatures() != null && account.getFeatures().indexOf("preserve-original") != -1) {
							// If turning this setting on would affect queued uploads in any of the
							// three queues, sendOriginalEnabled is left as it was and the user is asked to
							// restart. The pref is still updated.
							if (LoginPanel.sendOriginalEnabled == false 
									&& (BrowsePanel.getInstance().contentView.taskQueue.size() > 0 
									|| CdLookupPanel.getInstance().contentView.taskQueue.size() > 0 
									|| DicomPushPanel.getInstance().uploadPanel.taskQueue.size() > 0)) {
								// The dialog is modal, so this login thread waits here until the
								// user dismisses it.
								JOptionPane.showMessageDialog(Image32Uploader.getInstance(), "An update in your system setting requires this Uploader to be restarted. please close the applicationa and run Uploader again.");
							} else {
								LoginPanel.sendOriginalEnabled = true;
							}
							
							LoginPanel.prefs.put("sendOriginalEnabled", "yes");
							
						} else {
							
							// This is the same rule when the feature is absent: with items queued,
							// sendOriginalEnabled stays true until a restart.
							if (LoginPanel.sendOriginalEnabled == true 
									&& (BrowsePanel.getInstance().contentView.taskQueue.size() > 0 
									|| CdLookupPanel.getInstance().contentView.taskQueue.size() > 0 
									|| DicomPushPanel.getInstance().uploadPanel.taskQueue.size() > 0)) {
								JOptionPane.showMessageDialog(Image32Uploader.getInstance(), "An update in your system setting requires this Uploader to be restarted. please close the applicationa and run Uploader again.");
							} else {
								LoginPanel.sendOriginalEnabled = false;
							}
							
							LoginPanel.prefs.put("sendOriginalEnabled", "no");
						}
						// store-phi also switches textCheckEnabled off. Without store-phi, textCheckEnabled is
						// left unchanged.
						if (account.getFeatures() != null && account.getFeatures().indexOf("store-phi") != -1) {
							LoginPanel.sendPhiEnabled = true;
							LoginPanel.textCheckEnabled = false;
						} else {
							LoginPanel.sendPhiEnabled = false;
						}
						
						// usePatientIdAsSubjectId and sendUnsupportedRaw are plain switches: a
						// present feature sets the flag and an absent one clears it.
						if (account.getFeatures() != null && account.getFeatures().indexOf("use-patientId-as-subjectId") != -1) {
							LoginPanel.usePatientIdAsSubjectId= true;
						} else {
							LoginPanel.usePatientIdAsSubjectId= false;
						}
						
						if (account.getFeatures() != null && account.getFeatures().indexOf("send-ns-raw") != -1) {
							LoginPanel.sendUnsupportedRaw = true;
						} else {
							LoginPanel.sendUnsupportedRaw = false;
						}
						
						// The account fields are copied to LoginPanel statics and then persisted.
						// The stored token lets StartupTask attempt a token login on the next
						// start without the password.
						LoginPanel.sendingId = account.getSendingId();
						LoginPanel.refreshToken = account.getToken();
						LoginPanel.lastCheckTime = account.getExpires();
						LoginPanel.userName = account.getName();
						LoginPanel.profilePic = account.getProfilePic();
						
						// The email is saved so StartupTask can prefill emailField next time.
						LoginPanel.prefs.put("email", owner.emailField.getText());
						LoginPanel.prefs.put("token", account.getToken());
						LoginPanel.prefs.putLong("expire", account.getExpires());
						LoginPanel.prefs.put("everLogedIn", "yes");
						// The sendPHIEnabled and sendUnsupportedRaw prefs store yes or no from the
						// flags just computed, so they must follow the feature checks.
						LoginPanel.prefs.put("sendPHIEnabled", LoginPanel.sendPhiEnabled ? "yes" : "no");
						LoginPanel.prefs.put("sendUnsupportedRaw", LoginPanel.sendUnsupportedRaw ? "yes" : "no");
						Image32Uploader.getInstance().fileExplorerPanel.userNameLabel.setText(account.getName());
						Image32Uploader.getInstance().validationPanel.refresh();
						// An unequal latest version opens the about card with an update notice and
						// an equal one hides the notice. A null version leaves the about panel
						// untouched.
						if (account.getLatestUploaderVersion() != null && ! account.getLatestUploaderVersion().equals(LoginPanel.appVersion)) {
							ImageUploaderPanel.getInstance().showCard("about");
							ImageUploaderPanel.getInstance().aboutTab.select();
							AboutPanel.getInstance().showUpdateNotice(account.getLatestUploaderVersion());
						} else if (account.getLatestUploaderVersion() != null && account.getLatestUploaderVersion().equals(LoginPanel.appVersion)) {
							AboutPanel.getInstance().hideUpdateNotice();
						}
						// PostLoginThread is started only after all the session statics above are
						// set.
						new PostLoginThread().start();
						
						// The queued uploads in all three panels resume after the token and
						// feature flags have been updated.
						BrowsePanel.getInstance().contentView.resumeUploads();
						CdLookupPanel.getInstance().contentView.resumeUploads();
						DicomPushPanel.getInstance().uploadPanel.resumeUploads();
						
						// A slow login hands the server route to the upload queues once
						Date end = new Date();
						// The 3000 ms limit is measured from before the request. Once routeBackedOff
						// is set, later slow logins skip this block.
						if (end.getTime() - start.getTime() > 3000) {
							// Example: a login taking 3500 ms sets slowLogin and routeBackedOff
							// and asks each queue to back off the route to siteHost on httpsPort.
							// A login taking 2000 ms does nothing here.
							if (! LoginPanel.routeBackedOff.get()) {
								LoginPanel.slowLogin = true;
								LoginPanel.routeBackedOff.set(true);
								// A failure while building the route or backing off is swallowed,
								// so it cannot turn a completed login into an error.
								try {
									HttpHost host = new HttpHost(LoginPanel.siteHost, LoginPanel.httpsPort);
									HttpRoute route = new HttpRoute(host);
									CdLookupPanel.getInstance().contentView.backOff(route);
									BrowsePanel.getInstance().contentView.backOff(route);
									DicomPushPanel.getInstance().uploadPanel.backOff(route);
								} catch (Exception e) {
								}

							}
						}
	
						// A customization with a large logo takes precedence, and the account logo
						// and organization details are then left untouched.
						if (Image32Uploader.customization != null 
								&& Image32Uploader.customization.getLogo_large() != null) {
							
						} else {
							// The account logo is used only when it is non-null, non-empty and not
							// the literal text null.
							if (account.getAccountLogo() != null 
									&& account.getAccountLogo().length() > 0
									&& ! account.getAccountLogo().equals("null")) {
								LoginPanel.organizationLogoUrl = account.getAccountLogo();
								LoginPanel.organizationCode = account.getOrganizationCode();
								LoginPanel.organizationName = account.getOrganization();
								// HTML entities in the organization name are decoded before
								// display, so &amp; becomes &.
								LoginPanel.organizationName = StringEscapeUtils.unescapeHtml(LoginPanel.organizationName);
								if (ImageUploaderPanel.getInstance().orgNameLabel != null) {
									if (LoginPanel.organizationName != null 
											&& ! LoginPanel.organizationName.equals("null")) {
										// A name longer than 16 characters, for example 20, gets
										// boldSmallFont. A name of 16 or fewer gets
										// boldSubtitleFont.
										if (LoginPanel.organizationName.length() > 16) {
											ImageUploaderPanel.getInstance().orgNameLabel.setFont(UploaderUtils.boldSmallFont);
										} else {
											ImageUploaderPanel.getInstance().orgNameLabel.setFont(UploaderUtils.boldSubtitleFont);
										}
										ImageUploaderPanel.getInstance().orgNameLabel.setText(LoginPanel.organizationName);
									}
									ImageUploaderPanel.getInstance().infoPanel.setVisible(true);
								}
								
								// startLogoLoader is called only after organizationLogoUrl,
								// organizationCode and organizationName are stored.
								ImageUploaderPanel.getInstance().logoLabel.setVisible(false);
								LoginPanel.startLogoLoader();
								ImageUploaderPanel.getInstance().hasCustomLogo = true;
							} else {
								// Without an account logo the default logo returns, the
								// organization display is cleared and the stored organization name
								// and code are removed.
								ImageUploaderPanel.getInstance().logoLabel.setVisible(true);
								ImageUploaderPanel.getInstance().orgHeroLabel.setVisible(false);
								
								ImageUploaderPanel.getInstance().orgNameLabel.setText("");
								ImageUploaderPanel.getInstance().infoPanel.setVisible(false);
								LoginPanel.prefs.remove("organizationName");
								LoginPanel.prefs.remove("organizationCode");
								ImageUploaderPanel.getInstance().hasCustomLogo = false;
							}
						}
					}
				} else {
					// An account reply with no result is treated as a server fault, and the raw
					// body is logged at SEVERE.
					owner.logger.log(java.util.logging.Level.SEVERE, builder.toString());
					owner.errorLabel.setForeground(Color.RED);
					owner.errorLabel.setText("Having problem with login, please contact pixelharbor support.");
				}
			}
			// LoginDoneTask is queued for every successful reply, account or not, so the tabs
			// refresh on the event thread.
			SwingUtilities.invokeLater(new LoginDoneTask(this));
			owner.loginCardPanel.validate();
			EntityUtils.consume(entity);
			
		} catch (IOException e) {
			// Connection and read failures get the connection message. The return runs after
			// finally has shut the client down.
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Trouble connecting. Please check your internet connection and try again.");
			return;
		} catch (Exception e) {
			// Any other exception, such as a parse error or a null type, is logged with its stack
			// trace.
			owner.logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Having problem with login, please contact pixelharbor support.");
			return;
		} finally {
			// Clearing pairs drops this list's references to the plain or hashed password once the
			// request is done.
			pairs.clear();
			httpClient.getConnectionManager().shutdown();
		}
    }
}
