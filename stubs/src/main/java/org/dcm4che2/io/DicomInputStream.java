/*
 * Stand-in for dcm4che2's DicomInputStream (no registry serves dcm4che2): reads a DICOM Part 10
 * file (128-byte preamble, "DICM", the group 0002 meta information in explicit VR little endian,
 * then the data set in implicit or explicit VR little endian as its transfer syntax says) up to
 * the pixel data. Sequences, of defined or undefined length, are read past, but for a DICOMDIR's
 * directory records, which are kept by their byte offset in the file.
 */
package org.dcm4che2.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class DicomInputStream extends FilterInputStream {

    static final int ITEM_DELIMITATION = 0xFFFEE00D;
    static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
    static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    /** Big endian and deflated data sets are not read by this stand-in. */
    static final Set<String> REFUSED = Set.of("1.2.840.10008.1.2.2", "1.2.840.10008.1.2.1.99");
    /** Explicit VRs with a 4-byte length. */
    static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    static final Set<String> BINARY_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UN", "UV", "AT");
    /** Implicit VR names no VR: these tags are read as US, all others as text. Sorted. */
    static final int[] US_TAGS = {Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows, Tag.Columns,
        Tag.BitsAllocated, Tag.BitsStored, Tag.HighBit, Tag.PixelRepresentation, Tag.SmallestImagePixelValue,
        Tag.LargestImagePixelValue, Tag.PixelPaddingValue, Tag.OverlayBitsAllocated};

    private boolean fileMetaInformation = true;
    private boolean explicitVR = true;
    private int valueLength = -1;
    /** The bytes read so far, the preamble's included. */
    private long position;
    private final Map<Integer, DicomObject> directoryRecords = new HashMap<Integer, DicomObject>();

    public DicomInputStream(File file) throws IOException {
        this(new BufferedInputStream(new FileInputStream(file)));
    }

    /** Checks the preamble and "DICM" at once, so that a file of another kind fails fast. */
    public DicomInputStream(InputStream in) throws IOException {
        super(in);
        byte[] preamble = new byte[132];
        if (readNBytes(preamble, 0, 132) < 132 || !"DICM".equals(new String(preamble, 128, 4, StandardCharsets.ISO_8859_1))) {
            close();
            throw new IOException("not a DICOM Part 10 file");
        }
    }

    /**
     * Reads the meta information and the data set up to the pixel data. The stream is left at the
     * pixel data's value, whose length valueLength() gives (-1 for encapsulated pixel data).
     */
    public DicomObject readDicomObject() throws IOException {
        DicomObject dicom = new DicomObject();
        readDataSet(dicom, true, Long.MAX_VALUE);
        return dicom;
    }

    /** The directory records readDicomObject met in a DICOMDIR, by their byte offset in the file. */
    public Map<Integer, DicomObject> getDirectoryRecords() {
        return directoryRecords;
    }

    /** The value length of the last element read; -1 for an undefined length. */
    public int valueLength() {
        return valueLength;
    }

    public void readFully(byte[] b) throws IOException {
        if (readNBytes(b, 0, b.length) < b.length) {
            throw new EOFException();
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        position += b < 0 ? 0 : 1;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        position += Math.max(n, 0);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }

    /**
     * Ends at the end of the stream or at the given position, at an item delimitation, or at the
     * top level's pixel data.
     */
    private void readDataSet(DicomObject dicom, boolean top, long end) throws IOException {
        while (position < end) {
            int tag;
            try {
                tag = readTag();
            } catch (EOFException e) {
                return;
            }
            if (tag == ITEM_DELIMITATION) {
                read(4);
                return;
            }
            if (fileMetaInformation && tag >>> 16 != 2) {
                fileMetaInformation = false;
                String transferSyntax = dicom.getString(Tag.TransferSyntaxUID);
                if (REFUSED.contains(transferSyntax)) {
                    throw new IOException("transfer syntax not read by this stand-in: " + transferSyntax);
                }
                explicitVR = !IMPLICIT_VR_LITTLE_ENDIAN.equals(transferSyntax);
            }
            String vr;
            if (explicitVR) {
                vr = new String(read(2).array(), StandardCharsets.ISO_8859_1);
                valueLength = LONG_VRS.contains(vr) ? read(6).getInt(2) : read(2).getShort() & 0xffff;
            } else {
                vr = Arrays.binarySearch(US_TAGS, tag) >= 0 ? "US" : "LO";
                valueLength = read(4).getInt();
            }
            if (top && tag == Tag.PixelData) {
                return;
            }
            if (valueLength == -1) {
                readItems(tag, Long.MAX_VALUE);
            } else if (tag == Tag.DirectoryRecordSequence) {
                readItems(tag, position + valueLength);
            } else if (!"SQ".equals(vr)) {
                dicom.putString(tag, decode(vr, read(valueLength)));
            } else {
                skipNBytes(valueLength);
            }
        }
    }

    /**
     * The items of a sequence, up to its delimitation or the given position. Items of undefined
     * length and directory records are read as data sets, the other items are skipped.
     */
    private void readItems(int sequence, long end) throws IOException {
        while (position < end) {
            int offset = (int) position;
            int tag = readTag();
            int length = read(4).getInt();
            if (tag == SEQUENCE_DELIMITATION) {
                return;
            }
            DicomObject item = new DicomObject();
            if (sequence == Tag.DirectoryRecordSequence) {
                directoryRecords.put(offset, item);
            }
            if (length == -1 || sequence == Tag.DirectoryRecordSequence) {
                readDataSet(item, false, length == -1 ? Long.MAX_VALUE : position + length);
            } else {
                skipNBytes(length);
            }
        }
    }

    private int readTag() throws IOException {
        ByteBuffer b = read(4);
        return (b.getShort() & 0xffff) << 16 | (b.getShort() & 0xffff);
    }

    private ByteBuffer read(int length) throws IOException {
        byte[] b = new byte[length];
        readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Text is trimmed; numbers become decimal text, several values joined by a backslash. */
    private static String decode(String vr, ByteBuffer value) {
        if (BINARY_VRS.contains(vr)) {
            return null;
        }
        int size = vr.equals("US") || vr.equals("SS") ? 2 : vr.equals("UL") || vr.equals("SL") || vr.equals("FL") ? 4 : vr.equals("FD") ? 8 : 0;
        if (size == 0) {
            return new String(value.array(), StandardCharsets.ISO_8859_1).trim();
        }
        StringBuilder text = new StringBuilder();
        while (value.remaining() >= size) {
            text.append(text.length() > 0 ? "\\" : "");
            switch (vr) {
                case "US": text.append(value.getShort() & 0xffff); break;
                case "SS": text.append(value.getShort()); break;
                case "UL": text.append(value.getInt() & 0xffffffffL); break;
                case "SL": text.append(value.getInt()); break;
                case "FL": text.append(value.getFloat()); break;
                default: text.append(value.getDouble());
            }
        }
        return text.toString();
    }
}
