package net.jalmevel.uploader;

import java.util.logging.Level;

import net.jalmevel.domain.ImageRecord;

/**
 * Consumer of processQueue. It encodes each record and passes it on to uploadQueue. The end-of-queue
 * record acts as the end marker.
 */
class QueueProcessorThread extends Thread {
	
	final UploadPanel owner;
	
	QueueProcessorThread(UploadPanel _owner){
		super();
		this.owner=_owner;
	}
	
	@Override
	public void run() {
		super.run();
		
		boolean messageShown=false;
		while(true){
			// cancelled is checked once per loop, so a thread blocked in take stops only after the
			// next record arrives.
			if(this.owner.cancelled){
				break;
			}
			boolean countResult=true;
			try {
				if(!messageShown){
					this.owner.statusLabel.setText("Processing...");
				}
				
				// poll returns at once. take then blocks until a record is queued.
				ImageRecord record = this.owner.processQueue.poll();
				
				if(record==null){
					try {
						record=this.owner.processQueue.take();						
					} catch (InterruptedException e) {
						UploadPanel.log.log(Level.WARNING,"",e);
						continue;
					}
				}
				
				messageShown=true;
				
				// The end-of-queue record is requeued every 5 s until both queues are empty and the full
				// scan is done. The thread then marks the owner cancelled, resets it and exits.
				if(!record.getEndOfQueue()){
					
					// Deleted records are encoded only when their thumbnail count differs from
					// their page count.
					if(record!=null 
							&& (!record.getProcessed() 
								|| (record.getThumbnailPaths()!=null && record.getPageCount()!=record.getThumbnailPaths().length))
							){
						
						try {
							this.owner.encodeImage(record,true);
						} catch (Exception ex) {
							if(countResult){
								this.owner.processFailures.addAndGet(1);
							}
						}
					}				
					
					// Records are forwarded even when encoding failed, so the read count and
					// uploads still advance.
					if(record!=null){
						try {
							this.owner.uploadQueue.put(record);
						} catch (InterruptedException e) {
							UploadPanel.log.log(Level.WARNING,"",e);
						}
					}
					if(countResult){	//increase read count
						this.owner.studyList.readCount.addAndGet(1);
						this.owner.studyList.updateProcessProgress();
					}
				
				}
				else{
					//end of queue
					if(this.owner.uploadQueue.size()>0 || this.owner.processQueue.size()>0 || !this.owner.studyList.fullScan.get()){
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							UploadPanel.log.log(Level.WARNING,"",e);
						}
						this.owner.processQueue.put(record);
					}
					else{
						this.owner.cancelled=true;
						this.owner.reset();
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
