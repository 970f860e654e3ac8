/*
 * Collects error text per type in memory and sends it to the report service in background threads.
 * record appends entries under a lock on messages and can mark a type for sending; flush joins all
 * marked types into one report; sendReport sends one type. The three maps are shared with
 * SendAllThread and SendKeyThread.
 */
package net.jalmevel.uploader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorReport
{
    static Logger log = UploaderUtils.createLogger(ErrorReport.class.getName(),
        Level.INFO);
    static final HashMap messages = new HashMap();
    static final HashMap sendFlags = new HashMap();
    static final HashMap lastSent = new HashMap();

    public static void record(String type,
        String report,
        Exception exception,
        boolean sendNow)
    {
        try
        {
            synchronized (messages)
            {
                String updatedMsg = null;
                // Each entry is appended as "\n <millis>\n <report>\n <exception message>",
                // starting a new string when the type has none.
                if (messages.get(type) == null)
                    updatedMsg = "\n "
                        + new Date().getTime()
                        + "\n "
                        + report
                        + "\n "
                        + (exception != null ? exception.getMessage() : "");
                else
                    updatedMsg = (String) messages.get(type)
                        + "\n "
                        + new Date().getTime()
                        + "\n "
                        + report
                        + "\n "
                        + (exception != null ? exception.getMessage() : "");
                messages.put(type, updatedMsg);
                // A type's send flag is only ever set here, never reset to false, until flush
                // clears the map.
                if (sendNow) sendFlags.put(type, true);
            }
        } catch (Exception e)
        {
        }
    }

    public static void flush()
    {
        String msg = "";
        synchronized (messages)
        {

            for (Object item : messages.entrySet())
            {
                Map.Entry me = (Map.Entry) item;
                String key = (String) me.getKey();
                String val = (String) me.getValue();

                // Only types whose flag is Boolean.TRUE are included, each as "type:[text]"; e.g.
                // two flagged types give "a:[...]b:[...]".
                boolean send = sendFlags != null
                    && Boolean.TRUE.equals(sendFlags.get(key));
                if (send)
                {
                    msg += key + ":" + "[" + val + "]";
                }

            }

            // When nothing is flagged nothing is sent or cleared.
            if (msg != null && msg.length() != 0)
            {
                ErrorReport.sendAll(msg);
                // All three maps are emptied right after the send thread starts, including
                // unflagged types, whose text is discarded.
                messages.clear();
                sendFlags.clear();
                lastSent.clear();
            }
        }
    }

    private static void sendAll(String msg)
    {
        Thread sendThread = new SendAllThread(msg);
        sendThread.start();
    }

    public static void sendReport(String type)
    {
        Thread sendThread = new SendKeyThread(type);
        sendThread.start();
    }

    static void logInfo(String msg)
    {
        if (log != null) log.info(msg);
    }
}
