/*
 * Stand-in for dcm4che2's ImageIO service provider of the "DICOM" reader (no registry serves
 * dcm4che2), registered in META-INF/services.
 */
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * Lets ImageIO choose and create the stub DICOM reader for ImageInputStream sources, probing 132
 * bytes and restoring the stream's position afterwards.
 */
public class DicomImageReaderSpi extends ImageReaderSpi {

    public DicomImageReaderSpi() {
        super("dcm4che2 stand-in", "1.0", new String[] {"DICOM", "dicom"}, new String[] {"dcm"},
                new String[] {"application/dicom"}, DicomImageReader.class.getName(),
                new Class[] {ImageInputStream.class}, null, false, null, null, null, null, false, null, null, null, null);
    }

    /** A Part 10 file: "DICM" after the 128-byte preamble. */
    @Override
    public boolean canDecodeInput(Object source) throws IOException {
        if (!(source instanceof ImageInputStream)) {
            return false;
        }
        ImageInputStream in = (ImageInputStream) source;
        byte[] prefix = new byte[132];
        in.mark();
        try {
            in.readFully(prefix);
            return "DICM".equals(new String(prefix, 128, 4, StandardCharsets.ISO_8859_1));
        } catch (EOFException e) {
            return false;
        } finally {
            in.reset();
        }
    }

    @Override
    public ImageReader createReaderInstance(Object extension) {
        return new DicomImageReader(this);
    }

    @Override
    public String getDescription(Locale locale) {
        return "DICOM image reader (dcm4che2 stand-in)";
    }
}
