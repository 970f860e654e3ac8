/*
 * Posts one combined error report, built by ErrorReport.flush, to the report service on its own
 * thread and logs the server's reply.
 */
package net.jalmevel.uploader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

final class SendAllThread extends Thread
{
    SendAllThread(String msg)
    {
        this.details = msg;
    }

    final String details;

    public void run()
    {
        super.run();
        // The send time is recorded under "all" before the empty check, so it is set even when
        // nothing is posted.
        ErrorReport.lastSent.put("all", new Date().getTime());

        if (details == null || details.length() == 0) return;
        HttpClient httpclient = UploaderUtils.createHttpClient();

        // Fields token, type "uploader-all", os name and details are form-encoded as UTF-8 to
        // LoginPanel.reportIssueUrl.
        HttpPost post = new HttpPost(LoginPanel.reportIssueUrl);
        List nvps = new ArrayList();
        nvps.add(new BasicNameValuePair("token", LoginPanel.refreshToken));
        nvps.add(new BasicNameValuePair("type", "uploader-all"));
        nvps.add(new BasicNameValuePair("os", System.getProperty("os.name")));
        nvps.add(new BasicNameValuePair("details", details));
        post.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

        HttpResponse response = null;

        try
        {
            response = httpclient.execute(post);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            InputStreamReader reader = new InputStreamReader(is);
            BufferedReader b = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line = "";
            // Response lines are joined with no separator before being logged.
            while ((line = b.readLine()) != null)
            {
                sb.append(line);
            }
            ErrorReport.logInfo("response: " + sb.toString());
            // The entity is consumed after reading, so the connection can be released before
            // shutdown.
            EntityUtils.consume(entity);
        } catch (Exception e2)
        {
            // Errors are only printed; the report is not retried and the flushed messages are
            // already cleared.
            e2.printStackTrace();
        } finally
        {
            nvps.clear();
            // Shutting down the connection manager in finally frees this client's connections
            // whether or not the post succeeded.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
