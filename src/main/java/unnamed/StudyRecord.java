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
	 * Needs StudyDate with at least eight characters and StudyTime with at least six digits.
	 * Shorter or missing values throw from the constructor.
	 */
	public StudyRecord(DicomObject dataset, String patientId, String path){
		this.dataset = dataset;
		this.patientId = patientId;
		this.path  = path;
		
		this.studyDescription = dataset.getString(Tag.StudyDescription);
		this.displayDate = dataset.getString(Tag.StudyDate);
		// Reorders the characters as day, month, year joined by dots, so YYYYMMDD becomes
		// DD.MM.YYYY.
		displayDate = displayDate.substring(6, 8) + "." + displayDate.substring(4, 6) + "." + displayDate.substring(0, 4);
		String dateStr = dataset.getString(Tag.StudyTime);
		// Six StudyTime digits are parsed as year, month and day. The calendar result is never
		// used, so getDate always returns null.
		int year = Integer.parseInt(dateStr.substring(0, 2));
		int month = Integer.parseInt(dateStr.substring(2,4));
		int day = Integer.parseInt(dateStr.substring(4,6));
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(1900+year, month, day);
		// the calendar value is not kept; no date is stored
		date = null;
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
