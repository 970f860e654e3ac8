package net.jalmevel.uploader;

import java.util.Date;

import unnamed.Callback;

/**
 * Opens a history row's study link in the browser when clicked, appending the login refresh token
 * as a "t" parameter only when a token is present and LoginPanel.lastCheckTime is not earlier than
 * the current time.
 */
class OpenViewerListener implements Callback
{
    OpenViewerListener(HistoryPanel hp, String url)
    {
        this.panel = hp;
        this.url = url;
    }

    final String url;
    final HistoryPanel panel;

    public void execute()
    {
        String linkUrl = url;
        
        // if we're logged in and the token's not expired
        if (
            LoginPanel.refreshToken != null
            && LoginPanel.refreshToken.length() > 0
            &&
            LoginPanel.lastCheckTime >= new Date().getTime()
        )
        {
            linkUrl += "&t=" + LoginPanel.refreshToken;            
        }
                
        UploaderUtils.openInBrowser(linkUrl);
    }
}
