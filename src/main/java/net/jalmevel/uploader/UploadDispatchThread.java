package net.jalmevel.uploader;

import java.util.logging.Level;

import net.jalmevel.domain.ImageRecord;

/**
 * Consumer of uploadQueue. It waits for startLatch and, until authenticated, for
 * LoginPanel.loginLatch.
 */
class UploadDispatchThread extends Thread{
	
	final UploadPanel owner;
	
	UploadDispatchThread(UploadPanel _owner){
		super();
		this.owner=_owner;
	}
	
	@Override
	public void run() {
		super.run();
		
		while(true){
			if(owner.cancelled){
				break;
			}
			
			try {
				owner.startLatch.await();
				
				if(!LoginPanel.authenticated.get()){
					owner.statusLabel.setText("waiting for login");
					LoginPanel.loginLatch.await();
				}
				
				ImageRecord record = owner.uploadQueue.poll();
				
				if(record==null){
					try {
						record=owner.uploadQueue.take();						
					} catch (InterruptedException e) {
						UploadPanel.log.log(Level.WARNING,"",e);
						continue;
					}
				}
				
				// The end-of-queue record ends the run once both queues are empty and the full scan is
				// done, with finishUpload called before reset. Until then it is requeued every 5
				// s.
				if(!record.getEndOfQueue()){
					if(record!=null){
						owner.submitUpload(record);
					}
				}
				else{
					//end of queue
					if(owner.uploadQueue.size()>0 || owner.processQueue.size()>0 || !owner.studyList.fullScan.get()){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							UploadPanel.log.log(Level.WARNING,"",e);
						}
						owner.uploadQueue.put(record);
					}
					else{
						owner.cancelled=true;
						owner.finishUpload();
						owner.reset();
						Thread.currentThread().interrupt();
						break;
					}
				}
			} catch (Exception e) {
				UploadPanel.log.log(Level.WARNING,"",e);
			}
		}
	}
}
