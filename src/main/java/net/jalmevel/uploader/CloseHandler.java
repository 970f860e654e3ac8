/*
 * Handles the main window's close request by saving history, flushing error reports, then exiting
 * only after confirmation or when Ctrl is held. The constructor disables Swing's automatic close
 * and registers a global key dispatcher that keeps controlDown current, so windowClosing can read
 * it. Window bounds are written to the uploader's preferences just before the process exits.
 */
package net.jalmevel.uploader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

class CloseHandler extends WindowAdapter
{
    public CloseHandler(Image32Uploader uploader, JFrame frame)
    {
        this.uploader = uploader;
        this.frame = frame;
        // Without DO_NOTHING_ON_CLOSE the frame would close even when the user answers No.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        KeyboardFocusManager kfm =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(new CtrlKeyDispatcher(this, uploader));
    }

    boolean controlDown = false;
    private Component frame = null;
    final Image32Uploader uploader;

    public void windowClosing(WindowEvent e)
    {
        // History is saved and errors flushed before the dialog, so this happens even if the user
        // cancels; failures are ignored so the close still proceeds.
        boolean stop = false;
        try
        {
            HistoryPanel.getInstance().save();
        } catch (Exception e3)
        {
        }

        try
        {
            ErrorReport.flush();
        } catch (Exception e4)
        {
        }

        // Holding Ctrl while closing skips the confirmation and stops at once.
        if (controlDown)
        {
            stop = true;
        } else
        {
            int result = JOptionPane.showConfirmDialog(frame,
                "Are you sure you want to stop Acme Uploader?",
                "Are you sure?",
                JOptionPane.YES_NO_OPTION);
            stop = (result == JOptionPane.YES_OPTION);
        }

        if (stop)
        {
            // Bounds are stored as x, y, w and h integers before System.exit ends the process.
            saveBounds();
            System.exit(0);
        }
    }

    protected void saveBounds()
    {
        Point frameLocation = frame.getLocation();
        uploader.preferences.putInt("x", frameLocation.x);
        uploader.preferences.putInt("y", frameLocation.y);
        Dimension frameSize = frame.getSize();
        uploader.preferences.putInt("w", frameSize.width);
        uploader.preferences.putInt("h", frameSize.height);
    }
}
