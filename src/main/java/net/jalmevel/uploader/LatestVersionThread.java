/*
 * Asks the server for the newest uploader version on a background thread. It posts a fixed v form
 * field to LoginPanel.latestVersionUrl, reads the reply line by line and parses it with Gson as
 * JsonGeneral. A successful version reply that differs from LoginPanel.appVersion switches
 * ImageUploaderPanel to the about card and has AboutPanel show the update notice. Connection
 * problems are written to the owner's errorLabel.
 */
package net.jalmevel.uploader;

import com.google.gson.Gson;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import net.jalmevel.domain.JsonGeneral;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

class LatestVersionThread extends Thread {
	
	private final LoginPanel owner;

	LatestVersionThread(LoginPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// super.run() has no effect here because the thread is created without a Runnable target.
		super.run();
		HttpClient httpClient = UploaderUtils.createHttpClient();
		HttpPost httpPost = new HttpPost(LoginPanel.latestVersionUrl);
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("v", "1.0.2.b"));
		UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(pairs, Consts.UTF_8);
		httpPost.setEntity(uefe);
		try {
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			InputStreamReader reader = new InputStreamReader(instream);
			BufferedReader in = new BufferedReader(reader);
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = in.readLine()) != null) {
				builder.append(line);
			}

			Gson gson = new Gson();
			JsonGeneral jg = gson.fromJson(builder.toString(), JsonGeneral.class);
			// The result comes back as JSON text, so a string keeps its quotes until they are
			// stripped below: "\"1.0.3\"" becomes "1.0.3". A missing result stays null.
			String jsonResult = jg.getResult() == null ? null : gson.toJson(jg.getResult());
			// A failed reply returns without touching the UI, and the finally block still shuts
			// the client down.
			if (! jg.getSuccess()) {
				return;
			}
			
			if (jg.getType().equals("version")) {
				if (jsonResult != null) {
					String latestVersion = jsonResult;
					if (latestVersion != null) {
						latestVersion = latestVersion.trim().replaceAll("\"", "");
						// Any difference from appVersion shows the notice, whether the reply is
						// newer or older. A string left empty after quote removal does nothing.
						if (latestVersion.length() != 0 && ! latestVersion.equals(LoginPanel.appVersion)) {
							ImageUploaderPanel.getInstance().showCard("about");
				    		ImageUploaderPanel.getInstance().aboutTab.select();
							AboutPanel.getInstance().showUpdateNotice(latestVersion);
						}
					}
				}
			}
			// Consuming the entity releases its content stream before finally shuts the connection
			// manager down.
			EntityUtils.consume(entity);
		} catch (ConnectException e) {
			//error connecting to server
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Please check your connection");
		} catch (Exception e) {
			// Any other failure, including an unparseable reply, prints its stack trace and shows
			// the longer connection message.
			e.printStackTrace();
			owner.errorLabel.setForeground(Color.RED);
			owner.errorLabel.setText("Trouble connecting. Please check your internet connection and try again.");
		} finally {
			// finally also runs on the early return for a failed reply, so the connection manager
			// is shut down on every path through the try.
			pairs.clear();
			httpClient.getConnectionManager().shutdown();
		}
    }
}
