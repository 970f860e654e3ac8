/*
 * Stops a study upload at the user's request. It removes the study from uploadedStudies, calls
 * cancel on owner.self, marks the study and flushes series, and replaces the status area with a
 * timestamped Stopped message. When the study has a case id, a link to it is added. A failed
 * History entry and an error report are then recorded, and the owner switches to its completion
 * card.
 */
package net.jalmevel.uploader;

import java.util.Date;
import java.util.logging.Level;

import javax.swing.JLabel;

import net.jalmevel.domain.History;
import unnamed.Action;
import unnamed.LinkLabel;

class CancelUploadAction implements Action{

	final UploadPanel owner;
	
	CancelUploadAction(UploadPanel owner){
		this.owner=owner;
	}
	
	@Override
	public void execute() {
		// The entry is keyed "<sourceKey>_<studyInstanceUid>", e.g. "cd_1.2.3".
		String key = owner.study.getSourceKey()+"_"+owner.study.getStudyInstanceUid();
		owner.studyList.uploadedStudies.remove(key);
		owner.self.cancel();
		// Failures in marking or flushing are only logged as warnings, so the status, history and
		// card switch still happen.
		try {
			owner.markProcessing(owner.study);		
			owner.flushSeries();			
		} catch (Exception ex) {
			UploadPanel.log.log(Level.WARNING,"",ex);
		}
		owner.statusPanel.removeAll();						
		owner.statusPanel.add(new JLabel("<html><p>Stopped<br>"+new Date().toString()+"</p></html>"),"wrap");
		History history = new History();
		history.setDateTime(new Date());
		
		// Without a case id, the history gets an empty id and code, a single-space URL and no
		// image counts, and no link is shown.
		if(owner.study.getCaseId()!=null && owner.study.getCaseId().length()>0){
			history.setStudyId(owner.study.getCaseId());
			history.setStudyCode(owner.study.getStudyCode());
			String viewerUrl=null;
			// The refresh token goes into the URL only when it is non-empty and lastCheckTime is
			// not earlier than the current time in milliseconds; otherwise the URL carries just
			// the study id and the src tag.
			if(LoginPanel.refreshToken!=null
					&& LoginPanel.refreshToken.length()>0
					&& LoginPanel.lastCheckTime >=new Date().getTime() ){
				viewerUrl=LoginPanel.siteUrl + "/Viewer/Frame?studyId="+owner.study.getCaseId()+"&t="+LoginPanel.refreshToken+"&src=u";
			}
			else{
				viewerUrl=LoginPanel.siteUrl + "/Viewer/Frame?studyId="+owner.study.getCaseId()+"&src=u";
			}
			final String studyId=owner.study.getCaseId();
			LinkLabel studyLabel = new LinkLabel("<html><u>"+owner.study.getStudyCode()+"</u></html>",UploaderUtils.regularFont18);
			studyLabel.setColors(UploaderUtils.brightLinkBlue, null);
			studyLabel.setAction(new OpenCompletedStudyAction(this, studyId, viewerUrl));										
				
			history.setUrl(viewerUrl);
			// Records how far the upload got: images done so far against the total the study
			// discovered.
			history.setNumberOfImagesUploaded(owner.imagesDone.get());
			history.setNumberOfImagesDiscovered(owner.study.getTotalImageCount());								
			owner.statusPanel.add(studyLabel,"");
		}
		else{
			history.setStudyId("");
			history.setStudyCode("");
			history.setUrl(" ");
		}
		
		history.setLog("upload cancelled by user");
		history.setSuccess(false);
		history.setStudyIUID(owner.study.getStudyInstanceUid());
		history.setAccessionNumber(owner.study.getAccessionNumber());
		history.setPatientID(owner.study.getPatientId());
		history.setDataSource(owner.study.getSourceKey());
		HistoryPanel.getInstance().addEntry(history);
		ErrorReport.record(owner.study.getSourceKey(), "upload cancelled ",null,false);
		
		owner.showCard("completeUploadPanel");
	}

}
