package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.jalmevel.uploader.DicomUtil;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.media.DicomDirReader;

/**
 * Walks the records of a DICOMDIR: PATIENT, STUDY, SERIES and IMAGE records, each handed out as a
 * copy that also answers the values of the records above it that it lacks (a SERIES its study's
 * StudyInstanceUID and dates). A SERIES also gets the JpegSeriesProfile's series keys that its
 * record lacks from the first of its image files that can be read. Studies come newest first,
 * images by instance number.
 */
public class SortContext {

	private File dicomdir;
	private DicomDirReader reader;
	private Vector<DicomObject> studies = new Vector<DicomObject>();
	/** The DICOMDIR's record behind each copy handed out. */
	private final Map<DicomObject, DicomObject> records = new HashMap<DicomObject, DicomObject>();

	/** A DICOMDIR that cannot be read lists no patient. Both callers pass false for a and b. */
	public void load(File dicomdir, boolean a, boolean b) {
		this.dicomdir = dicomdir;
		try {
			reader = new DicomDirReader(dicomdir);
			studies = children(null, "PATIENT");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The PATIENT records. */
	public Vector<DicomObject> getStudies() {
		return studies;
	}

	/** The patient's STUDY records, newest first; null for a record this walk did not hand out. */
	public Vector<DicomObject> getSeries(DicomObject study) {
		Vector<DicomObject> list = children(study, "STUDY");
		if (list != null) {
			Vector<StudyRecord> sorted = new Vector<StudyRecord>();
			for (DicomObject record : list) {
				sorted.add(new StudyRecord(record, record.getString(Tag.PatientID), dicomdir.getAbsolutePath()));
			}
			Collections.sort(sorted, new DateTimeComparator(this));
			list.clear();
			for (StudyRecord record : sorted) {
				list.add(record.getDataset());
			}
		}
		return list;
	}

	/** The study's SERIES records. */
	public Vector<DicomObject> getInstances(DicomObject series) {
		Vector<DicomObject> list = children(series, "SERIES");
		int[] seriesKeys = new JpegSeriesProfile().getSeriesKeys();
		for (int i = 0; list != null && i < list.size(); i++) {
			for (DicomObject image : children(list.get(i), "IMAGE")) {
				try {
					DicomObject file = DicomUtil.readDicomFile(getFile(image));
					for (int tag : seriesKeys) {
						if (!list.get(i).contains(tag)) {
							list.get(i).putString(tag, file.getString(tag));
						}
					}
					break;
				} catch (IOException e) {
				}
			}
		}
		return list;
	}

	/** The SERIES records of all the patient's studies. */
	public Vector<DicomObject> getAllInstances(DicomObject study) {
		Vector<DicomObject> list = new Vector<DicomObject>();
		for (DicomObject record : getSeries(study)) {
			list.addAll(getInstances(record));
		}
		return list;
	}

	/** The series' IMAGE records by instance number. */
	public Vector<DicomObject> getFrames(DicomObject instance) {
		Vector<DicomObject> list = children(instance, "IMAGE");
		Collections.sort(list, new InstanceNumberComparator(this));
		return list;
	}

	/** The file an IMAGE record refers to, beside the DICOMDIR. */
	public File getFile(DicomObject frame) {
		return reader.toReferencedFile(frame);
	}

	public void close() {
		records.clear();
		studies = new Vector<DicomObject>();
	}

	/**
	 * Copies of the records of the type in use below a handed-out copy (the root records for
	 * null); null for a record this walk did not hand out.
	 */
	private Vector<DicomObject> children(DicomObject parent, String type) {
		DicomObject record = parent == null ? reader.readFirstRootRecord() : records.get(parent);
		if (parent != null && record == null) {
			return null;
		}
		Vector<DicomObject> list = new Vector<DicomObject>();
		for (record = parent == null ? record : reader.readFirstChildRecord(record); record != null; record = reader.readNextSiblingRecord(record)) {
			if (type.equals(record.getString(Tag.DirectoryRecordType))) {
				DicomObject copy = new DicomObject();
				if (parent != null) {
					parent.copyTo(copy);
				}
				record.copyTo(copy);
				records.put(copy, record);
				list.add(copy);
			}
		}
		return list;
	}
}
