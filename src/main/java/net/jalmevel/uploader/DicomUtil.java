package net.jalmevel.uploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.NDTO_Dicom;
import net.jalmevel.domain.PathMapper;

import org.apache.http.NameValuePair;
import org.dcm4che2.data.DicomObject;

/**
 * The record store of the CD, hard drive and DICOM Push sources, and the DICOM file access they
 * share. Records are kept per source key.
 * Skeleton: the bodies come with the hard drive, CD, upload and DICOM Push jobs; until then
 * nothing is found and nothing is stored.
 */
public class DicomUtil {

	public static final String SOURCE_CD = "cd";
	public static final String SOURCE_HARD_DRIVE = "hardDrive";
	public static final String SOURCE_LISTENER_QUEUE = "listenerQueue";
	public static final String cdMediaKey = SOURCE_CD;
	public static final String defaultKey = SOURCE_CD;
	public static final String uploadId = SOURCE_HARD_DRIVE;
	public static final String dicomDirKey = "dicomDir";

	/** Notes typed on studies, by study key. */
	public static final Map noteStore = new ConcurrentHashMap();

	// ---- record store ----

	public static ImageRecord readRecord(File file, File root, boolean copy, String key) {
		return null;
	}

	public static ImageRecord findRecord(File file, File root, int depth, boolean copy, String key, Timeout timeout) {
		return null;
	}

	public static ImageRecord loadRecord(File file, File root, int depth, boolean copy, String key, Timeout timeout) {
		return null;
	}

	public static void markRecord(ImageRecord record, String key) {
	}

	public static ImageRecord findStudy(String patientId, String key) {
		return null;
	}

	public static ImageRecord findSeries(String patientId, String studyUid, String key) {
		return null;
	}

	public static ImageRecord findInstance(String studyUid, String seriesUid, String key) {
		return null;
	}

	public static ImageRecord findImage(String seriesUid, String sopUid, String key) {
		return null;
	}

	public static File findSeriesFile(String studyUid, String seriesUid, String sopUid, String key) {
		return null;
	}

	public static File findCachedFile(String studyUid, String seriesUid, String sopUid, String key) {
		return null;
	}

	public static void saveStudyRecord(ImageRecord record, String key) {
	}

	public static void saveStudy(ImageRecord record, String key) {
	}

	public static void saveImage(ImageRecord record, String key) {
	}

	public static void clearRecords(String key) {
	}

	public static void refreshScan(String key) {
	}

	public static void beginUpload(String key) {
	}

	public static ArrayList listStudies(String key) {
		return new ArrayList();
	}

	public static ArrayList listSeries(String patientId, String key) {
		return new ArrayList();
	}

	public static ArrayList listImages(String studyUid, String key) {
		return new ArrayList();
	}

	public static HashMap listFrames(String seriesUid, String key) {
		return new HashMap();
	}

	public static ArrayList findStudies(String searchKey, String searchDate) {
		return new ArrayList();
	}

	// ---- DICOMDIR ----

	public static PathMapper loadPathMapper(File file, boolean cdLookup, String key) {
		return null;
	}

	public static PathMapper findDicomDir(File file, boolean cdLookup, String key) {
		return null;
	}

	// ---- DICOM files ----

	public static DicomObject readDicomFile(File file) {
		return null;
	}

	public static DicomObject readDicomObject(File file) {
		return null;
	}

	public static NDTO_Dicom extractHeader(DicomObject dicom, String category) {
		return null;
	}

	public static String toJson(NDTO_Dicom header) {
		return null;
	}

	public static String getImageFolder(String key, ImageRecord record) {
		return null;
	}

	// ---- upload fields ----

	public static void addUploadFields(ImageRecord record, List<NameValuePair> fields) {
	}

	public static void addSeriesFields(ImageRecord record, List<NameValuePair> fields) {
	}

	public static NameValuePair buildStudyUid(String studyUid, String seriesUid, String key) {
		return null;
	}

	// ---- DICOM Push listener ----

	public static void startListener(int port) {
	}

	public static void stopListener() {
	}

	public static void setPort(int port) {
	}

	public static void storeReceived(String path, String calledAET, String callingAET, String ip) {
	}
}
