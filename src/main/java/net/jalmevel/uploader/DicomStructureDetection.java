/*
 * Finds DICOM images on a CD or in a chosen file or folder and registers them with a
 * StudyListPanel controller for upload. detectPath runs first: it either loads a PathMapper for a
 * DICOMDIR or locates one readable record, and sets mediaPath, searchPath, discInfo and
 * foundDicom, which run reads later on this thread. run walks the DICOMDIR through a SortContext
 * in four levels, saves new records through DicomUtil under mediaPath and adds them to the
 * controller. If there is no DICOMDIR, or no study in it is accepted, run falls back to a
 * recursive walk in detectFile and then rebuilds the view from stored records in refreshStudies.
 * Files reach upload workers through the controller's registeredFiles map and studyWorkers panels,
 * with per-study counters kept in pendingUploads and progressCounters.
 */
package net.jalmevel.uploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalmevel.domain.DicomFileFilter;
import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.OperatingSystem;
import net.jalmevel.domain.PathMapper;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import unnamed.LazyLogger;
import unnamed.SortContext;

/**
 * Runs as its own thread, and one instance serves one controller; its fields carry the state of
 * the latest detectPath call into run and the helper passes. Most accept or reject decisions
 * combine a record's converted flag with the static LoginPanel flags sendOriginalEnabled,
 * sendPhiEnabled and sendUnsupportedRaw, though the checks do not all use the same combination of
 * flags.
 */
public class DicomStructureDetection extends Thread implements UploadHandler {
    static LazyLogger logger = new LazyLogger(DicomStructureDetection.class.getName());
    /**
     * Set by stopDetection, possibly from another thread, hence volatile. run checks it only
     * inside the DICOMDIR instance loop and sets it itself when it finishes normally. It is
     * separate from controller.stopped, which the loops treat as a user stop.
     */
    private volatile boolean stopped = false;
    /**
     * Maps a parent folder's absolute path to an AtomicInteger that counts files in that folder
     * which gave no record or were rejected. detectFile skips every later file in a folder whose
     * count exceeds 10. It is a raw map, so values are cast on read; reset clears it.
     */
    ConcurrentHashMap folderFileCounts = new ConcurrentHashMap();
    /**
     * Becomes true when a DICOMDIR study gets an accepted image in run. After the DICOMDIR pass it
     * decides between finishing through registerFromDicomDir and falling back to the file walk.
     */
    protected AtomicBoolean foundStudy = new AtomicBoolean(false);
    /**
     * Static and shared by every instance. Each run overwrites it from the os.name property, and
     * the autorun check at the end compares it with WINDOWS. If the name matches none of the four
     * tests, it keeps its previous value.
     */
    public static OperatingSystem osType = null;
    /**
     * Receives every patient, study and image this class finds. Its identity is compared with the
     * contentView of CdLookupPanel and BrowsePanel to choose which panel's card and status label
     * get updated.
     */
    public StudyListPanel controller;
    /**
     * Result of loadPathMapper in detectPath. When it is non-null, run, registerFromDicomDir and
     * registerStudyFiles load a SortContext from its resolved path and pass each referenced file
     * through rebasePath.
     */
    PathMapper discInfo = null;
    /**
     * Record accepted by detectPath when no PathMapper was found. The fallback in run starts its
     * file walk from this record's root path instead of searching searchPath again.
     */
    private ImageRecord foundDicom = null;
    /**
     * Either the PathMapper prefix or the accepted record's root path. It is passed as the root
     * folder to readRecord and checked by hasAutorun. detectPath leaves it unchanged when it finds
     * neither.
     */
    private String searchPath = null;
    /**
     * The key given to detectPath. Most DicomUtil stores and lookups here are scoped by it, and
     * comparing it with DicomUtil.cdMediaKey turns on CD-only behaviour. run dereferences it, so
     * detectPath must run before the thread is started.
     */
    private String mediaPath = null;
    /**
     * When non-null, only records whose patientId equals this value are registered.
     * reset() and detectPath() clear it.
     */
    private String filterKey = null;

    public DicomStructureDetection(StudyListPanel controller) {
        this.controller = controller;
    }

    /**
     * Prepares a run for pathname under key and returns an error text, which stays empty when a
     * DICOMDIR mapping or an acceptable record was found. A PathMapper takes priority. Without
     * one, a folder is searched directly, while a single file is read on its own first and its
     * parent folder is searched only if that fails, each search using a Timeout of 20000.
     */
    public String detectPath(File pathname, boolean cdLookupFlag, String key) {
        String errMsg = "";
        ImageRecord studyRecord;

        // The previous record and patient filter are cleared so that a new selection does not
        // inherit them; discInfo is replaced on the line after.
        foundDicom = null;
        mediaPath = key;
        filterKey = null;

        discInfo = DicomUtil.loadPathMapper(pathname, cdLookupFlag, key);

        if (discInfo != null) {
            searchPath = discInfo.getPrefix();
            // The CD tab and its card are shown only when the controller is the CD lookup view; a
            // browse controller gets no panel change here.
            if (controller == CdLookupPanel.getInstance().contentView) {
                ImageUploaderPanel.getInstance().cdTab.select();
                ImageUploaderPanel.getInstance().showCard("fileExplorerCD");
            }
        } else {
            studyRecord = null;

            // A folder is searched from itself as both start and root. A file is first read as one
            // record, so that a single selected image can be accepted without scanning its
            // siblings.
            if (pathname.isDirectory()) {
                studyRecord = DicomUtil.findRecord(pathname, pathname, 0, true, key, new Timeout(20000));
            } else {
                File parentDir = pathname.getParentFile();

                studyRecord = DicomUtil.readRecord(pathname, pathname.getParentFile(), cdLookupFlag, key);
                // The codec check runs only when originals are not sent. A failure aborts this call through
                // sneakyThrow, unless sendPhiEnabled is set.
                if (studyRecord != null && !LoginPanel.sendOriginalEnabled) {
                    DicomImageConverter converter = new DicomImageConverter("png", 80);
                    try {
                        converter.checkImage(studyRecord);
                    } catch (Exception e) {
                        if (!LoginPanel.sendPhiEnabled) {
                            throw sneakyThrow(new Exception("Did not find imaging codec for this image type.", e));
                        }
                    }

                    // The warning is raised when the record itself reports detected text, or when
                    // the converter's shared textDetected map already holds an entry for its
                    // StudyInstanceUID.
                    if (studyRecord.getTextDetected() || (DicomImageConverter.textDetected.get(studyRecord.getStudyInstanceUid()) != null)) {
                        controller.showWarning.set(true);
                        controller.refreshStudyDetails(studyRecord);
                        controller.refreshVisibility();
                    }
                }
                // The parent folder is searched only when the file itself gave no record.
                // getParentFile returns null for a bare file name with no folder part, and then no
                // search happens.
                if (studyRecord == null && parentDir != null) {
                    studyRecord = DicomUtil.findRecord(pathname, parentDir, 0, true, key, new Timeout(20000));
                }
            }

            // A record is accepted if it is marked converted or if any of these account flags is set.
            // It then becomes the starting point for run().
            if (studyRecord != null && (studyRecord.getConverted() || LoginPanel.sendOriginalEnabled || LoginPanel.sendPhiEnabled || LoginPanel.sendUnsupportedRaw)) {
                // The accepted record is marked under key before it becomes foundDicom.
                DicomUtil.markRecord(studyRecord, key);


                foundDicom = studyRecord;
                // getRootPath() carries the record's folder path. run() later opens it with new
                // File.
                searchPath = studyRecord.getRootPath();
                if (controller == CdLookupPanel.getInstance().contentView) {
                    ImageUploaderPanel.getInstance().cdTab.select();
                    ImageUploaderPanel.getInstance().showCard("fileExplorerCD");
                }
            } else if (studyRecord != null && !studyRecord.getConverted()) {
                errMsg += studyRecord != null && studyRecord.getErrorMessage() != null ? studyRecord.getErrorMessage() : "The selected file is valid DICOM file but not supported yet, please report to Radiolink team about this issue. thanks! ";
                ErrorReport.record(key, " The selected file is valid DICOMDIR file but not supported yet, please report to Radiolink team about this issue. thanks!  ", null, true);
            } else {
                errMsg += studyRecord != null && studyRecord.getErrorMessage() != null ? studyRecord.getErrorMessage() : "The selected file is neither a DICOMDIR file nor a DICOM file, please try again. ";
                ErrorReport.record(key, " The selected file is neither a DICOMDIR file nor a DICOM file ", null, true);
            }
        }

        // Exactly one branch of the non-mapper path appends to errMsg, and the mapper path appends
        // nothing, so at most one message is returned.
        return errMsg;
    }

    private void reportStatus(String msg) {
    }

    @Override
    public void run() {
        super.run();
        // os.name is lowercased so that the substring tests below match regardless of case. The
        // constants are reached through the osType variable; because they are static, this works
        // even while osType is still null.
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.indexOf("mac") >= 0)
            osType = osType.OSX;
        else if (osName.indexOf("win") >= 0)
            osType = osType.WINDOWS;
        else if (osName.indexOf("sunos") >= 0)
            osType = osType.SOLARIS;
        else if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0)
            osType = osType.LINUX;
        logger.logInfo("detection started for " + osName);
        SortContext sc = null;
        try {
            // Counters and foundStudy are reset so that a repeated run starts from zero.
            // lookupRunning marks a CD lookup in progress; it is cleared at the end of run, and on
            // the early return taken when the codec check yields null.
            controller.totalCount.set(0);
            controller.selectedCount.set(0);
            foundStudy.set(false);
            if (controller == CdLookupPanel.getInstance().contentView) {
                CdLookupPanel.getInstance().lookupRunning.set(true);
            } else if (controller == BrowsePanel.getInstance().contentView) {
            }

            boolean stoppedByUser = false;
            int foundCnt = 0;
            String rootPath = null;
            rootPath = searchPath;
            // The DICOMDIR pass runs only with a mapping that has a resolved path. Otherwise
            // control goes straight to the fallback below.
            if (discInfo != null && discInfo.getResolvedPath() != null) {
                File fileIn = new File(discInfo.getResolvedPath());

                // A fresh SortContext is loaded from the resolved DICOMDIR file. It is closed on
                // every exit from this block, including both early returns and the outer catch.
                sc = new SortContext();
                sc.load(fileIn, false, false);

                // Levels are walked in the order getStudies, getSeries, getInstances, getFrames.
                // Their objects are read for PatientID, StudyInstanceUID, SeriesInstanceUID and
                // the SOP instance UID in that order, so the local records named study and series
                // hold patient-level and study-level data.
                Vector<DicomObject> studyMap = sc.getStudies();
                Vector<DicomObject> seriesMap = null;
                Vector<DicomObject> instMap = null;
                String patientId = null;
                ImageRecord study = null;
                ImageRecord series = null;
                Iterator studyIdx = studyMap.iterator();
                DicomObject studyObj = null;
                while (studyIdx.hasNext()) {
                    studyObj = (DicomObject) studyIdx.next();
                    seriesMap = sc.getSeries(studyObj);
                    Iterator seriesIdx = seriesMap.iterator();
                    DicomObject seriesObj = null;
                    // patientId is only overwritten when PatientID is present. A study without one
                    // reuses the previous study's value.
                    if (studyObj.getString(Tag.PatientID) != null) patientId = studyObj.getString(Tag.PatientID);
                    // An existing patient record for this PatientID and media is reused, so a
                    // PatientID that repeats across DICOMDIR entries leads to a single saved
                    // record.
                    study = DicomUtil.findStudy(patientId, mediaPath);
                    if (study == null) {
                        study = new ImageRecord();
                        // The study record keeps PatientID in patientId and the patient name in
                        // patientName. Later lookups such as findStudy(record.getPatientId())
                        // depend on that mapping.
                        study.setPatientId(studyObj.getString(Tag.PatientID));
                        study.setPatientName(studyObj.getString(Tag.PatientName));
                        // studyCount is the number of entries getSeries returned for this patient
                        // object.
                        study.setStudyCount(seriesMap.size());
                        study.setSourceKey(mediaPath);
                        DicomUtil.saveStudyRecord(study, mediaPath);
                    }
                    // The patient is shown again for each entry, whether its record was new or
                    // reused.
                    controller.showPatient(study);

                    while (seriesIdx.hasNext()) {
                        seriesObj = (DicomObject) seriesIdx.next();
                        // A user stop ends only this patient's loop. The outer loop still visits
                        // the remaining patient entries, and their loops break again at their
                        // first entry.
                        if (controller.stopped) {
                            stoppedByUser = true;
                            break;
                        }
                        instMap = sc.getInstances(seriesObj);
                        Iterator instIdx = instMap.iterator();
                        DicomObject instObj = null;
                        int channels = 0;
                        boolean hasLegalImage = false;

                        // A study already stored for this patient and media is skipped entirely,
                        // so entries seen in an earlier pass are neither added again nor counted
                        // again. Only a new study gets a fresh record and fresh counters.
                        if (DicomUtil.findSeries(patientId, seriesObj.getString(Tag.StudyInstanceUID), mediaPath) == null) {
                            series = new ImageRecord();
                            series.setPatientId(studyObj.getString(Tag.PatientID));
                            // The StudyInstanceUID is held in studyInstanceUid. That value keys
                            // pendingUploads, progressCounters, studyWorkers and the
                            // findSeries/findInstance lookups.
                            series.setStudyInstanceUid(seriesObj.getString(Tag.StudyInstanceUID));
                            series.setPatientName(studyObj.getString(Tag.PatientName));
                            // seriesCount is the number of instance entries listed under this
                            // study entry.
                            series.setSeriesCount(instMap.size());
                            series.setReferringPhysician(seriesObj.getString(Tag.ReferringPhysicianName));
                            series.setAccessionNumber(seriesObj.getString(Tag.AccessionNumber));
                            series.setDescription(seriesObj.getString(Tag.StudyDescription));
                            series.setSourceKey(mediaPath);
                            series.setPatientSex(seriesObj.getString(Tag.PatientSex));
                            series.setPatientAge(seriesObj.getString(Tag.PatientAge));

                            // StudyDate is read as YYYYMMDD and StudyTime as HHMMSS. Month digits
                            // 03 become Calendar index 2 because Calendar months start at 0. A
                            // StudyTime that is absent or shorter than six characters has its
                            // missing digits read as 0.
                            if (seriesObj.getString(Tag.StudyDate) != null && seriesObj.getString(Tag.StudyDate).length() > 0) {
                                // Example: a StudyTime of 1430 becomes 1430000000, which gives
                                // hour 14, minute 30 and second 0. A StudyDate shorter than eight
                                // characters throws in substring, and the outer catch then ends
                                // the run.
                                String studyTime = (seriesObj.getString(Tag.StudyTime) == null ? "" : seriesObj.getString(Tag.StudyTime)) + "000000";
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.set(Integer.parseInt(seriesObj.getString(Tag.StudyDate).substring(0, 4)),
                                        Integer.parseInt(seriesObj.getString(Tag.StudyDate).substring(4, 6)) - 1,
                                        Integer.parseInt(seriesObj.getString(Tag.StudyDate).substring(6, 8)),
                                        Integer.parseInt(studyTime.substring(0, 2)),
                                        Integer.parseInt(studyTime.substring(2, 4)),
                                        Integer.parseInt(studyTime.substring(4, 6)));

                                series.setStudyDateTime(cal.getTime());
                            }
                            // The study is added to the controller before any of its images. Its
                            // two counters start at zero and replace any earlier counter under the
                            // same StudyInstanceUID. The register passes and detectFile increment
                            // them as they queue files.
                            controller.addStudy(series, false, true);
                            String studyKey = series.getStudyInstanceUid();
                            // Each counter map is locked on itself, the same monitor the other
                            // passes hold while incrementing.
                            synchronized (controller.pendingUploads) {
                                controller.pendingUploads.put(studyKey, new AtomicInteger());
                            }
                            synchronized (controller.progressCounters) {
                                controller.progressCounters.put(studyKey, new AtomicInteger());
                            }

                            while (instIdx.hasNext()) {
                                instObj = (DicomObject) instIdx.next();
                                // stopDetection ends the run at once: the SortContext is closed
                                // and run returns without the summary, the fallback, the message
                                // handling or the lookupRunning reset.
                                if (stopped) {
                                    sc.close();
                                    return;
                                }
                                // A stop from the controller only breaks out, with stoppedByUser
                                // set, so the stop is reported as a user stop rather than as
                                // "nothing found".
                                if (controller.stopped) {
                                    stoppedByUser = true;
                                    break;
                                }

                                // Instance entries without a SeriesInstanceUID are skipped and add
                                // nothing to totalCount.
                                if (instObj.getString(Tag.SeriesInstanceUID) == null) continue;
                                Vector<DicomObject> frames = null;
                                // If the frames cannot be listed, an empty list is used instead,
                                // so the instance contributes nothing and the loop moves on.
                                try {
                                    frames = sc.getFrames(instObj);
                                } catch (Exception e) {
                                    frames = new Vector<DicomObject>();
                                }

                                // totalCount grows by every frame listed for the instance, even
                                // though the loop below may stop after the first frame it accepts.
                                if (frames.size() > 0) {
                                    controller.totalCount.addAndGet(frames.size());
                                }

                                Iterator frameIdx = frames.iterator();
                                DicomObject frameObj = null;

                                File file = null;
                                while (frameIdx.hasNext()) {
                                    frameObj = (DicomObject) frameIdx.next();
                                    if (frameObj == null) {
                                        // A null frame entry is skipped until an image in this
                                        // study has been accepted; after that, a null entry ends
                                        // the frame loop.
                                        if (hasLegalImage) break;
                                        continue;
                                    }
                                    file = sc.getFile(frameObj);
                                    // The path stored in the DICOMDIR is mapped through the
                                    // PathMapper for mediaPath. A null or unchanged result keeps
                                    // the file the SortContext gave.
                                    String newPath = discInfo.rebasePath(mediaPath, file.getAbsolutePath());
                                    if (newPath != null && !newPath.equals(file.getAbsolutePath())) {
                                        file = new File(newPath);
                                    }

                                    ImageRecord record = null;
                                    AtomicInteger fileCnt = null;
                                    // The folder's failure counter is fetched now, so that the
                                    // rejection branch below can increment it without a second
                                    // lookup. It stays null until the first failure in that
                                    // folder.
                                    if (file.getParentFile() != null) {
                                        String key = file.getParentFile().getAbsolutePath();
                                        fileCnt = (AtomicInteger) folderFileCounts.get(key);
                                    }

                                    // The SOP instance UID comes from the first of three tags that
                                    // is present, tried in this order. Together with the study and
                                    // series UIDs, it locates a copy stored earlier.
                                    String sopUid = frameObj.getString(Tag.ReferencedSOPInstanceUID);
                                    if (sopUid == null) sopUid = frameObj.getString(Tag.ReferencedSOPInstanceUIDInFile);
                                    if (sopUid == null) sopUid = frameObj.getString(Tag.SOPInstanceUID);
                                    File cachedFile = DicomUtil.findSeriesFile(seriesObj.getString(Tag.StudyInstanceUID), instObj.getString(Tag.SeriesInstanceUID), sopUid, mediaPath);
                                    // A stored copy is reused only if it still exists and has the
                                    // same byte length as the file on the media. The record then
                                    // points at the stored copy through cachedFilePath.
                                    if (cachedFile != null && cachedFile.exists() && file.length() == cachedFile.length()) {
                                        record = DicomUtil.readRecord(cachedFile, new File(rootPath), false, mediaPath);
                                        record.setCachedFilePath(cachedFile.getAbsolutePath());
                                    } else {
                                        record = DicomUtil.readRecord(file, new File(rootPath), true, mediaPath);
                                    }
                                    // hasCodec starts false, so a record whose check threw stays
                                    // rejected unless sendUnsupportedRaw is set.
                                    Boolean hasCodec = false;
                                    if (record != null) {
                                        if (!LoginPanel.sendOriginalEnabled) {

                                            DicomImageConverter converter = new DicomImageConverter("png", 80);
                                            try {
                                                hasCodec = converter.checkImage(record);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // A null result from checkImage makes the matching
                                            // panel show a message asking to free memory. run then
                                            // returns at once, leaving the remaining DICOMDIR
                                            // entries and the fallback unprocessed.
                                            if (hasCodec == null) {
                                                if (controller == CdLookupPanel.getInstance().contentView) {
                                                    CdLookupPanel.getInstance().showCard("lookingForCDPanel");
                                                    CdLookupPanel.getInstance().statusLabel.setText("<html>Uploader need more RAM to process images on this CD, please quit some other applications and try again. Or contact Radiolink support.</html>");
                                                } else if (controller == BrowsePanel.getInstance().contentView) {
                                                    BrowsePanel.getInstance().showCard("browsePanel");
                                                    BrowsePanel.getInstance().statusLabel.setText("<html>Uploader need more RAM to process images, please quit some other applications and try again. Or contact Radiolink support.</html>");
                                                }
                                                sc.close();
                                                if (mediaPath.equals(DicomUtil.cdMediaKey)) CdLookupPanel.getInstance().lookupRunning.set(false);
                                                return;
                                            }

                                            if (record.getTextDetected() || (DicomImageConverter.textDetected.get(record.getStudyInstanceUid()) != null)) {
                                                controller.showWarning.set(true);
                                                controller.refreshVisibility();
                                                controller.refreshStudyDetails(record);
                                            }
                                        }
                                    }
                                    // hasCodec cannot be null here, because a null result returned
                                    // above, so unboxing is sound. When originals are sent, no check runs
                                    // and hasCodec stays false, so only sendUnsupportedRaw lets the record
                                    // through.
                                    if (record != null && (hasCodec || LoginPanel.sendUnsupportedRaw)) {
                                        // imageCount is the instance's listed frame count. The
                                        // original path is the rebased media path, even when the
                                        // record was read from a stored copy.
                                        record.setImageCount(frames.size());
                                        record.setSourceKey(mediaPath);

                                        record.setOriginalFilePath(file.getAbsolutePath());
                                        record.setFileName(file.getName());
                                        // Only an accepted frame updates the series and marks it
                                        // converted. Its frame count goes into totalImageCount.
                                        if (record.getConverted() || LoginPanel.sendOriginalEnabled || LoginPanel.sendUnsupportedRaw) {

                                            // The study record takes its identifiers, description,
                                            // date and physician from the accepted frame, so any
                                            // date parsed from StudyDate above is overwritten with
                                            // the record's value.
                                            series.setOriginalFilePath(file.getAbsolutePath());
                                            series.setConverted(true);
                                            series.setSeriesInstanceUid(record.getSeriesInstanceUid());
                                            series.setSopInstanceUid(record.getSopInstanceUid());
                                            series.setDescription(record.getDescription());
                                            series.setStudyDateTime(record.getStudyDateTime());
                                            series.setReferringPhysician(record.getReferringPhysician());

                                            // Example: if the accepted frame belongs to an
                                            // instance with 3 listed frames, channels grows by 3.
                                            // Each later instance of this study whose first frame
                                            // is accepted adds its own frame count.
                                            channels += frames.size();
                                            hasLegalImage = true;
                                        }
                                        // Every record that passes the codec gate is saved and
                                        // added to the controller, whether or not it marked the
                                        // study converted.
                                        DicomUtil.saveImage(record, mediaPath);
                                        controller.addImage(record, true);
                                    } else {
                                        // An unreadable or rejected frame still appears, as a
                                        // fileMissing, processed placeholder carrying its series and
                                        // instance ids, so the totals include it.
                                        if (record==null){
                                            record = new ImageRecord();
                                            record.setFileMissing(true);
                                        }

                                        record.setConverted(false);
                                        record.setStudyInstanceUid(series.getStudyInstanceUid());
                                        record.setSeriesInstanceUid(instObj.getString(Tag.SeriesInstanceUID));
                                        record.setModality(instObj.getString(Tag.Modality));
                                        record.setImageCount(frames.size());
                                        record.setProcessed(true);
                                        record.setSeriesDescription(instObj.getString(Tag.SeriesDescription));
                                        controller.addImage(record, true);

                                        // count unreadable files per folder
                                        if (file.getParentFile() != null) {
                                            // The first failure in a folder creates its counter at
                                            // 1. The same map later drives the skip of folders
                                            // with more than 10 failures in detectFile during the
                                            // fallback walk.
                                            if (fileCnt == null) {
                                                String key = file.getParentFile().getAbsolutePath();
                                                fileCnt = new AtomicInteger(1);
                                                folderFileCounts.put(key, fileCnt);
                                            } else {
                                                fileCnt.incrementAndGet();
                                            }
                                        }
                                    }
                                    // Once one image of this study is accepted, each frame loop
                                    // stops after its current frame, so every later instance of
                                    // the study is represented by its first frame only.
                                    if (hasLegalImage) break;
                                }
                            }

                            // Each new study is saved with totalImageCount taken from channels and
                            // is passed to onStudyReady in both cases. Only a study with an
                            // accepted image is enabled and sets foundStudy.
                            if (series != null) {
                                logger.logInfo("studyDir:" + series.getStudyInstanceUid());
                                series.setTotalImageCount(channels);
                                DicomUtil.saveStudy(series, mediaPath);
                                if (hasLegalImage) {
                                    foundStudy.set(true);
                                    series.setEnabled(true);
                                    controller.onStudyReady(series);
                                } else {
                                    series.setEnabled(false);
                                    controller.onStudyReady(series);
                                }
                            }
                        }
                    }
                }

                // With an accepted study and no user stop, finishDetection registers every
                // referenced file and contentReady is released.
                if (!stoppedByUser && foundStudy.get()) {
                    finishDetection();

                    if (controller.contentReady.getCount() > 0) controller.contentReady.countDown();
                } else if (stoppedByUser) {
                    // After a user stop, only the uploading flag is set. foundStudy still decides
                    // whether the fallback below runs.
                    controller.uploading.set(true);
                } else {
                    // Nothing was accepted, so fullScan is cleared and the controller's content,
                    // its studies, its counts and the records stored for mediaPath are wiped. The
                    // file walk below then rebuilds from an empty state, and the CD message is
                    // shown only for CD media.
                    controller.fullScan.set(false);

                    controller.reset();
                    controller.clearContent();
                    controller.clearStudies();
                    controller.totalCount.set(0);
                    controller.selectedCount.set(0);
                    DicomUtil.clearRecords(mediaPath);

                    ErrorReport.record(mediaPath, "can not find valid dicom based on DICOMDIR, need to do file search", null, false);
                    if (mediaPath.equals(DicomUtil.cdMediaKey))
                        controller.showMessage("This CD has non-standard directory structure, we are trying to search for medical images now.");

                }

                sc.close();
                controller.revalidateLater();
            }
            // The fallback runs when there was no resolved DICOMDIR or no study in it was
            // accepted. That includes a user stop before any study was accepted, in which case
            // detectFile throws at once and the catch below logs it.
            if ((discInfo == null || discInfo.getResolvedPath() == null) || !foundStudy.get()) {
                ImageRecord item = null;
                if (foundDicom != null) item = foundDicom;
                else {
                    // Without a record from detectPath, the search starts at searchPath, or at its
                    // parent folder when searchPath names a file.
                    File root = new File(searchPath);
                    if (root.isFile()) root = root.getParentFile();
                    item = DicomUtil.findRecord(root, root, 0, true, mediaPath, new Timeout(20000));
                }
                if (item != null) {
                    logger.logInfo("found DICOM " + item.getStudyInstanceUid() + " at " + item.getSeriesUid());
                    try {

                        // processedCount and readCount are zeroed so that the walk's progress
                        // starts fresh; failCount is left as it is.
                        controller.processedCount.set(0);
                        controller.readCount.set(0);
                        // getRootPath() holds a folder path on these records, so the file walk
                        // starts from it.
                        detectFile(new File(item.getRootPath()), mediaPath, null);
                    } catch (Exception e) {
                        logger.logError(e);
                    }
                    // fullScan is set and contentReady released even when the walk threw, because
                    // its exception is only logged.
                    controller.fullScan.set(true);
                    controller.refreshVisibility();
                    if (controller.contentReady.getCount() > 0) controller.contentReady.countDown();
                    controller.refreshVisibility();
                    logger.logInfo("done");
                    // The controller's list is then rebuilt from everything stored under
                    // mediaPath, which includes the records the walk just saved.
                    refreshStudies();
                    controller.revalidateLater();
                } else {
                    // No readable DICOM was found anywhere, so the matching panel shows a failure
                    // message and the case is reported.
                    if (controller == CdLookupPanel.getInstance().contentView) {
                        CdLookupPanel.getInstance().showCard("lookingForCDPanel");
                        CdLookupPanel.getInstance().statusLabel.setText("<html>We are not able to process this CD, please contact Radiolink support. Thanks!</html>");
                    } else if (controller == BrowsePanel.getInstance().contentView) {
                        BrowsePanel.getInstance().showCard("browsePanel");
                        BrowsePanel.getInstance().statusLabel.setText("<html>We are not able to process these files, please contact Radiolink support. Thanks!</html>");
                    }
                    ErrorReport.record(mediaPath, "We are not able to process these files", null, false);
                }
            }
        } catch (Exception e) {
            // Any exception in the passes above closes the SortContext if one was created, sets
            // the error text on the matching panel, and is logged and reported. The final step
            // below still runs.
            if (sc != null) sc.close();
            if (controller == CdLookupPanel.getInstance().contentView) {
                CdLookupPanel.getInstance().statusLabel.setText("Error, please report to Radiolink team, Thank you!");
            } else if (controller == BrowsePanel.getInstance().contentView) {
                BrowsePanel.getInstance().statusLabel.setText("Error, please report to Radiolink team, Thank you!");
            }
            logger.logError(e);
            ErrorReport.record(mediaPath, "Exception in DicomStructureDetection run(): ", e, false);
        }
        // stopped is set at the end of every run that reaches this point, so it also signals that
        // the run has finished.
        stopped = true;
        if (mediaPath.equals(DicomUtil.cdMediaKey)) CdLookupPanel.getInstance().lookupRunning.set(false);

        // The autorun hint is shown only for CD media on Windows when hasAutorun finds a file.
        // Every other run that reaches here hides the message, including the
        // non-standard-structure message shown earlier.
        if (OperatingSystem.WINDOWS.equals(osType)
                && mediaPath.equals(DicomUtil.cdMediaKey)
                && hasAutorun(searchPath)) {
            controller.showMessage("We see a Windows Autorun Configuration on this CD. If an Autorun window opens please close it, and avoid running the program from CD while Radiolink Uploader is running.");
            ErrorReport.record(mediaPath, "Found Windows Autorun Configuration on CD: ", null, false);
        } else {
            controller.hideMessage();
        }
    }


    /**
     * Performs the full DICOMDIR registration and then refreshes the controller's visibility; run
     * calls it only after at least one study was accepted.
     */
    private void finishDetection() {
        registerFromDicomDir();
        controller.refreshVisibility();
    }

    /**
     * Sets only this thread's own flag, which the DICOMDIR instance loop in run honours.
     * detectFile and the register passes check controller.stopped instead.
     */
    public void stopDetection() {
        stopped = true;
    }

    /**
     * Clears the state kept between runs. searchPath and mediaPath are left for the next
     * detectPath to overwrite.
     */
    public void reset() {
        controller.fullScan.set(false);
        discInfo = null;
        foundDicom = null;
        folderFileCounts.clear();
        foundStudy.set(false);
        filterKey = null;
    }

    /**
     * Recursive file walk. With studyUid null it is a full scan that counts into pendingUploads
     * and obeys a user stop. With studyUid set it only keeps files of that study and counts into
     * progressCounters. It returns the record for an accepted file, otherwise null; directories
     * always return null.
     */
    protected ImageRecord detectFile(File f, String key, String studyUid) {

        // A user stop aborts full scans only. The exception travels up through the recursive
        // calls, while a study-filtered walk ignores the flag.
        if (controller.stopped && studyUid == null) {
            throw sneakyThrow(new Exception("finding stopped by user"));
        }

        if (f == null) return null;
        // Any entry whose name starts with a dot, file or folder, is skipped entirely.
        if (f.getName().indexOf(".") == 0) return null;
        if (f.isFile()) {

            AtomicInteger fileCnt = null;
            if (f.getParentFile() != null) {
                String key2 = f.getParentFile().getAbsolutePath();
                fileCnt = (AtomicInteger) folderFileCounts.get(key2);
                // skip folders that already had too many unreadable files
                if (fileCnt != null && fileCnt.get() > 10) {
                    return null;
                }
            }

            // The file is read with its own parent folder as the root.
            ImageRecord record = DicomUtil.readRecord(f, f.getParentFile(), true, key);

            if (record != null) {
                // If the image was stored before, the stored record replaces the one just read, so
                // the checks below see its saved flags, such as converted.
                ImageRecord hiddenRecord = DicomUtil.findImage(record.getSeriesInstanceUid(), record.getSopInstanceUid(), key);
                if (hiddenRecord != null) record = hiddenRecord;
            }

            if (record != null) {
                // A record of another study is dropped before the failure bookkeeping, so it does
                // not raise its folder's counter.
                if (studyUid != null && !record.getStudyInstanceUid().equals(studyUid)) {
                    return null;
                }

                // Patient, study and image levels are each created at most once per media. A
                // missing level is codec-checked, saved and announced to the controller; an
                // existing level is reused as it is.
                ImageRecord study = DicomUtil.findStudy(record.getPatientId(), key);
                if (study == null) {
                    // With a patient filter active, a new patient that does not match ends
                    // processing of this file before anything is saved. A record without a
                    // PatientID passes.
                    if (filterKey != null && record.getPatientId() != null && !record.getPatientId().equals(filterKey)) {
                        return null;
                    }
                    if (!record.getConverted() && !LoginPanel.sendOriginalEnabled) {
                        DicomImageConverter converter = new DicomImageConverter("png", 80);
                        try {
                            // The check result is stored as converted. A null result fails on
                            // unboxing and, like any exception here, leaves converted unchanged.
                            record.setConverted(converter.checkImage(record).booleanValue());
                        } catch (Exception e) {

                        }
                    }
                    DicomUtil.saveStudyRecord(record, key);
                    controller.showPatient(record);
                }

                ImageRecord series = DicomUtil.findSeries(record.getPatientId(), record.getStudyInstanceUid(), key);
                if (series == null) {

                    if (!record.getConverted() && !LoginPanel.sendOriginalEnabled) {
                        DicomImageConverter converter = new DicomImageConverter("png", 80);
                        try {
                            record.setConverted(converter.checkImage(record).booleanValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The same filter as above; a null PatientID passes. A study is saved and
                    // given a fresh counter only when it passes. The counter goes to
                    // pendingUploads in a full scan and to progressCounters in a study-filtered
                    // walk.
                    if (filterKey == null || record.getPatientId() == null || (record.getPatientId() != null && record.getPatientId().equals(filterKey))) {
                        DicomUtil.saveStudy(record, key);
                        controller.addStudy(record, false, true);
                        String syncKey = record.getStudyInstanceUid();
                        if (studyUid == null) {
                            synchronized (controller.pendingUploads) {
                                controller.pendingUploads.put(syncKey, new AtomicInteger());
                            }
                        } else {
                            synchronized (controller.progressCounters) {
                                controller.progressCounters.put(syncKey, new AtomicInteger());
                            }
                        }
                    }
                }
                // Image storage is keyed by study and series UID. Only the first file of a series
                // is saved and added here, while later files of that series still reach the
                // counting below.
                series = DicomUtil.findInstance(record.getStudyInstanceUid(), record.getSeriesInstanceUid(), key);
                if (series == null) {
                    if (!record.getConverted() && !LoginPanel.sendOriginalEnabled) {
                        DicomImageConverter converter = new DicomImageConverter("png", 80);
                        try {
                            record.setConverted(converter.checkImage(record).booleanValue());
                        } catch (Exception e) {

                        }
                    }
                    if (filterKey == null || record.getPatientId() == null || (record.getPatientId() != null && record.getPatientId().equals(filterKey))) {
                        DicomUtil.saveImage(record, key);
                        controller.addImage(record, false);
                    }
                }
                // The stored instance is read again after saving. If it is not marked converted and
                // no account flag is set, the file is neither counted nor queued.
                series = DicomUtil.findInstance(record.getStudyInstanceUid(), record.getSeriesInstanceUid(), key);
                if (series != null && !series.getConverted() && !LoginPanel.sendOriginalEnabled && !LoginPanel.sendPhiEnabled && !LoginPanel.sendUnsupportedRaw) {
                    return null;
                }
                record.setOriginalFilePath(f.getAbsolutePath());
                record.setFileName(f.getName());

                // totalCount and selectedCount grow for every accepted file, even one already
                // registered. The queue and the per-study counters below change only for a new
                // path.
                DicomUtil.markRecord(record, key);
                controller.totalCount.addAndGet(1);
                controller.selectedCount.addAndGet(1);
                String syncKey;
                boolean newlyRegistered = false;
                // registeredFiles is keyed by the absolute file path held in originalFilePath. A path
                // already present is neither queued nor counted again, so each file is registered
                // once across all passes and threads.
                synchronized (controller.registeredFiles) {
                    if (controller.registeredFiles.get(record.getOriginalFilePath()) == null) {
                        newlyRegistered = true;
                        controller.registeredFiles.put(record.getOriginalFilePath(), record);
                    }
                }
                if (newlyRegistered) {
                    // If no worker exists yet for this study key, the record is only remembered in
                    // registeredFiles and not queued.
                    UploadPanel panel = (UploadPanel) controller.studyWorkers.get(record.getStudyInstanceUid());
                    if (panel != null) {
                        panel.enqueueImage(record);
                    }
                    syncKey = record.getStudyInstanceUid();
                    // A full scan counts into pendingUploads, processedCount and the read
                    // progress, and adds to failCount when the record is marked converted. A
                    // study-filtered walk counts only into progressCounters.
                    if (studyUid == null) {
                        synchronized (controller.pendingUploads) {
                            AtomicInteger i = (AtomicInteger) controller.pendingUploads.get(syncKey);
                            if (i != null) i.incrementAndGet();
                        }
                        controller.processedCount.addAndGet(1);
                        if (record.getConverted()) controller.failCount.addAndGet(1);
                        controller.updateReadProgress();
                    } else {
                        synchronized (controller.progressCounters) {
                            AtomicInteger i = (AtomicInteger) controller.progressCounters.get(syncKey);
                            if (i != null) i.incrementAndGet();
                        }

                    }
                }
                return record;
            }
            // Reached only when no record could be read. In a full scan the file still counts as
            // processed and read, and both progress displays are refreshed.
            if (studyUid == null) {
                controller.processedCount.addAndGet(1);
                controller.readCount.addAndGet(1);
                if (record != null && record.getConverted()) controller.failCount.addAndGet(1);
                controller.updateReadProgress();
                controller.updateProcessProgress();
            }

            // The failed file raises its folder's counter. Example: after the 11th failure the
            // counter is 11, which exceeds 10, so every later file of that folder returns at the
            // check above without being read.
            if (f.getParentFile() != null) {
                if (fileCnt == null) {
                    String key2 = f.getParentFile().getAbsolutePath();
                    fileCnt = new AtomicInteger(1);
                    folderFileCounts.put(key2, fileCnt);
                } else fileCnt.incrementAndGet();
            }
            return null;
        } else {
            // A folder lists only the entries DicomFileFilter accepts. listFiles gives null on an
            // I/O error, and then, as for an empty listing, null is returned.
            File im[] = f.listFiles(new DicomFileFilter());
            if (im == null || im.length == 0) return null;
            ImageRecord record2 = null;
            for (int cc = 0; cc < im.length; cc++) {
                // A user stop thrown by a child is caught and logged below. This check throws it
                // again before the next sibling is visited.
                if (controller.stopped && studyUid == null) {
                    throw sneakyThrow(new Exception("finding stopped by user"));
                }
                try {
                    record2 = detectFile(im[cc], key, studyUid);
                    // When a child returns a record of another study or of a non-matching patient,
                    // the rest of this folder is abandoned and null goes to the caller.
                    if (studyUid != null && record2 != null && !record2.getStudyInstanceUid().equals(studyUid)) {
                        return null;
                    } else if (filterKey != null && record2 != null && record2.getPatientId() != null && !record2.getPatientId().equals(filterKey)) {
                        return null;
                    }
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
        }
        // Folders always return null; the results of their children are used only for the early
        // exits above.
        return null;
    }

    /**
     * Second DICOMDIR pass, run after run accepted a study. It reads the referenced files of the
     * study entries the controller lists in studiesById, registers each new path in
     * registeredFiles, queues it on the study's worker when one exists and counts it into
     * pendingUploads. Unlike run, it reads every frame of an instance until one fails, instead of
     * stopping after the first accepted frame. A user stop ends all loops at once through
     * studyLoop.
     */
    protected void registerFromDicomDir() {
        boolean stoppedByUser = false;
        String rootPath = null;
        rootPath = searchPath;
        // Without a mapping nothing happens, and fullScan is not changed.
        if (discInfo != null) {
            File fileIn = new File(discInfo.getResolvedPath());

            // The progress counters restart at zero for this pass.
            controller.processedCount.set(0);
            controller.readCount.set(0);
            controller.failCount.set(0);

            SortContext sc = new SortContext();
            sc.load(fileIn, false, false);
            Vector<DicomObject> studyMap = sc.getStudies();
            Vector<DicomObject> seriesMap = null;
            Vector<DicomObject> instMap = null;
            String studyUid = null;
            ImageRecord img = null;

            Iterator studyIdx = studyMap.iterator();
            studyLoop:
            while (studyIdx.hasNext()) {
                DicomObject studyObj = (DicomObject) studyIdx.next();
                if (controller.stopped) {
                    stoppedByUser = true;
                    break studyLoop;
                }

                instMap = new Vector<DicomObject>();
                seriesMap = sc.getSeries(studyObj);
                Iterator seriesIdx = null;
                if (seriesMap != null) seriesIdx = seriesMap.iterator();
                else seriesIdx = new ArrayList().iterator();
                DicomObject seriesObj = null;
                while (seriesIdx.hasNext()) {
                    seriesObj = (DicomObject) seriesIdx.next();
                    // Study entries the controller does not list are skipped; entries without a
                    // StudyInstanceUID are kept.
                    if (seriesObj.getString(Tag.StudyInstanceUID) != null && controller.studiesById.get(seriesObj.getString(Tag.StudyInstanceUID)) == null)
                        continue;
                    // If listing any entry's instances fails, everything collected so far is
                    // discarded, and the fallback below takes over for this patient entry.
                    try {
                        instMap.addAll(sc.getInstances(seriesObj));
                    } catch (Exception e) {
                        e.printStackTrace();
                        instMap.clear();
                        break;
                    }
                }
                // When nothing was collected, every instance under the patient entry is taken,
                // without the studiesById filter.
                if (instMap.size() == 0) {
                    instMap.addAll(sc.getAllInstances(studyObj));
                }


                Iterator instIdx = instMap.iterator();
                DicomObject instObj = null;
                String syncKey = null;

                while (instIdx.hasNext()) {
                    instObj = (DicomObject) instIdx.next();
                    if (controller.stopped) {
                        stoppedByUser = true;
                        break studyLoop;
                    }

                    if (instObj.getString(Tag.SeriesInstanceUID) == null) continue;
                    Vector<DicomObject> frames = null;
                    try {
                        frames = sc.getFrames(instObj);
                    } catch (Exception e) {
                        frames = new Vector<DicomObject>();
                    }

                    // Looks up by the instance's study and series UIDs, the same key under which
                    // run and detectFile store images.
                    img = DicomUtil.findInstance(instObj.getString(Tag.StudyInstanceUID), instObj.getString(Tag.SeriesInstanceUID), mediaPath);
                    // An instance already stored and not marked converted is skipped unless originals
                    // are sent.
                    if (img != null && !img.getConverted() && !LoginPanel.sendOriginalEnabled) {  // instance already known, skip
                        continue;
                    }

                    Iterator frameIdx = frames.iterator();
                    DicomObject frameObj = null;

                    File file = null;
                    // failCnt is kept per instance. The first frame whose file is missing or
                    // unreadable ends the frame loop for that instance.
                    int failCnt = 0;
                    while (frameIdx.hasNext()) {
                        try {
                            frameObj = (DicomObject) frameIdx.next();
                            if (controller.stopped) {
                                stoppedByUser = true;
                                break studyLoop;
                            }

                            file = sc.getFile(frameObj);
                            String newPath = discInfo.rebasePath(mediaPath, file.getAbsolutePath());
                            if (newPath != null && !newPath.equals(file.getAbsolutePath())) {
                                file = new File(newPath);
                            }
                            ImageRecord record = null;
                            // A file is read only if it exists as a regular file after rebasing;
                            // otherwise record stays null.
                            if (file.isFile() && file.exists()) {
                                String sopUid = frameObj.getString(Tag.ReferencedSOPInstanceUID);
                                if (sopUid == null) sopUid = frameObj.getString(Tag.ReferencedSOPInstanceUIDInFile);
                                if (sopUid == null) sopUid = frameObj.getString(Tag.SOPInstanceUID);
                                File cachedFile = null;
                                if (studyUid != null) {
                                    cachedFile = DicomUtil.findSeriesFile(studyUid, instObj.getString(Tag.SeriesInstanceUID), sopUid, mediaPath);
                                    if (cachedFile != null && cachedFile.exists() && file.length() == cachedFile.length()) {
                                        record = DicomUtil.readRecord(cachedFile, new File(rootPath), false, mediaPath);
                                    }
                                    studyUid = record.getStudyInstanceUid();
                                }
                                if (record == null) {
                                    record = DicomUtil.readRecord(file, new File(rootPath), true, mediaPath);
                                }
                            }

                            if (record != null) {
                                record.setImageCount(frames.size());
                                record.setSourceKey(mediaPath);

                                // The rebased media path becomes the registeredFiles key. A path
                                // that detectFile or registerStudyFiles already registered is
                                // therefore not queued again.
                                record.setOriginalFilePath(file.getAbsolutePath());
                                record.setFileName(file.getName());

                                syncKey = record.getStudyInstanceUid();
                                boolean newlyRegistered = false;
                                synchronized (controller.registeredFiles) {
                                    if (controller.registeredFiles.get(record.getOriginalFilePath()) == null) {
                                        newlyRegistered = true;
                                        controller.registeredFiles.put(record.getOriginalFilePath(), record);
                                    }
                                }
                                if (newlyRegistered) {
                                    UploadPanel panel = (UploadPanel) controller.studyWorkers.get(record.getStudyInstanceUid());
                                    if (panel != null) {
                                        panel.enqueueImage(record);
                                    }

                                    // Only a newly registered file changes selectedCount,
                                    // processedCount and its study's pendingUploads counter. The
                                    // counter exists only for a study that run or a full-scan
                                    // detectFile created.
                                    controller.selectedCount.addAndGet(1);
                                    controller.processedCount.addAndGet(1);
                                    controller.updateReadProgress();
                                    synchronized (controller.pendingUploads) {
                                        AtomicInteger i = (AtomicInteger) controller.pendingUploads.get(syncKey);
                                        if (i != null) i.incrementAndGet();
                                    }

                                }

                            } else {
                                failCnt++;
                                if (failCnt > 0) break;
                            }
                        } catch (Exception e) {
                            logger.logError(e);
                        }
                    }
                }
            }
            // fullScan is set only when the pass ended without a user stop.
            sc.close();
            if (!stoppedByUser) {
                controller.fullScan.set(true);
                controller.refreshVisibility();
            }
            logger.logInfo("done");
        }
    }

    /**
     * Registers the files of a single study from the DICOMDIR. Study entries are filtered to the
     * study's UID, including in the getAllInstances fallback, and newly registered files are
     * queued on the study's worker and counted into progressCounters. No stop flag is checked, so
     * once it starts it reads the whole DICOMDIR.
     */
    protected void registerStudyFiles(ImageRecord study) {
        String studyUid = study.getStudyInstanceUid();
        // A study the controller does not list in studiesById is ignored.
        if (studyUid != null && controller.studiesById.get(studyUid) == null) {
            return;
        }

        String rootPath = searchPath;
        // Without a DICOMDIR mapping nothing happens.
        if (discInfo != null) {
            File fileIn = new File(discInfo.getResolvedPath());

            SortContext sc = new SortContext();
            sc.load(fileIn, false, false);
            Vector<DicomObject> studyMap = sc.getStudies();
            Vector<DicomObject> seriesMap = null;
            Vector<DicomObject> instMap = null;
            ImageRecord imageRecord = null;

            Iterator studyIdx = studyMap.iterator();
            while (studyIdx.hasNext()) {
                DicomObject studyObj = (DicomObject) studyIdx.next();
                instMap = new Vector<DicomObject>();
                seriesMap = sc.getSeries(studyObj);
                Iterator seriesIdx = null;
                if (seriesMap != null) seriesIdx = seriesMap.iterator();
                else seriesIdx = new ArrayList().iterator();

                DicomObject seriesObj = null;

                while (seriesIdx.hasNext()) {
                    seriesObj = (DicomObject) seriesIdx.next();
                    // Entries of other studies are skipped first; the studiesById check then
                    // repeats the gate from the start of the method.
                    if (seriesObj.getString(Tag.StudyInstanceUID) != null && !seriesObj.getString(Tag.StudyInstanceUID).equals(studyUid))
                        continue;
                    if (seriesObj.getString(Tag.StudyInstanceUID) != null && controller.studiesById.get(seriesObj.getString(Tag.StudyInstanceUID)) == null)
                        continue;
                    try {
                        instMap.addAll(sc.getInstances(seriesObj));
                    } catch (Exception e) {
                        e.printStackTrace();
                        instMap.clear();
                        break;
                    }
                }
                // When nothing was collected, the instances under the entry are taken, but only
                // those whose StudyInstanceUID matches this study.
                if (instMap.size() == 0) {
                    Vector<DicomObject> temp = sc.getAllInstances(studyObj);
                    Iterator ttt = temp.iterator();
                    while (ttt.hasNext()) {
                        DicomObject t = (DicomObject) ttt.next();
                        if (t.getString(Tag.StudyInstanceUID) != null && t.getString(Tag.StudyInstanceUID).equals(studyUid)) {
                            instMap.add(t);
                        }
                    }
                }


                Iterator instIdx = instMap.iterator();
                DicomObject instObj = null;
                String syncKey = null;

                while (instIdx.hasNext()) {
                    instObj = (DicomObject) instIdx.next();

                    if (instObj.getString(Tag.SeriesInstanceUID) == null) continue;
                    Vector<DicomObject> frames = null;
                    try {
                        frames = sc.getFrames(instObj);
                    } catch (Exception e) {
                        frames = new Vector<DicomObject>();
                    }

                    ImageRecord img1 = null;
                    img1 = DicomUtil.findInstance(instObj.getString(Tag.StudyInstanceUID), instObj.getString(Tag.SeriesInstanceUID), mediaPath);
                    // An instance already stored and not marked converted is skipped unless
                    // originals are sent, the same rule used in registerFromDicomDir.
                    if (img1 != null && !img1.getConverted() && !LoginPanel.sendOriginalEnabled) {  // instance already known, skip
                        continue;
                    }

                    Iterator frameIdx = frames.iterator();
                    DicomObject frameObj = null;

                    File file = null;
                    int failCnt = 0;
                    while (frameIdx.hasNext()) {
                        try {
                            frameObj = (DicomObject) frameIdx.next();
                            file = sc.getFile(frameObj);
                            String newPath = discInfo.rebasePath(mediaPath, file.getAbsolutePath());
                            if (newPath != null && !newPath.equals(file.getAbsolutePath())) {
                                file = new File(newPath);
                            }
                            imageRecord = null;
                            // A file is read only if it exists as a regular file after rebasing;
                            // otherwise imageRecord stays null.
                            if (file.isFile() && file.exists()) {
                                String sopUid = frameObj.getString(Tag.ReferencedSOPInstanceUID);
                                if (sopUid == null) sopUid = frameObj.getString(Tag.ReferencedSOPInstanceUIDInFile);
                                if (sopUid == null) sopUid = frameObj.getString(Tag.SOPInstanceUID);
                                if (imageRecord == null) {
                                    imageRecord = DicomUtil.readRecord(file, new File(rootPath), true, mediaPath);
                                }
                            }

                            if (imageRecord != null) {
                                imageRecord.setImageCount(frames.size());
                                imageRecord.setSourceKey(mediaPath);

                                imageRecord.setOriginalFilePath(file.getAbsolutePath());
                                imageRecord.setFileName(file.getName());

                                syncKey = imageRecord.getStudyInstanceUid();
                                boolean newlyRegistered = false;
                                synchronized (controller.registeredFiles) {
                                    if (controller.registeredFiles.get(imageRecord.getOriginalFilePath()) == null) {
                                        newlyRegistered = true;
                                        controller.registeredFiles.put(imageRecord.getOriginalFilePath(), imageRecord);
                                    }
                                }
                                if (newlyRegistered) {
                                    UploadPanel panel = (UploadPanel) controller.studyWorkers.get(imageRecord.getStudyInstanceUid());
                                    if (panel != null) {
                                        panel.enqueueImage(imageRecord);
                                    }
                                    // For a study with a UID, new files count only into
                                    // progressCounters; the else branch applies only when the
                                    // study's UID is null.
                                    if (studyUid != null) {
                                        synchronized (controller.progressCounters) {
                                            AtomicInteger i = (AtomicInteger) controller.progressCounters.get(syncKey);
                                            if (i != null) i.incrementAndGet();
                                        }
                                    } else {
                                        controller.selectedCount.addAndGet(1);
                                        controller.processedCount.addAndGet(1);
                                        if (imageRecord.getConverted() || LoginPanel.sendOriginalEnabled) {
                                            controller.failCount.addAndGet(1);
                                        }
                                        controller.updateReadProgress();
                                        synchronized (controller.pendingUploads) {
                                            AtomicInteger i = (AtomicInteger) controller.pendingUploads.get(syncKey);
                                            if (i != null) i.incrementAndGet();
                                        }

                                    }

                                }
                            } else {
                                // The first frame without a record ends the frame loop for this
                                // instance; an exception on a frame is logged and the next frame
                                // is tried.
                                failCnt++;
                                if (failCnt > 0) break;
                            }
                        } catch (Exception e) {
                            logger.logError(e);
                        }
                    }
                }
            }
            sc.close();
            logger.logInfo("done");

        }

    }

    /**
     * Starts a separate UploadStudyThread for one study and returns at once. The new thread
     * receives this instance and so can reach its fields.
     */
    public void startStudy(ImageRecord study) {
        new UploadStudyThread(this, study).start();
    }

    /**
     * Rebuilds the controller's studies from stored records for this media instead of reading the
     * media again. A series is enabled if any image is marked converted or an account flag is set.
     * Returns true if at least one image was added.
     */
    protected boolean refreshStudies() {
        boolean loaded = false;
        // listStudies gives patient-level records. Each is expanded through listSeries by
        // PatientID and listImages by StudyInstanceUID, the same keys under which run and
        // detectFile store records.
        ArrayList studies = DicomUtil.listStudies(mediaPath);
        if (studies != null) {
            Iterator studyIdx = studies.iterator();
            ImageRecord study = null;
            ImageRecord series = null;
            ImageRecord image = null;
            while (studyIdx.hasNext()) {
                study = (ImageRecord) studyIdx.next();

                ArrayList all = DicomUtil.listSeries(study.getPatientId(), mediaPath);
                Iterator itSery = all.iterator();
                while (itSery.hasNext()) {
                    series = (ImageRecord) itSery.next();
                    HashMap frames;
                    int totalCnt = 0;
                    boolean hasLegalImage = false;
                    // A study with no stored image list is still passed to onStudyReady, but it is
                    // not added and its counts and enabled flag are not set. Both else branches
                    // below do the same.
                    ArrayList m = DicomUtil.listImages(series.getStudyInstanceUid(), mediaPath);
                    if (m != null) {
                        Iterator i = m.iterator();
                        // seriesCount becomes the number of stored images, and the study is added
                        // and startScan called before any of its images are added.
                        series.setSeriesCount(m.size());

                        controller.addStudy(series, true, true);
                        controller.startScan();
                        while (i.hasNext()) {
                            image = (ImageRecord) i.next();
                            // An image's imageCount becomes its stored frame count, or 0 when none are
                            // listed. The series' totalImageCount is the sum of these counts.
                            frames = DicomUtil.listFrames(image.getSeriesInstanceUid(), mediaPath);
                            if (frames != null) {
                                image.setImageCount(frames.size());
                                totalCnt += frames.size();
                            } else {
                                image.setImageCount(0);
                            }

                            if (image.getConverted() || LoginPanel.sendOriginalEnabled || LoginPanel.sendUnsupportedRaw) hasLegalImage = true;
                            controller.addImage(image, true);
                            loaded = true;
                        }

                        series.setTotalImageCount(totalCnt);

                        if (!hasLegalImage) {
                            series.setEnabled(false);
                        } else {
                            series.setEnabled(true);
                        }

                        controller.onStudyReady(series);
                    } else if (LoginPanel.sendOriginalEnabled) {
                        controller.onStudyReady(series);
                    } else {

                        controller.onStudyReady(series);
                    }
                }
                // studyCount becomes the number of stored series for the study.
                study.setStudyCount(all.size());
                controller.showPatient(study);
            }

        }
        return loaded;

    }

    /**
     * Looks for autorun.bat or autorun.inf next to a file path or inside a folder path. A path
     * that is neither an existing file nor an existing folder gives false.
     */
    private boolean hasAutorun(String path) {
        File f = new File(path);
        if (f.isFile() && f.getParentFile() != null && f.getParentFile().exists()) {
            File tmp1 = new File(f.getParentFile().getAbsolutePath() + File.separator + "autorun.bat");
            File tmp2 = new File(f.getParentFile().getAbsolutePath() + File.separator + "autorun.inf");
            return tmp1.exists() || tmp2.exists();
        } else if (f.isDirectory()) {
            File tmp1 = new File(f.getAbsolutePath() + File.separator + "autorun.bat");
            File tmp2 = new File(f.getAbsolutePath() + File.separator + "autorun.inf");
            return tmp1.exists() || tmp2.exists();
        }
        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the Throwable is thrown unchanged. At call
        // sites T is inferred as RuntimeException, which lets a checked exception pass without a
        // throws clause, and the return type lets callers write throw sneakyThrow(...) so the
        // compiler sees that path end.
        throw (T) thrown;
    }

}
