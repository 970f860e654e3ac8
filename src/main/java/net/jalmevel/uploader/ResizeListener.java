/*
 * On each resize, waits for Image32Uploader.initLatch, then asks ImageUploaderPanel to schedule a
 * resize only if the parent is visible and the widths differ by more than 20 pixels, as with 800
 * against 770.
 */
package net.jalmevel.uploader;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter {
	final StudyListPanel owner;

	ResizeListener(final StudyListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void componentResized(final ComponentEvent e) {

		try {
			Image32Uploader.initLatch.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		if (owner.self.isParentVisible()) {
			if (Math.abs(Image32Uploader.instance.getWidth() - owner.self.getWidth()) > 20) {

				ImageUploaderPanel.getInstance().scheduleResize();

			}

		}
	}
}
