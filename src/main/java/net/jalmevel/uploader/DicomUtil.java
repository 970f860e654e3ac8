package net.jalmevel.uploader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import com.google.gson.Gson;

import net.jalmevel.domain.DicomFileFilter;
import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.NDTO_Dicom;
import net.jalmevel.domain.PathMapper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.tool.dcmrcv.DcmRcv;

/**
 * The record store of the CD, hard drive and DICOM Push sources, and the DICOM file access they
 * share. Records are kept in memory per source key.
 */
public class DicomUtil {

	public static final String SOURCE_CD = "cd";
	public static final String SOURCE_HARD_DRIVE = "hardDrive";
	public static final String SOURCE_LISTENER_QUEUE = "listenerQueue";
	public static final String cdMediaKey = SOURCE_CD;
	public static final String defaultKey = SOURCE_CD;
	public static final String hardDriveMediaKey = SOURCE_HARD_DRIVE;
	public static final String dicomDirKey = "dicomDir";

	/** Notes typed on studies, by study key. */
	public static final Map noteStore = new ConcurrentHashMap();

	// ---- record store ----

	/**
	 * The records of each source key, in four maps under "key/role": "patient" records by
	 * PatientID (saveStudyRecord, findStudy), "study" records by PatientID and StudyInstanceUID
	 * (saveStudy, findSeries), "series" records by StudyInstanceUID and SeriesInstanceUID
	 * (saveImage, findInstance) and "image" records by SeriesInstanceUID and SOP instance UID
	 * (markRecord, findImage). The records themselves are kept, so a change to one is seen by
	 * every later find.
	 */
	static final Map<String, Map<String, ImageRecord>> store = new HashMap<String, Map<String, ImageRecord>>();

	private static Map<String, ImageRecord> records(String key, String role) {
		return store.computeIfAbsent(key + "/" + role, k -> new LinkedHashMap<String, ImageRecord>());
	}

	private static ArrayList<ImageRecord> list(String key, String role, Predicate<ImageRecord> match) {
		ArrayList<ImageRecord> list = new ArrayList<ImageRecord>();
		for (ImageRecord record : records(key, role).values()) {
			if (match.test(record)) {
				list.add(record);
			}
		}
		return list;
	}

	/**
	 * The record of a readable DICOM file, or null. Its folder to detect from (rootPath) is root;
	 * with copy set, the file is also copied to the record's image folder (cachedFilePath), unless a copy
	 * of the same length is there.
	 */
	public static ImageRecord readRecord(File file, File root, boolean copy, String key) {
		DicomObject dicom;
		try {
			dicom = readDicomFile(file);
		} catch (IOException e) {
			return null;
		}
		ImageRecord record = new ImageRecord();
		record.setStudyInstanceUid(dicom.getString(Tag.StudyInstanceUID));
		record.setSeriesInstanceUid(dicom.getString(Tag.SeriesInstanceUID));
		record.setSopInstanceUid(dicom.getString(Tag.SOPInstanceUID));
		record.setSourceKey(key);
		record.setPatientId(dicom.getString(Tag.PatientID));
		record.setPatientName(dicom.getString(Tag.PatientName));
		record.setOriginalFilePath(file.getAbsolutePath());
		record.setFileName(file.getName());
		record.setRootPath(root.getAbsolutePath());
		record.setAccessionNumber(dicom.getString(Tag.AccessionNumber));
		record.setReferringPhysician(dicom.getString(Tag.ReferringPhysicianName));
		record.setPatientSex(dicom.getString(Tag.PatientSex));
		record.setPatientAge(dicom.getString(Tag.PatientAge));
		record.setDescription(dicom.getString(Tag.StudyDescription));
		record.setModality(dicom.getString(Tag.Modality));
		record.setSeriesDescription(dicom.getString(Tag.SeriesDescription));
		String date = dicom.getString(Tag.StudyDate);
		String time = dicom.getString(Tag.StudyTime);
		try {
			// YYYYMMDD and HHMMSS, a missing or short time read as 0
			record.setStudyDateTime(new SimpleDateFormat("yyyyMMddHHmmss").parse((date + (time == null ? "" : time) + "000000").substring(0, 14)));
		} catch (Exception e) {
		}
		if (copy) {
			try {
				File cached = new File(getImageFolder(key, record), CACHED_FILE);
				if (cached.length() != file.length()) {
					UploaderUtils.copyFile(file, cached, true);
				}
				record.setCachedFilePath(cached.getAbsolutePath());
			} catch (IOException e) {
			}
		}
		return record;
	}

	/**
	 * Searches the folder (or a file's folder) and its subfolders, until the timeout, for a DICOM
	 * file whose image passes the codec check (converted), or with LoginPanel.sendOriginalEnabled for the first
	 * DICOM file. Without such a file, the first DICOM file found is returned, else null.
	 */
	public static ImageRecord findRecord(File file, File root, int depth, boolean copy, String key, Timeout timeout) {
		File[] files = (file.isDirectory() ? file : file.getParentFile()).listFiles(new DicomFileFilter());
		ImageRecord first = null;
		for (int i = 0; files != null && i < files.length && !timeout.isExpired(); i++) {
			ImageRecord record = files[i].isDirectory() ? findRecord(files[i], root, depth + 1, copy, key, timeout)
					: readRecord(files[i], root, copy, key);
			if (record != null && !record.getConverted() && !LoginPanel.sendOriginalEnabled && files[i].isFile()) {
				try {
					new DicomImageConverter("png", 80).checkImage(record);
				} catch (Exception e) {
				}
			}
			if (record != null && (record.getConverted() || LoginPanel.sendOriginalEnabled)) {
				return record;
			}
			first = first == null ? record : first;
		}
		return first;
	}

	/** The CD drive probe's name for findRecord. */
	public static ImageRecord loadRecord(File file, File root, int depth, boolean copy, String key, Timeout timeout) {
		return findRecord(file, root, depth, copy, key, timeout);
	}

	public static synchronized void markRecord(ImageRecord record, String key) {
		records(key, "image").put(record.getSeriesInstanceUid() + "\\" + record.getSopInstanceUid(), record);
	}

	public static synchronized ImageRecord findStudy(String patientId, String key) {
		return records(key, "patient").get(patientId);
	}

	public static synchronized ImageRecord findSeries(String patientId, String studyUid, String key) {
		return records(key, "study").get(patientId + "\\" + studyUid);
	}

	public static synchronized ImageRecord findInstance(String studyUid, String seriesUid, String key) {
		return records(key, "series").get(studyUid + "\\" + seriesUid);
	}

	public static synchronized ImageRecord findImage(String seriesUid, String sopUid, String key) {
		return records(key, "image").get(seriesUid + "\\" + sopUid);
	}

	/** The copy readRecord made of the image's file, null if there is none. */
	public static File findSeriesFile(String studyUid, String seriesUid, String sopUid, String key) {
		return findCachedFile(studyUid, seriesUid, sopUid, key);
	}

	public static File findCachedFile(String studyUid, String seriesUid, String sopUid, String key) {
		File cached = new File(imageFolder(key, studyUid, seriesUid, sopUid), CACHED_FILE);
		return cached.isFile() ? cached : null;
	}

	public static synchronized void saveStudyRecord(ImageRecord record, String key) {
		records(key, "patient").put(record.getPatientId(), record);
	}

	public static synchronized void saveStudy(ImageRecord record, String key) {
		records(key, "study").put(record.getPatientId() + "\\" + record.getStudyInstanceUid(), record);
	}

	public static synchronized void saveImage(ImageRecord record, String key) {
		records(key, "series").put(record.getStudyInstanceUid() + "\\" + record.getSeriesInstanceUid(), record);
	}

	public static synchronized void clearRecords(String key) {
		store.keySet().removeIf(role -> role.startsWith(key + "/"));
	}

	public static void refreshScan(String key) {
		clearRecords(key);
	}

	public static void beginUpload(String key) {
		clearRecords(key);
	}

	public static synchronized ArrayList listStudies(String key) {
		return new ArrayList<ImageRecord>(records(key, "patient").values());
	}

	public static synchronized ArrayList listSeries(String patientId, String key) {
		return list(key, "study", record -> Objects.equals(record.getPatientId(), patientId));
	}

	public static synchronized ArrayList listImages(String studyUid, String key) {
		return list(key, "series", record -> Objects.equals(record.getStudyInstanceUid(), studyUid));
	}

	/** The series' image records by SOP instance UID. */
	public static synchronized HashMap listFrames(String seriesUid, String key) {
		HashMap<String, ImageRecord> frames = new HashMap<String, ImageRecord>();
		for (ImageRecord record : list(key, "image", record -> Objects.equals(record.getSeriesInstanceUid(), seriesUid))) {
			frames.put(record.getSopInstanceUid(), record);
		}
		return frames;
	}

	/** The study records of a patient (PatientID) from a source key: what Upload All uploads. */
	public static ArrayList findStudies(String patientId, String key) {
		return listSeries(patientId, key);
	}

	// ---- DICOMDIR ----

	/** Detection's name for findDicomDir. */
	public static PathMapper loadPathMapper(File file, boolean cdLookup, String key) {
		return findDicomDir(file, cdLookup, key);
	}

	/**
	 * The DICOMDIR that the file is, or that the folder holds, with the folder as the prefix its
	 * records are read from; null if there is none. The name is matched in any case, as a disc may
	 * be mounted with lower-case names.
	 */
	public static PathMapper findDicomDir(File file, boolean cdLookup, String key) {
		File[] files = file.isDirectory() ? file.listFiles() : new File[] {file};
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().equalsIgnoreCase("DICOMDIR")) {
				return new PathMapper(files[i].getAbsoluteFile().getParent(), files[i].getAbsolutePath());
			}
		}
		return null;
	}

	// ---- DICOM files ----

	/** The name of readRecord's copy of a DICOM file in its image folder. */
	static final String CACHED_FILE = "image.dcm";

	/** The header of a DICOM Part 10 file, up to its pixel data. */
	public static DicomObject readDicomFile(File file) throws IOException {
		try (DicomInputStream in = new DicomInputStream(file)) {
			return in.readDicomObject();
		}
	}

	public static DicomObject readDicomObject(File file) throws IOException {
		return readDicomFile(file);
	}

	public static NDTO_Dicom extractHeader(DicomObject dicom, String category) {
		NDTO_Dicom header = new NDTO_Dicom();
		header.setCompression(category);
		header.setStudy_iuid(dicom.getString(Tag.StudyInstanceUID));
		header.setSeries_iuid(dicom.getString(Tag.SeriesInstanceUID));
		header.setSop_iuid(dicom.getString(Tag.SOPInstanceUID));
		header.setRawStudyId(dicom.getString(Tag.StudyID));
		header.setSeriesNumber(dicom.getString(Tag.SeriesNumber));
		header.setInstanceNumber(dicom.getString(Tag.InstanceNumber));
		header.setInstanceSeq(dicom.getInt(Tag.InstanceNumber));
		header.setSliceLocation(dicom.getString(Tag.SliceLocation));
		header.setModality(dicom.getString(Tag.Modality));
		header.setStudyDescription(dicom.getString(Tag.StudyDescription));
		header.setSeriesDescription(dicom.getString(Tag.SeriesDescription));
		header.setTransferSyntaxUID(dicom.getString(Tag.TransferSyntaxUID));
		header.setAcquisitionDate(dicom.getString(Tag.AcquisitionDate));
		header.setAcquisitionTime(dicom.getString(Tag.AcquisitionTime));
		header.setManufacturer(dicom.getString(Tag.Manufacturer));
		header.setInstitutionalDepartmentName(dicom.getString(Tag.InstitutionalDepartmentName));
		header.setPerformingPhysiciansName(dicom.getString(Tag.PerformingPhysicianName));
		header.setManufacturersModelName(dicom.getString(Tag.ManufacturerModelName));
		header.setDerivationDescription(dicom.getString(Tag.DerivationDescription));
		header.setScanOptions(dicom.getString(Tag.ScanOptions));
		header.setSliceThickness(dicom.getString(Tag.SliceThickness));
		header.setKVP(dicom.getString(Tag.KVP));
		header.setDataCollectionDiameter(dicom.getString(Tag.DataCollectionDiameter));
		header.setProtocolName(dicom.getString(Tag.ProtocolName));
		header.setReconstructionDiameter(dicom.getString(Tag.ReconstructionDiameter));
		header.setGantry_DetectorTilt(dicom.getString(Tag.GantryDetectorTilt));
		header.setTableHeight(dicom.getString(Tag.TableHeight));
		header.setRotationDirection(dicom.getString(Tag.RotationDirection));
		header.setExposureTime(dicom.getString(Tag.ExposureTime));
		header.setSmallestImagePixelValue(dicom.getString(Tag.SmallestImagePixelValue));
		header.setLargestImagePixelValue(dicom.getString(Tag.LargestImagePixelValue));
		header.setBodyPartExamined(dicom.getString(Tag.BodyPartExamined));
		header.setImageType(dicom.getString(Tag.ImageType));
		header.setPatientsAge(dicom.getString(Tag.PatientAge));
		header.setPatientsSex(dicom.getString(Tag.PatientSex));
		header.setStudyDate(dicom.getString(Tag.StudyDate));
		header.setStudyTime(dicom.getString(Tag.StudyTime));
		header.setInstitutionName(dicom.getString(Tag.InstitutionName));
		header.setReferringPhysiciansName(dicom.getString(Tag.ReferringPhysicianName));
		header.setPatientOrientation(dicom.getString(Tag.PatientOrientation));
		header.setImagePositionPatient(dicom.getString(Tag.ImagePositionPatient));
		header.setImageOrientationPatient(dicom.getString(Tag.ImageOrientationPatient));
		header.setPatientPosition(dicom.getString(Tag.PatientPosition));
		header.setSpacingBetweenSlices(dicom.getString(Tag.SpacingBetweenSlices));
		header.setDistanceSourcetoDetector(dicom.getString(Tag.DistanceSourceToDetector));
		header.setDistanceSourcetoPatient(dicom.getString(Tag.DistanceSourceToPatient));
		header.setXrayTubeCurrent(dicom.getString(Tag.XRayTubeCurrent));
		header.setExposure(dicom.getString(Tag.Exposure));
		header.setFilterType(dicom.getString(Tag.FilterType));
		header.setGeneratorPower(dicom.getString(Tag.GeneratorPower));
		header.setFocalSpots(dicom.getString(Tag.FocalSpots));
		header.setConvolutionKernel(dicom.getString(Tag.ConvolutionKernel));
		header.setRevolutionTime(dicom.getString(Tag.RevolutionTime));
		header.setSingleCollimationWidth(dicom.getString(Tag.SingleCollimationWidth));
		header.setTotalCollimationWidth(dicom.getString(Tag.TotalCollimationWidth));
		header.setSamplesperPixel(dicom.getString(Tag.SamplesPerPixel));
		header.setPhotometricInterpretation(dicom.getString(Tag.PhotometricInterpretation));
		header.setRows(dicom.getString(Tag.Rows));
		header.setColumns(dicom.getString(Tag.Columns));
		header.setPixelSpacing(dicom.getString(Tag.PixelSpacing));
		header.setBitsAllocated(dicom.getString(Tag.BitsAllocated));
		header.setBitsStored(dicom.getString(Tag.BitsStored));
		header.setHighBit(dicom.getString(Tag.HighBit));
		header.setPixelRepresentation(dicom.getString(Tag.PixelRepresentation));
		header.setPixelPaddingValue(dicom.getString(Tag.PixelPaddingValue));
		header.setWindowCenter(dicom.getString(Tag.WindowCenter));
		header.setWindowWidth(dicom.getString(Tag.WindowWidth));
		header.setRescaleIntercept(dicom.getString(Tag.RescaleIntercept));
		header.setRescaleSlope(dicom.getString(Tag.RescaleSlope));
		header.setRescaleType(dicom.getString(Tag.RescaleType));
		header.setSopClass(dicom.getString(Tag.SOPClassUID));
		header.setConversionType(dicom.getString(Tag.ConversionType));
		header.setLaterality(dicom.getString(Tag.Laterality));
		header.setImageLaterality(dicom.getString(Tag.ImageLaterality));
		header.setFrameLaterality(dicom.getString(Tag.FrameLaterality));
		header.setMeasurementLaterality(dicom.getString(Tag.MeasurementLaterality));
		header.setSpecificCharacterSet(dicom.getString(Tag.SpecificCharacterSet));
		header.setFrameOfReferenceUID(dicom.getString(Tag.FrameOfReferenceUID));
		header.setPositionReferenceIndicator(dicom.getString(Tag.PositionReferenceIndicator));
		header.setMediaStorageSOPClassUID(dicom.getString(Tag.MediaStorageSOPClassUID));
		header.setMediaStorageSOPInstanceUID(dicom.getString(Tag.MediaStorageSOPInstanceUID));
		header.setImplementationClassUID(dicom.getString(Tag.ImplementationClassUID));
		header.setOverlayBitsAllocated(dicom.getString(Tag.OverlayBitsAllocated));
		header.setImagerPixelSpacing(dicom.getString(Tag.ImagerPixelSpacing));
		header.setFrameTime(Double.parseDouble(dicom.getString(Tag.FrameTime) == null ? "0" : dicom.getString(Tag.FrameTime)));
		header.setFrameDelay(Double.parseDouble(dicom.getString(Tag.FrameDelay) == null ? "0" : dicom.getString(Tag.FrameDelay)));
		return header;
	}

	public static String toJson(NDTO_Dicom header) {
		return new Gson().toJson(header);
	}

	/** The record's own folder under the data directory, made if missing. */
	public static String getImageFolder(String key, ImageRecord record) {
		File folder = imageFolder(key, record.getStudyInstanceUid(), record.getSeriesInstanceUid(), record.getSopInstanceUid());
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	private static File imageFolder(String key, String studyUid, String seriesUid, String sopUid) {
		return new File(LoginPanel.dataDirectory, key + File.separator + studyUid + File.separator + seriesUid + File.separator + sopUid);
	}

	// ---- upload fields ----

	/** The study of a PushData request: its Study Instance UID and the note saved on it. */
	public static void addUploadFields(ImageRecord record, List<NameValuePair> fields) {
		fields.add(buildStudyUid(record.getStudyInstanceUid(), record.getSeriesInstanceUid(), record.getSourceKey()));
		fields.add(new BasicNameValuePair("note", (String) noteStore.get(record.getStudyInstanceUid())));
	}

	/** The series of a PushData request: its Series Instance UID. */
	public static void addSeriesFields(ImageRecord record, List<NameValuePair> fields) {
		fields.add(new BasicNameValuePair("seriesIuid", record.getSeriesInstanceUid()));
	}

	/** The field that names the study of a series' images. */
	public static NameValuePair buildStudyUid(String studyUid, String seriesUid, String key) {
		return new BasicNameValuePair("studyIuid", studyUid);
	}

	// ---- DICOM Push listener ----

	/** Every storage SOP class (PS3.4 Annex B): the UIDs under this root. */
	static final String[] STORAGE_SOP_CLASSES = {"1.2.840.10008.5.1.4.1.1."};

	/** The DICOM Push receiver; a port set while it runs takes effect at its next start. */
	static final DcmRcv listener = new DcmRcv();

	/** Receives into <data dir>/LISTENER_TEMP, where ListenerStorageSCP looks for each object. */
	public static synchronized void startListener(int port) {
		setPort(port);
		listener.setDestination(new File(LoginPanel.dataDirectory, "LISTENER_TEMP"));
		listener.start(new ListenerStorageSCP(listener, STORAGE_SOP_CLASSES));
	}

	public static synchronized void stopListener() {
		listener.stop();
	}

	public static void setPort(int port) {
		listener.setPort(port);
	}

	/** Hands a received DICOM file on to the DICOM Push uploads; the record's DICOM file path is the file. */
	public static void storeReceived(String path, String calledAET, String callingAET, String ip) {
		File file = new File(path);
		ImageRecord record = readRecord(file, file.getParentFile(), false, SOURCE_LISTENER_QUEUE);
		if (record != null) {
			record.setDicomFilePath(path);
			DicomPushPanel.getInstance().enqueueImage(record);
		}
	}
}
