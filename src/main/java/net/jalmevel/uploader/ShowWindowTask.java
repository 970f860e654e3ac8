package net.jalmevel.uploader;

import javax.swing.JFrame;

/**
 * Restores the main window from minimised, shows it, brings it to the front and repaints it.
 */
final class ShowWindowTask implements Runnable
{
    public void run()
    {
        Image32Uploader.getInstance().setState(JFrame.NORMAL);
        Image32Uploader.getInstance().setVisible(true);
        Image32Uploader.getInstance().toFront();
        Image32Uploader.getInstance().repaint();
    }
}
