/*
 * Passes every resize of the component it listens to straight to ImageUploaderPanel's
 * scheduleResize, without waiting for startup.
 */
package net.jalmevel.uploader;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeAdapter extends ComponentAdapter
{
    ResizeAdapter(Image32Uploader uploader)
    {
        this.uploader = uploader;
    }

    final Image32Uploader uploader;

    public void componentResized(ComponentEvent e)
    {
        ImageUploaderPanel.getInstance().scheduleResize();
    }
}
