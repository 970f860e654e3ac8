package net.jalmevel.uploader;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeHandler extends ComponentAdapter {
	
	private final AboutPanel router;

	ResizeHandler(AboutPanel r) {
		this.router = r;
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
