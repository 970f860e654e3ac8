/*
 * Stand-in for dcm4che2's ImageIO reader of format "DICOM" (no registry serves dcm4che2): reads the
 * native (uncompressed) pixel data of a Part 10 file as stored values, without windowing: 8-bit
 * grey as TYPE_BYTE_GRAY, 9 to 16-bit grey as TYPE_USHORT_GRAY (signed values sign-extended to 16
 * bits), 8-bit RGB of either planar configuration as TYPE_3BYTE_BGR; one image per frame.
 * Encapsulated (compressed) pixel data is refused with an IOException.
 */
package org.dcm4che2.imageioimpl.plugins.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

/**
 * Decodes frames of native pixel data for ImageIO. header() reads the input's data set once
 * through a DicomInputStream and records where the pixel data begins, which is why setInput clears
 * it. The size and type methods and read all work from that cached header. read seeks to
 * pixelDataStart plus imageIndex whole frames, then unpacks the little-endian samples into a new
 * BufferedImage or the param's destination.
 */
public class DicomImageReader extends ImageReader {

    private DicomObject header;
    private long pixelDataStart;

    public DicomImageReader(ImageReaderSpi provider) {
        super(provider);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        header = null;
    }

    /** The input's header, read once; the pixel data's position is kept. */
    private DicomObject header() throws IOException {
        if (header == null) {
            final ImageInputStream in = (ImageInputStream) getInput();
            in.seek(0);
            DicomInputStream dicom = new DicomInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return in.read(b, off, len);
                }
            });
            DicomObject read = dicom.readDicomObject();
            if (dicom.valueLength() == -1) {
                throw new IOException("compressed pixel data is not read by this stand-in");
            }
            pixelDataStart = in.getStreamPosition();
            header = read;
        }
        return header;
    }

    private int imageType() throws IOException {
        int samples = header().getInt(Tag.SamplesPerPixel, 1);
        int bitsAllocated = header().getInt(Tag.BitsAllocated, 16);
        if (samples == 1 && bitsAllocated == 8) {
            return BufferedImage.TYPE_BYTE_GRAY;
        } else if (samples == 1 && bitsAllocated == 16) {
            return BufferedImage.TYPE_USHORT_GRAY;
        } else if (samples == 3 && bitsAllocated == 8) {
            return BufferedImage.TYPE_3BYTE_BGR;
        }
        throw new IOException("pixel data of " + samples + " samples of " + bitsAllocated + " bits is not read by this stand-in");
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return header().getInt(Tag.NumberOfFrames, 1);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return header().getInt(Tag.Columns);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return header().getInt(Tag.Rows);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(imageType())).iterator();
    }

    /**
     * dcm4che2's reader returns its DICOM stream metadata here, while this stub always returns
     * null.
     */
    @Override
    public IIOMetadata getStreamMetadata() {
        return null;
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) {
        return null;
    }

    @Override
    public boolean canReadRaster() {
        return true;
    }

    @Override
    public Raster readRaster(int imageIndex, ImageReadParam param) throws IOException {
        return read(imageIndex, param).getRaster();
    }

    /** Frame imageIndex, into the param's destination image when it has one. */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        int type = imageType();
        int width = getWidth(imageIndex);
        int height = getHeight(imageIndex);
        int samples = header().getInt(Tag.SamplesPerPixel, 1);
        int bitsStored = header().getInt(Tag.BitsStored, type == BufferedImage.TYPE_USHORT_GRAY ? 16 : 8);
        boolean signed = header().getInt(Tag.PixelRepresentation) == 1;
        boolean planar = header().getInt(Tag.PlanarConfiguration) == 1;
        int bytes = type == BufferedImage.TYPE_USHORT_GRAY ? 2 : 1;
        int count = width * height;

        byte[] data = new byte[count * samples * bytes];
        ImageInputStream in = (ImageInputStream) getInput();
        in.seek(pixelDataStart + (long) imageIndex * data.length);
        in.readFully(data);

        int[] pixels = new int[count * samples];
        for (int i = 0; i < pixels.length; i++) {
            if (bytes == 2) {
                int value = ((data[2 * i] & 0xff) | (data[2 * i + 1] & 0xff) << 8) & ((1 << bitsStored) - 1);
                if (signed && (value >> (bitsStored - 1)) != 0) {
                    value |= -1 << bitsStored;
                }
                pixels[i] = value & 0xffff;
            } else {
                // planar configuration 1 stores all red values, then all green, then all blue
                pixels[i] = data[planar ? (i % samples) * count + i / samples : i] & 0xff;
            }
        }
        BufferedImage image = param != null && param.getDestination() != null ? param.getDestination()
                : new BufferedImage(width, height, type);
        image.getRaster().setPixels(0, 0, width, height, pixels);
        return image;
    }
}
