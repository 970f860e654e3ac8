package net.jalmevel.uploader;

import java.util.logging.Level;

import net.jalmevel.domain.ImageRecord;

/**
 * Pushes the study, retrying every 10 s while pushStudy returns null and the record stays retryable,
 * then uploads it.
 */
class RetryUploadTask implements Runnable {

	final ImageRecord upload;
	final UploadPanel owner;
	
	RetryUploadTask(UploadPanel _owner,ImageRecord _upload){
		this.owner=_owner;		
		this.upload=_upload;
	}
	
	@Override
	public void run() {
		if(owner.cancelled){
			return;
		}
		
		Boolean pushResult = owner.pushStudy(upload);						
		while(pushResult==null && upload.getRetryable()){
			if(owner.cancelled){
				return;
			}
			try {
				owner.statusLabel.setText("Connecting...");
				Thread.sleep(10000);
			} catch (InterruptedException e) {								
				UploadPanel.log.log(Level.WARNING,"",e);
			}
			pushResult = owner.pushStudy(upload);
		}
		
		if(pushResult!=null && pushResult){
			if(upload.getRetryable()){
				try {
					Boolean uploadResult = owner.uploadWithRetries(upload);
					// A non-null result ends the task. A null result sends the record back to
					// uploadQueue for another attempt.
					if(uploadResult!=null){								
						return;
					}
					
					owner.uploadQueue.put(upload);
				} catch (Exception e) {								
					UploadPanel.log.log(Level.WARNING,"",e);
					owner.pendingStudies.add(upload);
				}
			}
			else{
				owner.onImageDone(upload, false);
			}
		}
		else{
			// A false push, or a loop that ended because the record stopped being retryable, puts the record
			// in pendingStudies.
			owner.pendingStudies.add(upload);
		}
	}
	
}
