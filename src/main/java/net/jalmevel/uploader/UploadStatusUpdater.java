/*
 * Uploads one image record if it still needs it, then rewrites the listener status message on the
 * upload panel.
 */
package net.jalmevel.uploader;

import javax.swing.JLabel;

import net.jalmevel.domain.ImageRecord;

class UploadStatusUpdater implements Runnable {
	final ImageRecord upload;
	final DicomPushPanel panel;

    UploadStatusUpdater(DicomPushPanel panel, ImageRecord upload) {
        this.panel = panel;
        this.upload = upload;
    }

    @Override
    public void run() {
    	// Does nothing once the push panel is stopped.
    	if (panel.stopped) return;
    	
        int numWaiting = 0;

		// Uploads a record that is not processed, or a processed one whose frame path count differs
		// from its page count (for example 3 pages but 2 paths).
		if (upload != null && 
				(!upload.getProcessed() || ((upload.getFramePaths() != null) && (upload.getPageCount() != upload.getFramePaths().length)))
				) {
			// On success the record leaves the pending queue and the queued count drops, for
			// example from 3 to 2; a failure only raises failedCount.
			try {
				panel.uploadImage(upload);
				DicomPushPanel.pendingImages.remove(upload);
				numWaiting = DicomPushPanel.queuedCount.decrementAndGet();
			} catch (Exception err) {
				// Error state
				panel.failedCount.addAndGet(1);
			}
		}

        // Locking the message panel keeps two updaters from rebuilding its contents at once.
        synchronized (panel.uploadPanel.messagePanel) {
            panel.uploadPanel.messagePanel.setVisible(true);
            panel.uploadPanel.messagePanel.removeAll();
            panel.uploadPanel.messagePanel.setBackground(panel.uploadPanel.getBackground());

            // numWaiting stays 0 when nothing was uploaded or the upload failed, so the waiting
            // text shows; with 2 images left, the message reads Uploading 2 images.
            JLabel message = new JLabel(numWaiting > 0 ? ("<html>Status: Uploading " + (numWaiting) + " images<html>") : "<html>Status: Waiting for DICOM Push<html>");
            message.setForeground(UploaderUtils.linkBlue);
            message.setFont(UploaderUtils.regularFont18);

            panel.uploadPanel.messagePanel.add(message,"id listenerMessage,alignx right,gapleft 20,gaptop 20,w 100%");
            panel.uploadPanel.messagePanel.validate();
            panel.uploadPanel.validate();
        }
    }
}
