/*
 * Forwards each resize to ImageUploaderPanel.scheduleResize, but first blocks on
 * Image32Uploader.initLatch until startup initialization releases it. An interrupt ends the wait
 * early.
 */
package net.jalmevel.uploader;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeHandler extends ComponentAdapter {
	
	private final AboutPanel aboutPanel;

	ResizeHandler(AboutPanel aboutPanel) {
		this.aboutPanel = aboutPanel;
	}

	@Override
	public void componentResized(ComponentEvent evt) {
		try {
			Image32Uploader.initLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		ImageUploaderPanel.getInstance().scheduleResize();
	}
}
