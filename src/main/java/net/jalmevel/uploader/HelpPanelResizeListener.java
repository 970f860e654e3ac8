/*
 * Forwards each resize of the help panel to the main uploader panel, first blocking until the
 * uploader's start-up latch is released.
 */
package net.jalmevel.uploader;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class HelpPanelResizeListener extends ComponentAdapter {
	final HelpPanel panel;

	HelpPanelResizeListener(HelpPanel panel) {
		this.panel = panel;
	}

	@Override
	public void componentResized(ComponentEvent e) {
        try {
        	Image32Uploader.initLatch.await();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
		ImageUploaderPanel.getInstance().scheduleResize();
		
	}

}
