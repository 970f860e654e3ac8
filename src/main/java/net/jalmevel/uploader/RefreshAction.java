/*
 * Runs against the owner's current patient, which must be set, since its id and source key are
 * read first.
 */
package net.jalmevel.uploader;

import java.util.ArrayList;
import java.util.Iterator;

import net.jalmevel.domain.ImageRecord;
import unnamed.Action;

class RefreshAction implements Action {
	final StudyListPanel owner;

	RefreshAction(StudyListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {

		// Re-queries the patient's studies. It uploads converted ones, or all of them while originals
		// are sent.
		ArrayList studies = DicomUtil.findStudies(owner.patient.getPatientId(), owner.patient.getSourceKey());

		// A null result skips the loop, but the progress completion, button repaint and autoUpload
		// flag below happen either way.
		if (studies != null) {

			Iterator detailIter = studies.iterator();
			while (detailIter.hasNext()) {
				ImageRecord imgRecord = (ImageRecord) detailIter.next();
				if (imgRecord.getConverted() || LoginPanel.sendOriginalEnabled) {
					owner.startUpload(imgRecord);
				}

			}
		}
		owner.completeProgress();
		owner.uploadAllButton.repaint();
		owner.autoUpload = true;
	}

}
