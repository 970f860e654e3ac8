/*
 * Stand-in for dcm4che2's DicomDirReader (no registry serves dcm4che2). Skeleton: the DICOMDIR
 * record walk comes with the CD job.
 */
package org.dcm4che2.media;

public class DicomDirReader {
}
