/*
 * Stand-in for dcm4che2's DicomDirReader (no registry serves dcm4che2): reads a DICOMDIR (a DICOM
 * Part 10 file) at once and walks its directory records through their offsets, passing over the
 * records that are not in use.
 */
package org.dcm4che2.media;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

public class DicomDirReader {

    private final File file;
    private final DicomObject fileSet;
    private final Map<Integer, DicomObject> records;

    public DicomDirReader(File file) throws IOException {
        this.file = file;
        try (DicomInputStream in = new DicomInputStream(file)) {
            fileSet = in.readDicomObject();
            records = in.getDirectoryRecords();
        }
    }

    public DicomObject readFirstRootRecord() {
        return recordInUse(fileSet.getInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity));
    }

    public DicomObject readNextSiblingRecord(DicomObject record) {
        return recordInUse(record.getInt(Tag.OffsetOfTheNextDirectoryRecord));
    }

    public DicomObject readFirstChildRecord(DicomObject record) {
        return recordInUse(record.getInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity));
    }

    /** The file a record refers to, its path's components taken from the DICOMDIR's folder on. */
    public File toReferencedFile(DicomObject record) {
        String[] components = record.getStrings(Tag.ReferencedFileID);
        if (components == null) {
            return null;
        }
        File referenced = file.getAbsoluteFile().getParentFile();
        for (String component : components) {
            referenced = new File(referenced, component);
        }
        return referenced;
    }

    /** The record at the offset, or the next one in use after it at the same level; null for none. */
    private DicomObject recordInUse(int offset) {
        DicomObject record = records.get(offset);
        while (record != null && record.getInt(Tag.RecordInUseFlag, 0xFFFF) == 0) {
            record = records.get(record.getInt(Tag.OffsetOfTheNextDirectoryRecord));
        }
        return record;
    }
}
