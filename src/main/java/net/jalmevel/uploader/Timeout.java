package net.jalmevel.uploader;

import java.util.Date;

/**
 * Measures whether a fixed number of milliseconds has passed since construction; e.g. 5000 from
 * start 1000 expires only after 6000.
 */
public class Timeout
{
    public Timeout(long timeout)
    {
        super();
        this.timeoutMillis = timeout;
    }

    long startTime = new Date().getTime();
    long timeoutMillis;

    public boolean isExpired()
    {
        long now = new Date().getTime();
        return (startTime + timeoutMillis) < now;
    }
}
