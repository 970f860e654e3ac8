/*
 * Holds one study's DICOM object with its patient id and path. At construction it takes the
 * description and derives a display string and a Date from the study date and time. These values
 * are fixed then; setDataset does not recompute them.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class StudyRecord{
	
	private DicomObject dataset;
	private String patientId;
	private String path;
	private String studyDescription;
	private String displayDate;
	public String getDisplayDate() {
		return displayDate;
	}



	public Date getDate() {
		return date;
	}

	private Date date;
	/**
	 * Needs StudyDate with at least eight characters; a shorter or missing one throws from the
	 * constructor. A StudyTime that is missing or shorter than six digits has its missing digits
	 * read as 0.
	 */
	public StudyRecord(DicomObject dataset, String patientId, String path){
		this.dataset = dataset;
		this.patientId = patientId;
		this.path  = path;
		
		this.studyDescription = dataset.getString(Tag.StudyDescription);
		this.displayDate = dataset.getString(Tag.StudyDate);
		// Reorders the first eight characters, YYYYMMDD, into DD.MM.YYYY.
		displayDate = displayDate.substring(6, 8) + "." + displayDate.substring(4, 6) + "." + displayDate.substring(0, 4);
		// Appending six zeros gives at least 14 characters even when the time is short or missing;
		// for example, time 1230 yields 123000 for hour, minute and second.
		String dateStr = dataset.getString(Tag.StudyDate) + (dataset.getString(Tag.StudyTime) == null ? "" : dataset.getString(Tag.StudyTime)) + "000000";
		// YYYYMMDD and HHMMSS; Calendar months start at 0
		int year = Integer.parseInt(dateStr.substring(0, 4));
		int month = Integer.parseInt(dateStr.substring(4,6));
		int day = Integer.parseInt(dateStr.substring(6,8));
		Calendar cal = GregorianCalendar.getInstance();
		// Milliseconds are not set, so they keep the current time's value from getInstance.
		cal.set(year, month - 1, day, Integer.parseInt(dateStr.substring(8, 10)), Integer.parseInt(dateStr.substring(10, 12)), Integer.parseInt(dateStr.substring(12, 14)));
		date = cal.getTime();
	}

	public DicomObject getDataset() {
		return dataset;
	}

	public void setDataset(DicomObject dataset) {
		this.dataset = dataset;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPatientId() {
		return patientId;
	}
	
	public void setPatientId(String patientId){
		this.patientId = patientId;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}
}
