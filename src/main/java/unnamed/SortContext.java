package unnamed;

import java.io.File;
import java.util.Vector;

import org.dcm4che2.data.DicomObject;

/**
 * Walks the records of a DICOMDIR. Skeleton: the walk comes with the CD job; until then it lists
 * nothing.
 */
public class SortContext {

	public void load(File dicomdir, boolean a, boolean b) {
	}

	public Vector<DicomObject> getStudies() {
		return new Vector<DicomObject>();
	}

	public Vector<DicomObject> getSeries(DicomObject study) {
		return new Vector<DicomObject>();
	}

	public Vector<DicomObject> getInstances(DicomObject series) {
		return new Vector<DicomObject>();
	}

	public Vector<DicomObject> getAllInstances(DicomObject study) {
		return new Vector<DicomObject>();
	}

	public Vector<DicomObject> getFrames(DicomObject instance) {
		return new Vector<DicomObject>();
	}

	public File getFile(DicomObject frame) {
		return null;
	}

	public void close() {
	}
}
