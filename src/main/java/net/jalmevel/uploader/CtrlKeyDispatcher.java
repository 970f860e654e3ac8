/*
 * Records, for every key event in the application, whether Ctrl was held, into the close handler's
 * controlDown flag.
 */
package net.jalmevel.uploader;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

class CtrlKeyDispatcher implements KeyEventDispatcher
{
    CtrlKeyDispatcher(CloseHandler ch, Image32Uploader mw)
    {
        this.handler = ch;
        this.uploader = mw;
    }

    final Image32Uploader uploader;
    final CloseHandler handler;

    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {
        handler.controlDown = keyEvent.isControlDown();
        // Returning false lets the event continue through normal dispatch.
        return false;
    }
}
