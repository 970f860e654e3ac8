package net.jalmevel.domain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One study, series or image found by the uploader, and the state of its upload. Several fields
 * hold something other than their name says; the detection code that fills them tells which.
 * Boolean properties have getX accessors (lombok.config).
 */
@Getter
@Setter
public class ImageRecord {
    String studyTime;
    String seriesTime;
    String acquisitionDate;
    String accessionNumber;
    String institution;
    String sliceLocation;
    String manufacturer;
    String patientSex;
    String patientId;
    String modality;
    String studyDate;
    String startTime;
    String endTime;
    String windowCenter;
    String windowWidth;
    String description;
    String category;
    String bodyPart;
    String imagePath;
    String priority;
    String status;
    String tag;
    String ownerId;
    String caseId;
    String protocolName;
    String referringPhysician;
    String viewPosition;
    String studyUid;
    String note;
    String remark;
    String seriesUid;
    String searchKey;
    String searchDate;
    boolean hidden;
    boolean deleted;
    boolean readOnly;
    boolean loaded;
    boolean visible = true;
    boolean shared;
    boolean enabled;
    boolean compressed;
    boolean multiFrame;
    boolean signed;
    int number;
    int channels;
    int pageCount;
    int pageIndex;
    int width;
    int depth;
    int height;
    int frameCount;
    Date createdAt;
    Date lastModified;
    String[] filePaths;
    String[] keyImages;

    public ImageRecord() {
    }

    /**
     * A field-by-field copy; arrays and dates are shared with the original.
     */
    public ImageRecord(ImageRecord other) {
        try {
            for (Field field : ImageRecord.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(this, field.get(other));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public String[] getThumbnailPaths() {
        return filePaths;
    }

    public String[] getFramePaths() {
        return filePaths;
    }
}
