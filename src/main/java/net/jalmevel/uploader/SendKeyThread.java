/*
 * Sends the collected error text of one type to the report service on its own thread, but only if
 * that type is flagged for sending in ErrorReport.sendFlags. The text is taken and reset
 * atomically so later records start a new report.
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

final class SendKeyThread extends Thread
{
    SendKeyThread(String type)
    {
        this.type = type;
    }

    final String type;

    public void run()
    {
        super.run();
        boolean send = (Boolean) ErrorReport.sendFlags.get(type);
        if (!send) return;
        // The send time is recorded for this type before the message is read, even if nothing
        // turns out to be posted.
        ErrorReport.lastSent.put(type, new Date().getTime());

        String msg = null;
        // Reading and resetting under the messages lock means a concurrent record either lands in
        // this report or starts the next one, never lost between.
        synchronized (ErrorReport.messages)
        {
            msg = (String) ErrorReport.messages.get(type);
            // The entry is set to "" rather than removed, so record later appends to the empty
            // string.
            ErrorReport.messages.put(type, "");
        }

        if (msg == null || msg.length() == 0) return;
        HttpClient httpclient = UploaderUtils.createHttpClient();

        // The form carries token, this type, os name and details, encoded as UTF-8.
        HttpPost post = new HttpPost(LoginPanel.reportIssueUrl);
        List nvps = new ArrayList();
        nvps.add(new BasicNameValuePair("token", LoginPanel.refreshToken));
        nvps.add(new BasicNameValuePair("type", type));
        nvps.add(new BasicNameValuePair("os", System.getProperty("os.name")));
        nvps.add(new BasicNameValuePair("details", msg));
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
            while ((line = b.readLine()) != null)
            {
                sb.append(line);
            }
            // The reply lines are joined without separators and logged.
            ErrorReport.logInfo("response: " + sb.toString());
            EntityUtils.consume(entity);
        } catch (Exception e2)
        {
            // On failure the text already taken from the map is not put back.
            e2.printStackTrace();
        } finally
        {
            nvps.clear();
            // The connection manager is shut down in finally on every path after the post is
            // built.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
