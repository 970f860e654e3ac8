/*
 * Stand-in for dcm4che2's DicomInputStream (no registry serves dcm4che2). Skeleton: its reading
 * comes with the Hard Drive job.
 */
package org.dcm4che2.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class DicomInputStream extends FilterInputStream {

    public DicomInputStream(File file) throws IOException {
        super(new FileInputStream(file));
    }

    public int valueLength() {
        throw new UnsupportedOperationException("not yet part of the stand-in");
    }

    public void readFully(byte[] b) throws IOException {
        throw new UnsupportedOperationException("not yet part of the stand-in");
    }
}
