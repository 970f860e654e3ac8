/*
 * Stand-in for dcm4che2's DcmRcv tool (no registry serves dcm4che2). Skeleton: listening on a
 * port comes with the DICOM Push job.
 */
package org.dcm4che2.tool.dcmrcv;

public class DcmRcv {
}
