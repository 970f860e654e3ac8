/*
 * Forwards resize events of the history list to ImageUploaderPanel's scheduleResize, first
 * blocking until Image32Uploader.initLatch is released.
 */
package net.jalmevel.uploader;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class RefreshOnResize extends ComponentAdapter
{
    RefreshOnResize(HistoryPanel hp)
    {
        this.historyPanel = hp;
    }

    final HistoryPanel historyPanel;

    public void componentResized(ComponentEvent e)
    {
        try
        {
            // The listener's thread waits here until the latch reaches zero; if interrupted it
            // logs and schedules the resize anyway.
            Image32Uploader.initLatch.await();
        } catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }
        ImageUploaderPanel.getInstance().scheduleResize();
    }
}
