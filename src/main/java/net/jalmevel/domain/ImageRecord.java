/*
 * Carries one record's DICOM identifiers, patient and study details, file locations, counters and
 * upload flags. Lombok generates an accessor pair for every field, and the copy constructor
 * duplicates an existing record by reflection.
 */
package net.jalmevel.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One study, series or image found by the uploader, and the state of its upload.
 * Boolean properties have getX accessors (lombok.config).
 */
@Getter
@Setter
public class ImageRecord {
    String studyInstanceUid;
    String seriesInstanceUid;
    String sopInstanceUid;
    String sourceKey;
    String patientId;
    String patientName;
    String originalFilePath;
    String fileName;
    String cachedFilePath;
    String rootPath;
    String dicomFilePath;
    String referringPhysician;
    String accessionNumber;
    String patientSex;
    String patientAge;
    String description;
    String formatLabel;
    String headerJson;
    String imagePath;
    String seriesDescription;
    String modality;
    String errorMessage;
    String studyCode;
    String caseId;
    String uploadUrl;
    String serverVersion;
    String uploadToken;
    String studyUid;
    String note;
    String remark;
    String seriesUid;
    String searchKey;
    String searchDate;
    boolean converted;
    boolean processed;
    boolean fileMissing;
    boolean endOfQueue;
    /**
     * This is the only field given a starting value, so a new record is retryable until it is set
     * otherwise. The copy constructor takes the source's value instead.
     */
    boolean retryable = true;
    boolean textDetected;
    boolean enabled;
    boolean createStudy;
    boolean createSeries;
    boolean studyComplete;
    int stage;
    int totalImageCount;
    int pageCount;
    int pageIndex;
    int imageCount;
    int studyCount;
    int seriesCount;
    int frameCount;
    Date studyDateTime;
    Date lastModified;
    String[] filePaths;
    String[] noTextImagePaths;

    /**
     * Leaves every field at its default: strings, dates and arrays are null, counts are zero and
     * flags are false except retryable.
     */
    public ImageRecord() {
    }

    /**
     * A field-by-field copy; arrays and dates are shared with the original.
     */
    public ImageRecord(ImageRecord other) {
        try {
            // Reads only the fields declared on ImageRecord. Static fields are skipped because
            // they belong to the class, not to either record.
            for (Field field : ImageRecord.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // The fields are package-private and this code runs inside ImageRecord, so
                    // reflective access needs no setAccessible call.
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            // IllegalAccessException is a checked exception; it is rethrown unchecked so the
            // constructor declares no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * getThumbnailPaths and getFramePaths both return the filePaths array itself. A change made
     * through either one shows in the other and in the record.
     */
    public String[] getThumbnailPaths() {
        return filePaths;
    }

    public String[] getFramePaths() {
        return filePaths;
    }
}
