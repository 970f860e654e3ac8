/*
 * Stand-in for dcm4che2's PDVInputStream (no registry serves dcm4che2): the data set of a C-STORE
 * as DcmRcv received it, its P-DATA fragments joined.
 */
package org.dcm4che2.net;

import java.io.FilterInputStream;
import java.io.InputStream;

public class PDVInputStream extends FilterInputStream {

    public PDVInputStream(InputStream in) {
        super(in);
    }
}
