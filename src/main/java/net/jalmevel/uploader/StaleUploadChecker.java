package net.jalmevel.uploader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import net.jalmevel.domain.ImageRecord;

/**
 * Background loop that, every 10 seconds, acts on records not modified for more than 10 seconds,
 * until panel.stopped is set.
 */
class StaleUploadChecker extends Thread {
	final DicomPushPanel panel;

	StaleUploadChecker(DicomPushPanel panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		super.run();

		while (!panel.stopped) {
			try {
				// Waits on the login latch whenever not authenticated.
				if (!LoginPanel.authenticated.get()) {
					LoginPanel.loginLatch.await();
				}

				ArrayList<ImageRecord> stale = new ArrayList<ImageRecord>();

				// Stale records are collected while holding the map's lock and handled after it is
				// released, so uploads and status updates never run under that lock.
				synchronized (panel.storedImages) {
					Iterator<Map.Entry<String, ImageRecord>> iterator = panel.storedImages.entrySet().iterator();

					long now = (new Date()).getTime();

					while (iterator.hasNext()) {
						Map.Entry<String, ImageRecord> entry = iterator.next();
						ImageRecord record = entry.getValue();

						if (record != null 
								&& record.getLastModified() != null 
								&& (now - record.getLastModified().getTime() > 10000)) {
							stale.add(record);
						}
					}
				}

				for (ImageRecord r : stale) {
					// Stage 6 only refreshes the shown status, stage 7 is skipped, and any other
					// stage is uploaded again.
					if (r.getStage() == 6) {
						panel.showUploadStatus(r);
					} else if (r.getStage() == 7) {
						// records in this state are left alone
					} else {
						panel.markStudyComplete(r);
					}
				}

				Thread.sleep(10000);
			} catch (Exception e) {
	            DicomPushPanel.LOG.log(Level.WARNING, "", e);
			}
		}
	}
	
}
