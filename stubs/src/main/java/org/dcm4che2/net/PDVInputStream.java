/*
 * Stand-in for dcm4che2's PDVInputStream (no registry serves dcm4che2). Skeleton: the data set
 * stream of a C-STORE comes with the DICOM Push job.
 */
package org.dcm4che2.net;

import java.io.FilterInputStream;
import java.io.InputStream;

public class PDVInputStream extends FilterInputStream {

    public PDVInputStream(InputStream in) {
        super(in);
    }
}
