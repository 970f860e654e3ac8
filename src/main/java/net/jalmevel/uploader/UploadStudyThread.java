package net.jalmevel.uploader;

import java.io.File;

import net.jalmevel.domain.ImageRecord;

/**
 * Registers or detects a study's files while the study panel's studyMode is off.
 */
class UploadStudyThread extends Thread{
	
	final ImageRecord upload;
	
	final DicomStructureDetection owner;
	
	UploadStudyThread(DicomStructureDetection _owner,ImageRecord _upload){
		this.owner=_owner;
		
		this.upload=_upload;
	}
	
	@Override
	public void run() {		
		super.run();
		UploadPanel studyPanel = (UploadPanel)owner.controller.studyWorkers.get(upload.getStudyInstanceUid());
		if(studyPanel!=null){
			studyPanel.studyMode.set(false);
		}
		
		// With discInfo, files are registered from the record. Otherwise getRootPath is used as
		// the path to detect. Failures are reported, and studyMode is still set back to true.
		if(owner.discInfo!=null){
			owner.registerStudyFiles(upload);
		}
		else{			
			try {					
				owner.detectFile(new File(upload.getRootPath()),upload.getSourceKey(),upload.getStudyInstanceUid());
			}
			catch (Exception ires) {					
				DicomStructureDetection.logger.logError(ires);
			}									
		}
		if(studyPanel!=null){
			studyPanel.studyMode.set(true);
		}
	}

}
