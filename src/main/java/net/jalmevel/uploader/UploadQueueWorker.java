/*
 * Runs until the push panel is stopped, taking each pending image from the shared queue and
 * passing it to submitUpload.
 */
package net.jalmevel.uploader;

import java.util.logging.Level;

import net.jalmevel.domain.ImageRecord;

class UploadQueueWorker extends Thread {
	final DicomPushPanel panel;

	UploadQueueWorker(DicomPushPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		super.run();

		while (!panel.stopped) {
			try {
				ImageRecord img = null;


				// An empty queue makes take block until an image arrives, so stopped is checked
				// only between items.
				img = (ImageRecord) DicomPushPanel.pendingImages.poll();

				if (img == null) {
					try {
						img = (ImageRecord) DicomPushPanel.pendingImages.take();
					} catch (InterruptedException e) {
			            DicomPushPanel.LOG.log(Level.WARNING, "", e);
					}
				}

				panel.submitUpload(img);
			} catch (Exception e) {
	            DicomPushPanel.LOG.log(Level.WARNING, "", e);
			}
		}
	}
	
}
