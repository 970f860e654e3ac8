package net.jalmevel.uploader;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngjException;

import com.sun.media.jai.codecimpl.util.RasterFactory;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.DataBufferDouble;
import javax.media.jai.DataBufferFloat;
import javax.media.jai.JAI;

import lombok.SneakyThrows;

import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.NDTO_Dicom;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;

import unnamed.LazyLogger;

/**
 * This converts DICOM images to other formats.
 */
public class DicomImageConverter {

    /**
     * logging
     */
    static LazyLogger log = new LazyLogger(DicomImageConverter.class.getName());

    /**
     * list of studies which contain Text
     */
    static HashMap textDetected = new HashMap();

    /**
     * list of maximum value allowed for each bit depth
     */
    static HashMap maxValueByBits = new HashMap();

    // build list of maximum supported value
    static {
        maxValueByBits.put(8, Math.pow(2, 8));
        maxValueByBits.put(9, Math.pow(2, 9));
        maxValueByBits.put(10, Math.pow(2, 10));
        maxValueByBits.put(11, Math.pow(2, 11));
        maxValueByBits.put(12, Math.pow(2, 12));
        maxValueByBits.put(13, Math.pow(2, 13));
        maxValueByBits.put(14, Math.pow(2, 14));
        maxValueByBits.put(15, Math.pow(2, 15));
        maxValueByBits.put(16, Math.pow(2, 16));
    }

    /**
     * ImageWriter
     */
    ImageWriter writer = null;

    /**
     * ImageReader
     */
    ImageReader reader = null;

    /**
     * file format description
     */
    String formatLabel = null;

    /**
     * what we want to convert image to
     */
    String format = null;

    /**
     * quality provided by user
     */
    int quality = 100;

    /**
     * no imaging coded is found for current image
     */
    static final String NO_CODEC_MESSAGE = "Did not find imaging codec for this image type.";

    // FFT bins summed when detecting text
    static final int FFT_LOW_BIN = 35;
    static final int FFT_HIGH_BIN = 45;

    /**
     * for FFT, strip energy above which the strip may contain text
     */
    static final int TEXT_ENERGY_THRESHOLD = 1500;

    /**
     * cut each image row in this many strips
     */
    static final int SEGMENT_COUNT = 10;

    /**
     * for FFT, threshold of the gradient between two pixels
     */
    static final int EDGE_JUMP_THRESHOLD = 50;

    /**
     * for FFT, threshold of the number of edges
     */
    static final int EDGE_COUNT_THRESHOLD = 15;

    static final int MAX_BIT_DEPTH = 14;

    /**
     * close the image reader
     */
    public void closeReader() {

        // close reader
        if (this.reader != null) {
            try {

                // close the image input stream
                if (this.reader.getInput() != null) {
                    ((FileImageInputStream) this.reader.getInput()).close();
                }
            } catch (final Exception tex) {
            }

            // close the ImageReader
            try {
                if (this.reader != null) {
                    this.reader.dispose();
                }
            } catch (final Exception tex1) {
            }
        }
    }

    /**
     * default constructor
     * 
     * @param format
     *            output image format
     */
    public DicomImageConverter(String format, int quality) {
        this.format = format;
        this.quality = quality;
        ImageIO.setUseCache(false);
    }

    /**
     * get the ImageIO reader
     */
    @SneakyThrows
    public synchronized void acquireReader() {

        final Iterator i = ImageIO.getImageReadersByFormatName("DICOM");

        // find the reader that reads raster of the Dicom image
        while (i.hasNext()) {
            reader = (ImageReader) i.next();

            // we found the imageio reader for dicom
            if (reader != null && reader.canReadRaster()) {
                break;
            }
            reader = null;
        }

        // we failed to find the codec
        if (reader == null) {
            throw new Exception("can not get raster");
        }

        // double check if we can read the raster
        if (!reader.canReadRaster()) {

            // keep waiting until the reader can read, or the uploader shuts down
            while (!Image32Uploader.shuttingDown.get() && !reader.canReadRaster()) {
                Thread.sleep(1000);
                System.out.println("wait and try to get reader");
                acquireReader();
            }
        }
    }

    /**
     * process DICOM images
     * 
     * @param ir
     * @param firstFrameOnly
     * @return the class that contains all image related information
     */
    @SneakyThrows
    public ImageRecord prepareImage(ImageRecord ir, boolean firstFrameOnly) {

        // skip images already marked as processed unless originals are sent
        if (ir.getProcessed() && !LoginPanel.sendOriginalEnabled) {
            return ir;
        }

        // get DICOM object
        File dicomFile = null;
        final File cachedFile = DicomUtil.findCachedFile(ir.getStudyInstanceUid(), ir.getSeriesInstanceUid(), ir.getSopInstanceUid(), ir.getSourceKey());

        if (cachedFile != null && cachedFile.exists() && cachedFile.length() > 0 && new File(ir.getOriginalFilePath()).length() == cachedFile.length()) {
            dicomFile = cachedFile;
        }
        if (dicomFile == null) {
            String filePath = ir.getCachedFilePath() != null && ir.getCachedFilePath().length() > 0 ? ir.getCachedFilePath() : ir.getOriginalFilePath();
            dicomFile = new File(filePath);
        }

        // if file does not exist, mark it missing
        if (!dicomFile.exists()) {
            ir.setFileMissing(true);
            ir.setConverted(false);

            // do not write out file or dbrecord
            ir.setProcessed(true);

            // report to user
            System.out.println("processing image step 4,  file does not exist:"
                    + dicomFile.getAbsolutePath());
            log.logInfo("requested dicom file does not exist:"
                    + dicomFile.getAbsolutePath());
            return ir;
        }

        ir.setDicomFilePath(dicomFile.getAbsolutePath());

        final DicomObject dObject = DicomUtil.readDicomObject(dicomFile);

        if (dObject != null) {
            NDTO_Dicom header = null;
            final int pixelRepresentation = dObject.getInt(Tag.PixelRepresentation, -1);

            // convert images to other formats
            if (!LoginPanel.sendOriginalEnabled || LoginPanel.uploadInProgress) {
                convertImages(ir, dObject, firstFrameOnly);
            }

            // extract DICOM header info
            if (header == null
                    || ir.getHeaderJson() == null || ir.getHeaderJson().length() == 0) {

                // extract dicom header information
                try {
                    header = DicomUtil.extractHeader(dObject, ir.getFormatLabel());

                    // construct the header JSON field
                    ir.setHeaderJson(DicomUtil.toJson(header));
                } catch (final Exception ex) {
                    log.logError(ex);
                    ErrorReport.record(ir.getSourceKey(), "JSON data process failed " + ir.getErrorMessage(), ex, true);
                }

                if (header == null) {
                    throw new Exception("data process failed");
                }
            }

            // construct the header JSON field
            ir.setHeaderJson(DicomUtil.toJson(header));

            // if we only process the keyimage, we do not need to keep the raw dicom file
            if (firstFrameOnly && ir.getPageCount() != 1) {
            } else {

                // allow deletion of the Dicom file
                ir.setProcessed(true);
            }
        }

        return ir;
    }

    /**
     * write out all the images as jpg/png files
     * 
     * @param lr
     * @param dObject
     * @param firstFrameOnly
     * @return true if the last output image file did not exist yet
     */
    @SneakyThrows
    private boolean writeImageFiles(ImageRecord lr, DicomObject dObject, boolean firstFrameOnly) {

        /**
         * Note we are using png for lossless. who knows what
         * other lossless formats we may need in the future but
         * for now this is fine
         */
        boolean hasImageIOUnsupportedImages = false;

        // get image info from Dicom image
        final int frameCount = dObject.getInt(Tag.NumberOfFrames, 1);
        final int BitsAllocated = dObject.getInt(Tag.BitsAllocated, 16);
        final int highBit = dObject.getInt(Tag.HighBit, 15);
        final int BitsStored = dObject.getInt(Tag.BitsStored, 12);

        final int largestImagePixelValue = dObject.getInt(Tag.LargestImagePixelValue, -1);
        final int smallestImagePixelValue = dObject.getInt(Tag.SmallestImagePixelValue, -1);
        final int columns = dObject.getInt(Tag.Columns, -1);
        final int rows = dObject.getInt(Tag.Rows, -1);

        String paddingValueString = dObject.getString(Tag.PixelPaddingValue);
        Integer paddingValue = null;
        try {
            paddingValue = Integer.valueOf(Integer.parseInt(paddingValueString));
        } catch (final Exception ex) {
        }

        // tell the server the total depth
        lr.setPageCount(frameCount);

        // list of image paths
        final String[] imagePath = new String[firstFrameOnly ? 1 : frameCount];
        final String[] noTextImagePath = new String[firstFrameOnly ? 1 : frameCount];

        // write out all frames if this is a multi-frame image
        for (int frameNo = 0; frameNo < frameCount; frameNo++) {

            // get image write param info depending on image format
            ImageWriteParam iwp = null;
            String filepath = null;
            final String jpgPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + ".jpg";
            final String jp2Path = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + ".jp2";
            final String pngPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + ".png";
            final String noTextPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + "_noText.png";
            final String extractedPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + "_extr.png";

            try {
                // get image output file path
                convertDicomToRaw(dObject, new File(lr.getDicomFilePath()), extractedPath, frameNo);
                continue;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (format.equals("jpeg")) {

                // do not modify first image filepath
                if (frameNo == 0) {
                    lr.setImagePath(jpgPath);
                }
                imagePath[frameNo] = jpgPath;
                filepath = jpgPath;

            } else if (format.equals("png")) {

                // do not modify first image filepath
                if (frameNo == 0) {
                    lr.setImagePath(pngPath);
                }
                imagePath[frameNo] = pngPath;
                filepath = pngPath;
            }

            final File actualOutputFile = new File(filepath);

            // make sure raw patient image file is deleted on exit
            actualOutputFile.deleteOnExit();

            // flag whether the output file has yet to be created
            if (!actualOutputFile.exists()) {
                hasImageIOUnsupportedImages = true;
            } else {
                hasImageIOUnsupportedImages = false;
            }

            // create a temporary file to save encoded image into
            final File output = File.createTempFile(format, Long.toString(System.nanoTime()));
            output.deleteOnExit();

            // write out encoded file
            ImageOutputStream ios = null;

            // read the image from the dicom file
            BufferedImage image = null;
            try {
                image = readImage(new File(lr.getDicomFilePath()), frameNo, BitsStored);
            } catch (final Exception ex1) {
                ex1.printStackTrace();
            }

            // determine output format of the encoder
            if (format.equals("jpeg")) {
                this.formatLabel = "lossy " + format;
            } else {
                this.formatLabel = "lossless " + format;
            }

            // append 16 bit info if image is 16 bits
            if (BitsAllocated == 16) {
                this.formatLabel += ",16bitInRGB";

                // append RGB info
            } else {
                this.formatLabel += ",8bitRGB";
            }

            // write out BufferedImage as jpeg
            if (format.equals("jpeg")) {

                // create output stream for jpg 
                final Iterator i = ImageIO.getImageWritersByFormatName("jpg");

                // get the first writer in the list
                if (i.hasNext()) {
                    writer = (ImageWriter) i.next();
                }

                // create image output stream from file
                ios = null;

                // set composition quality:1 means best quality
                final float compressionQuality = this.quality / 100f;
                iwp = null;
                try {

                    ios = ImageIO.createImageOutputStream(output);
                    writer.setOutput(ios);

                    iwp = new JPEGImageWriteParam(Locale.getDefault());

                    // use the explicitly given compression quality
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                    // set compression quality
                    iwp.setCompressionQuality(compressionQuality);

                    // write out the image with encoding info
                    writer.write(null, new IIOImage(image, null, null), iwp);
                } catch (final Exception ex1) {
                    writer.reset();
                    ex1.printStackTrace();
                    throw ex1;
                } finally {
                    if (ios != null) {
                        ios.close();
                    }
                    writer.dispose();
                }
            } else if (format.equals("png")) {
                if (LoginPanel.textCheckEnabled) {

                    // if text is not detected yet, process text
                    if (textDetected.get(lr.getStudyInstanceUid()) == null) {

                        final File fftOutputFile = detectText(BitsAllocated, image);
                        if (fftOutputFile != null) {

                            // copy the file
                            UploaderUtils.copyFile(fftOutputFile, new File(noTextPath), true);
                            fftOutputFile.delete();

                            // add to the list of files with detected text
                            noTextImagePath[frameNo] = noTextPath;

                            // mark that text was detected in the image
                            lr.setTextDetected(true);

                            // keep the info that text has been detected for the given study
                            // and will be skipped later
                            textDetected.put(lr.getStudyInstanceUid(), true);
                        }
                    }
                }

                // write out image
                if (BitsAllocated == 16) {
                    try {
                        if (maxValueByBits.get(BitsStored) == null) {
                            throw new Exception("Not supported format");
                        }
                        double[] pixels = readPixelValues(dObject, frameNo, new File(lr.getDicomFilePath()));

                        lr.setFrameCount(0);
                        writeDoublePixels(pixels, image.getWidth(), image.getHeight(), output, format, BitsAllocated);

                        lr.setConverted(true);
                    } catch (Exception ex) {
                        log.logError(ex);
                    }
                } else {

                    // write out encoded image into temporary file
                    saveWithJai(image, output.getAbsolutePath(), format);
                }
            }

            UploaderUtils.copyFile(output, actualOutputFile, true);
            output.delete();

            // keep user informed that work is being done
            System.out.print(".");

            // only the first frame is needed
            if (firstFrameOnly) {
                break;
            }
        }

        // report to NDTO
        lr.setFormatLabel(this.formatLabel);
        lr.setFilePaths(imagePath);
        lr.setNoTextImagePaths(noTextImagePath);

        return hasImageIOUnsupportedImages;
    }

    /**
     * detect text using FFT
     * 
     * @param BitsAllocated
     * @param image
     * @return file that contains image with text
     */
    private File detectText(int BitsAllocated, BufferedImage image) {

        File fftOutputFile = null;

        try {

            // convert BufferedImage to int[] array
            final int filter_sizex = 500;
            final int filter_sizey = 500;

            // scale the image to inspect text, we have to resize the image
            image = scaleImage(image, filter_sizex, filter_sizey, RenderingHints.VALUE_RENDER_DEFAULT);

            // convert to 8 bit gray
            BufferedImage grayImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            final ColorSpace srcCs = image.getColorModel().getColorSpace();
            final ColorSpace dstCs = grayImage.getColorModel().getColorSpace();
            final ColorConvertOp colorConvert = new ColorConvertOp(srcCs, dstCs, null);
            colorConvert.filter(image, grayImage);

            // gray scale images since we only detect edge and color is irrelevant
            final DataBufferByte dataBuffer = (DataBufferByte) grayImage.getRaster().getDataBuffer();
            final int numBanks = dataBuffer.getNumBanks();
            final byte[][] bankArrays = dataBuffer.getBankData();
            final int[] textPx = new int[filter_sizex * filter_sizey];
            for (int y = 0; y < filter_sizey; y++) {
                for (int x = 0; x < filter_sizex; x++) {

                    // average the banks to a gray level
                    int pixVal = 0;
                    for (int bank = 0; bank < numBanks && bank < 3; bank++) {
                        pixVal += bankArrays[bank][y * filter_sizex + x] & 0xff;
                    }
                    pixVal /= numBanks;
                    textPx[y * filter_sizex + x] = pixVal;
                }
            }

            // mark out the areas where text or edge are found
            final boolean hasTextRegions = markTextRegions(textPx, filter_sizex, filter_sizey);
            if (hasTextRegions) {
                fftOutputFile = File.createTempFile(format, Long.toString(System.nanoTime()));
                fftOutputFile.deleteOnExit();
                writeIntPixels(textPx, filter_sizex, filter_sizey, fftOutputFile, format, BitsAllocated);
            }
        } catch (Exception ex) {
        }
        return fftOutputFile;
    }

    /**
     * write out all the images as jpg/png files
     * 
     * @param lr
     * @param dObject
     * @param firstFrameOnly
     */
    @SneakyThrows
    private void convertImages(ImageRecord lr, DicomObject dObject, boolean firstFrameOnly) {

        /**
         * Note we are using png for lossless. who knows what
         * other lossless formats we may need in the future but
         * for now this is fine
         */
        // get image info from Dicom image
        final int frameCount = dObject.getInt(Tag.NumberOfFrames, 1);
        final int BitsAllocated = dObject.getInt(Tag.BitsAllocated, 16);
        final int highBit = dObject.getInt(Tag.HighBit, 15);
        final int BitsStored = dObject.getInt(Tag.BitsStored, 12);
        final int largestImagePixelValue = dObject.getInt(Tag.LargestImagePixelValue, -1);
        final int smallestImagePixelValue = dObject.getInt(Tag.SmallestImagePixelValue, -1);
        final int Columns = dObject.getInt(Tag.Columns, -1);
        final int Rows = dObject.getInt(Tag.Rows, -1);
        String paddingValueString = dObject.getString(Tag.PixelPaddingValue);
        Integer paddingValue = null;

        try {
            paddingValue = Integer.valueOf(Integer.parseInt(paddingValueString));
        } catch (final Exception ex) {
        }

        // tell the server the total depth
        lr.setPageCount(frameCount);

        // list of image paths
        final String[] imagePath = new String[firstFrameOnly ? 1 : frameCount];
        final String[] noTextImagePath = new String[firstFrameOnly ? 1 : frameCount];

        // write out all frames if this is a multi-frame image
        for (int frameNo = 0; frameNo < frameCount; frameNo++) {

            // get image write param info depending on image format
            ImageWriteParam iwp = null;
            String filepath = null;
            final String jpgPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + ".jpg";
            final String jp2Path = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + ".jp2";
            final String pngPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + ".png";
            final String noTextPath = DicomUtil.getImageFolder(lr.getSourceKey(), lr) + File.separator + "image" + frameNo + "_noText.png";

            if (format.equals("jpeg")) {

                // do not modify first image filepath
                if (frameNo == 0) {
                    lr.setImagePath(jpgPath);
                }

                imagePath[frameNo] = jpgPath;
                filepath = jpgPath;

            } else if (format.equals("png")) {

                // do not modify first image filepath
                if (frameNo == 0) {
                    lr.setImagePath(pngPath);
                }
                imagePath[frameNo] = pngPath;
                filepath = pngPath;
            }

            final File actualOutputFile = new File(filepath);

            // make sure raw patient image file is deleted on exit
            actualOutputFile.deleteOnExit();

            // remove any previous output file
            if (actualOutputFile.exists()) {
                actualOutputFile.delete();
            }

            // create a temporary file to save encoded image into
            final File output = File.createTempFile(format, Long.toString(System.nanoTime()));
            output.deleteOnExit();

            // write out encoded file
            ImageOutputStream ios = null;
            try {
                BufferedImage image = null;

                // read image before file is created
                if (image == null) {
                    try {

                        // read the image from the dicom file
                        if (BitsStored == 8) {
                            image = readImage(new File(lr.getDicomFilePath()), frameNo, BitsStored);
                        } else {
                            image = readImageScaled(new File(lr.getDicomFilePath()), frameNo, BitsStored, Columns, Rows);
                        }
                    } catch (final Exception ex1) {

                        // image size is unknown, fall back to a blank image
                        if (image == null && Columns == -1 && Rows == -1) {
                            image = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY);

                            // otherwise give up
                        } else {
                            throw ex1;
                        }
                    }
                }

                // determine output format of the encoder
                if (format.equals("jpeg")) {
                    this.formatLabel = "lossy " + format;
                } else {
                    this.formatLabel = "lossless " + format;
                }

                // append 16 bit info if image is 16 bits
                if (BitsAllocated == 16) {
                    this.formatLabel += ",16bitInRGB";

                    // append RGB info
                } else {
                    this.formatLabel += ",8bitRGB";
                }

                // write out BufferedImage as jpeg
                if (format.equals("jpeg")) {

                    // create output stream for jpg 
                    final Iterator i = ImageIO.getImageWritersByFormatName("jpg");

                    // get the first writer in the list
                    if (i.hasNext()) {
                        writer = (ImageWriter) i.next();
                    }

                    // create image output stream from file
                    ios = null;

                    // set composition quality:1 means best quality
                    final float qual = this.quality / 100f;
                    iwp = null;
                    try {

                        ios = ImageIO.createImageOutputStream(output);
                        writer.setOutput(ios);

                        iwp = new JPEGImageWriteParam(Locale.getDefault());

                        // use the explicitly given compression quality
                        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

                        // set compression quality
                        iwp.setCompressionQuality(qual);

                        // write out the image with encoding info
                        writer.write(null, new IIOImage(image, null, null), iwp);
                    } catch (final Exception ex1) {
                        writer.reset();
                        ex1.printStackTrace();
                        throw ex1;
                    } finally {
                        if (ios != null) {
                            ios.close();
                        }
                        writer.dispose();
                    }
                } else if (format.equals("png")) {

                    if (LoginPanel.textCheckEnabled) {
                        // if text is not detected yet, process text
                        if (textDetected.get(lr.getStudyInstanceUid()) == null) {
                            log.logInfo("detecting text");

                            final File fftOutputFile = detectText(BitsAllocated, image);
                            if (fftOutputFile != null) {

                                // copy the file
                                UploaderUtils.copyFile(fftOutputFile, new File(noTextPath), true);
                                fftOutputFile.delete();

                                // add to the list of files with detected text
                                noTextImagePath[frameNo] = noTextPath;

                                // mark that text was detected in the image
                                lr.setTextDetected(true);

                                // keep the info that text has been detected for the given study
                                // and will be skipped later
                                textDetected.put(lr.getStudyInstanceUid(), true);
                            }

                        }
                    }
                    if (BitsAllocated == 16 && image != null) {
                        try {
                            writeShortPixels(getShortPixels(image), image.getWidth(), image.getHeight(), output, format, BitsAllocated,
                                    dObject.getInt(Tag.PixelRepresentation, 0) == 1);
                        } catch (Exception ex) {
                            throw ex;
                        }
                    } else {

                        // write out encoded image into temporary file
                        saveWithJai(image, output.getAbsolutePath(), format);
                    }
                }

                lr.setFrameCount(0);

                UploaderUtils.copyFile(output, actualOutputFile, true);

                lr.setFormatLabel(this.formatLabel);
                lr.setConverted(true);
            } finally {
                output.delete();
            }

            // only the first frame is needed
            if (firstFrameOnly) {
                break;
            }
        }

        // report to NDTO
        lr.setFilePaths(imagePath);
    }

    /**
     * get float pixels
     *
     * @param image
     * @return
     */
    private float[] getFloatPixels(final BufferedImage image) {

        final float[] data = new float[image.getWidth() * image.getHeight()];
        try {
            final DataBuffer dBuffer = image.getRaster().getDataBuffer();
            final float[] pxArray = ((DataBufferFloat) dBuffer).getData();
            return pxArray;
        } catch (final Exception ex) {
            throw ex;
        }
    }

    /**
     * get short pixels
     *
     * @param image
     * @return
     */
    private short[] getShortPixels(final BufferedImage image) {

        final short[] data = new short[image.getWidth() * image.getHeight()];
        try {
            final DataBuffer dBuffer = image.getRaster().getDataBuffer();
            final short[] pxArray = ((DataBufferUShort) dBuffer).getData();

            return pxArray;
        } catch (final Exception ex) {
            throw ex;
        }
    }

    /**
     * get int pixels
     *
     * @param image
     * @return
     */
    @SneakyThrows
    private int[] getIntPixels(final BufferedImage image) {

        final int[] data = new int[image.getWidth() * image.getHeight()];
        try {
            final DataBuffer dBuffer = image.getRaster().getDataBuffer();
            final int[] pxArray = ((DataBufferInt) dBuffer).getData();
            return pxArray;
        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new Exception("failed to read from raster:" + ex.getMessage());
        }
    }

    /**
     * get byte pixels
     *
     * @param image
     * @return
     */
    @SneakyThrows
    private byte[] getBytePixels(final BufferedImage image) {
        final byte[] data = new byte[image.getWidth() * image.getHeight()];
        try {
            final DataBuffer dBuffer = image.getRaster().getDataBuffer();
            return ((DataBufferByte) dBuffer).getData();
        } catch (final Exception ex) {
            throw new Exception("failed to read from raster:" + ex.getMessage());
        }
    }

    /**
     * get pixel values from Dicom Object
     * 
     * @param dObject
     * @param frameNo
     * @param imageFile
     * @return
     */
    @SneakyThrows
    private double[] readPixelValues(DicomObject dObject, int frameNo, File imageFile) {

        final int BitsAllocated = dObject.getInt(Tag.BitsAllocated, 16);
        final int highBit = dObject.getInt(Tag.HighBit, 15);
        final int BitsStored = dObject.getInt(Tag.BitsStored, 12);
        final int largestImagePixelValue = dObject.getInt(Tag.LargestImagePixelValue, -1);
        final int smallestImagePixelValue = dObject.getInt(Tag.SmallestImagePixelValue, -1);
        final int width = dObject.getInt(Tag.Columns, -1);
        final int height = dObject.getInt(Tag.Rows, -1);
        final int pixelRepresentation = dObject.getInt(Tag.PixelRepresentation, -1);
        final String photometricInterpretation = dObject.getString(Tag.PhotometricInterpretation);

        Integer paddingValue = null;
        final String paddingValueString = dObject.getString(Tag.PixelPaddingValue);
        try {
            paddingValue = Integer.parseInt(paddingValueString);
        } catch (final Exception ex) {
        }

        // the smallest pixel value is only masked for single sample images
        final boolean singleSample = dObject.getString(Tag.SamplesPerPixel).equals("1");

        // initiate
        double[] pixelIntensities = null;

        // read the image
        final DicomImageConverter converter = new DicomImageConverter("png", 80);

        // get imagereader
        converter.acquireReader();

        // read the raster depending on the format of the image
        try {
            final FileImageInputStream iis = new FileImageInputStream(imageFile);
            converter.reader.setInput(iis);

            Raster unscaledRaster = converter.reader.readRaster(frameNo, null);
            DataBuffer dataBuffer = unscaledRaster.getDataBuffer();

            final int sx = unscaledRaster.getMinX();
            final int sy = unscaledRaster.getMinY();
            final int wd = unscaledRaster.getWidth();
            final int ht = unscaledRaster.getHeight();

            // signed pixel data
            if (pixelRepresentation == 1) {

                int[] rawPixels = new int[wd * ht];

                // get image including unscaled pixels
                int[] pixels = unscaledRaster.getPixels(sx, sy, wd, ht, (int[]) null);
                final int dataType = dataBuffer.getDataType();

                // size the result by the decoded raster
                pixelIntensities = new double[wd * ht];

                switch (dataType) {
                    case DataBuffer.TYPE_SHORT:
                    case DataBuffer.TYPE_USHORT:

                        // skip any padded values in the image
                        double paddingLimit = 0;
                        if (paddingValue != null) {
                            paddingLimit = paddingValue.intValue() & 0xffff;
                        }

                        for (int i = 0; i < pixelIntensities.length; i++) {

                            // we only have single bank for grayscale images
                            double rValue = pixels[i];

                            if (paddingValue != null && dataType == DataBuffer.TYPE_USHORT) {
                                if (rValue == paddingLimit) {
                                    pixelIntensities[i] = 0;
                                } else {
                                    pixelIntensities[i] = rValue;
                                }
                            } else if (smallestImagePixelValue != -1 && smallestImagePixelValue == rValue && singleSample
                                    && "MONOCHROME1".equals(photometricInterpretation)) {
                                pixelIntensities[i] = largestImagePixelValue;
                            } else if (smallestImagePixelValue != -1 && smallestImagePixelValue == rValue && singleSample
                                    && "MONOCHROME2".equals(photometricInterpretation)) {
                                pixelIntensities[i] = 0;
                            } else {
                                pixelIntensities[i] = rValue;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {

                // get the Dicom image pixels
                pixelIntensities = unscaledRaster.getPixels(sx, sy, wd, ht, (double[]) null);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            throw new Exception("failed to read from raster:" + ex.getMessage());
        } finally {
            converter.closeReader();
        }

        return pixelIntensities;
    }

    /**
     * preprocess input file to extract image related info
     * 
     * @param record
     */
    protected Boolean checkImage(final ImageRecord record) {

        if (record == null) {
            return false;
        }

        try {

            // convert a dicom file to an image file
            prepareImage(record, true);

            return record.getConverted();

        } catch (final OutOfMemoryError ex) {

            // tell user that there is issue displaying the key image
            log.logInfo("out of memory");
            return null;

        } catch (final Exception ex) {
            throw ex;
        }
    }

    /**
     * read image using ImageReader
     * 
     * @param imageFile
     * @param frameNo
     * @param BitsStored
     * @return
     */
    @SneakyThrows
    public BufferedImage readImage(File imageFile, int frameNo, int BitsStored) {
        BufferedImage image = null;

        // read image
        final DicomImageConverter converter = new DicomImageConverter("png", 80);

        // get imagereader
        converter.acquireReader();

        // read image
        FileImageInputStream iis = null;

        // read image
        try {
            iis = new FileImageInputStream(imageFile);
            converter.reader.setInput(iis);
            image = converter.reader.read(frameNo);
        } finally {

            // close reader
            converter.closeReader();

        }

        // if no reader found
        if (image == null) {
            throw new Exception("Could not read " + imageFile);
        }

        // clamp pixel values to the stored bit depth
        if (BitsStored < 16) {

            final DataBuffer dBuffer = image.getRaster().getDataBuffer();
            short max = (short) (0xffff & (1 << BitsStored) - 1);
            switch (dBuffer.getDataType()) {
                case DataBuffer.TYPE_BYTE:
                    break;
                case DataBuffer.TYPE_SHORT:
                    break;
                case DataBuffer.TYPE_USHORT:
                    final short[] pxArray = ((DataBufferUShort) dBuffer).getData();

                    // unsigned pixel data is compared unsigned; signed data comes sign-extended
                    final int mask = DicomUtil.readDicomObject(imageFile).getInt(Tag.PixelRepresentation, 0) == 1 ? -1 : 0xffff;
                    for (int i = 0; i < pxArray.length; i++) {

                        // if value is larger than the maximum bit depth
                        if ((pxArray[i] & mask) > max) {
                            pxArray[i] = max;
                        }
                    }
                    break;
            }
        }

        return image;
    }

    /**
     * read image using ImageReader
     * 
     * @param imageFile
     * @param frameNo
     * @param BitsStored
     * @param destWidth
     * @param destHeight
     * @return
     */
    @SneakyThrows
    private BufferedImage readImageScaled(File imageFile, int frameNo, int BitsStored, int destWidth, int destHeight) {

        // read image
        final DicomImageConverter converter = new DicomImageConverter("png", 80);

        BufferedImage image = null;
        FileImageInputStream iis = null;
        try {

            // get imagereader
            converter.acquireReader();

            // read image
            iis = new FileImageInputStream(imageFile);
            converter.reader.setInput(iis);

            // read into a 16 bit gray destination for deeper images
            ImageReadParam param = null;
            if (BitsStored > 8) {
                param = converter.reader.getDefaultReadParam();

                final BufferedImage destImg = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_USHORT_GRAY);
                param.setDestination(destImg);
                destImg.setAccelerationPriority(0f);
            }
            image = converter.reader.read(frameNo, param);

        } catch (final Exception ex) {
            throw ex;
        } finally {

            // close reader
            converter.closeReader();
        }

        // if no reader found
        if (image == null) {
            throw new Exception("Could not read " + imageFile);
        }

        return image;
    }

    /**
     * convert BufferedImage to jpg/png which is contained in file
     * @param image
     * @param filePath
     * @param format
     */
    protected void saveWithJai(final BufferedImage image, final String filePath, final String format) {

        final Raster raster = image.getRaster();

        // image with 3 bytes per pixel
        final BufferedImage bgrImage = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_3BYTE_BGR);

        final ColorSpace srcCs = image.getColorModel().getColorSpace();
        final ColorSpace dstCs = bgrImage.getColorModel().getColorSpace();

        final ColorConvertOp colorConvert = new ColorConvertOp(srcCs, dstCs, null);
        colorConvert.filter(image, bgrImage);
        // write out image
        JAI.create("filestore", bgrImage, filePath, format);
    }

    /**
     * write out int pixels as an image, this is only for grayscale image
     * 
     * @param fftIntPixels
     * @param width
     * @param height
     * @param output
     * @param format
     * @param BitsAllocated
     */
    private void writeIntPixels(final int[] fftIntPixels, int width, int height, final File output, final String format, int BitsAllocated) {

        if (BitsAllocated == 16) {

            // split each value into high and low byte
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            final WritableRaster raster = image.getRaster();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {

                    final int fy = y, fx = x;

                    // get value
                    final int value = fftIntPixels[fy * width + fx];

                    double[] pixelData = new double[4];

                    pixelData[0] = (value >> 8) & 0xff;
                    pixelData[1] = value & 0xff;
                    pixelData[2] = 0;
                    pixelData[3] = 0xff;

                    raster.setPixel(x, y, pixelData);
                }
            }

            try {
                writePng(image, output, format);
            } catch (Exception ex) {
                throw ex;
            }

        } else {

            try {

                final DataBufferByte dataBuffer = new DataBufferByte(width * height * 3);

                final SampleModel sampleModel = RasterFactory.createBandedSampleModel(
                        DataBuffer.TYPE_BYTE, width, height, 1);

                final ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                ColorModel colorModel = new ComponentColorModel(colorSpace, new int[]{8, 8, 8}, false, false,
                        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

                final DataBuffer imageBuffer = new DataBufferInt(
                        fftIntPixels,
                        1024,
                        0);

                final WritableRaster raster = Raster.createInterleavedRaster(
                        dataBuffer,
                        width,
                        height,
                        width * 3,
                        3,
                        new int[]{0, 1, 2}, null);

                // copy the gray value into each band
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        raster.setSample(x, y, 0, fftIntPixels[y * width + x]);
                        raster.setSample(x, y, 1, fftIntPixels[y * width + x]);
                        raster.setSample(x, y, 2, fftIntPixels[y * width + x]);
                    }
                }

                // construct image
                final BufferedImage image = new BufferedImage(colorModel, raster, false, null);

                BufferedImage screenCompatibleImage = toScreenCompatible(image);
                try {
                    writePng(screenCompatibleImage, output, format);
                } catch (Exception ex) {
                    throw ex;
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * write out double[] pixels to rgb values
     * 
     * @param fftIntPixels
     * @param width
     * @param height
     * @param output
     * @param format
     * @param BitsAllocated
     */
    private void writeDoublePixels(double[] fftIntPixels, int width, int height, final File output, final String format, int BitsAllocated) {

        if (BitsAllocated == 16) {

            // split each value into high and low byte
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            final WritableRaster raster = image.getRaster();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {

                    final int fy = y, fx = x;

                    // get value
                    final int value = (int) fftIntPixels[fy * width + fx];

                    double[] pixelData = new double[4];

                    pixelData[0] = (value >> 8) & 0xff;
                    pixelData[1] = (value) & 0xff;
                    pixelData[2] = 0;
                    pixelData[3] = 0xff;

                    raster.setPixel(x, y, pixelData);
                }

            }

            try {
                writePng(image, output, format);
            } catch (Exception ex) {
                throw ex;
            }
        } else {

            try {

                final DataBufferByte dataBuffer = new DataBufferByte(width * height * 3);

                final SampleModel sampleModel = RasterFactory.createBandedSampleModel(
                        DataBuffer.TYPE_BYTE, width, height, 1);

                final ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                final ColorModel colorModel = new ComponentColorModel(colorSpace, new int[]{8, 8, 8}, false, false,
                        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

                final DataBuffer imageBuffer = new DataBufferDouble(
                        fftIntPixels,
                        1024,
                        0);

                final WritableRaster raster = Raster.createInterleavedRaster(
                        dataBuffer,
                        width,
                        height,
                        width * 3,
                        3,
                        new int[]{0, 1, 2}, null);

                // copy the gray value into each band
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        raster.setSample(x, y, 0, fftIntPixels[y * width + x]);
                        raster.setSample(x, y, 1, fftIntPixels[y * width + x]);
                        raster.setSample(x, y, 2, fftIntPixels[y * width + x]);
                    }
                }

                // construct image
                BufferedImage image = new BufferedImage(colorModel, raster, false, null);
                BufferedImage screenCompatibleImage = toScreenCompatible(image);
                try {
                    writePng(screenCompatibleImage, output, format);
                } catch (Exception ex) {
                    throw ex;
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * write png image
     * 
     * @param image
     * @param output
     * @param format
     */
    @SneakyThrows
    private void writePng(BufferedImage image, File output, String format) {
        BufferedImage imageARGB = image;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(output);

            if (imageARGB.getType() != BufferedImage.TYPE_INT_ARGB) {
                throw new PngjException("This method expects  BufferedImage.TYPE_INT_ARGB");
            }
            ImageInfo imi = new ImageInfo(imageARGB.getWidth(), imageARGB.getHeight(), 8, true); // 8 bits per channel, alpha: yes
            PngWriter pngw = new PngWriter(outputStream, imi);
            pngw.setCompLevel(3);
            // fast access to pixels through the underlying databuffer
            DataBufferInt dbi = (DataBufferInt) (imageARGB.getRaster().getDataBuffer());
            if (dbi.getNumBanks() != 1) {
                throw new PngjException("This method expects one bank");
            }
            SinglePixelPackedSampleModel sppsm = (SinglePixelPackedSampleModel) imageARGB.getSampleModel();
            int[] pixelsRgba = new int[imageARGB.getWidth() * 4];
            int[] buffer = dbi.getData();
            for (int j = 0; j < imi.rows; j++) {
                int elem = sppsm.getOffset(0, j);
                int ii = 0;
                for (int i = 0; i < imi.cols; i++) {
                    int argb = (buffer[elem++]);
                    pixelsRgba[ii++] = (argb & 0x00ff0000) >> 16;
                    pixelsRgba[ii++] = (argb & 0x0000ff00) >> 8;
                    pixelsRgba[ii++] = (argb & 0x000000ff);
                    pixelsRgba[ii++] = (argb & 0xff000000) >>> 24;
                }
                pngw.writeRow(new ar.com.hjg.pngj.ImageLineInt(imi, pixelsRgba), j);
            }
            pngw.end();
        } catch (Exception ex) {
            throw new Exception("failed to write image");
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * write out short pixels as an image, this is only for grayscale image
     * 
     * @param fftIntPixels
     * @param width
     * @param height
     * @param output
     * @param format
     * @param BitsAllocated
     * @param signed
     */
    private void writeShortPixels(final short[] fftIntPixels, int width, int height, final File output, final String format, int BitsAllocated, boolean signed) {

        if (BitsAllocated == 16) {

            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setAccelerationPriority(0f);
            final WritableRaster raster = image.getRaster();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {

                    final int fy = y, fx = x;

                    // get value, the sign of signed pixel data goes into the third band
                    int negative = 0;
                    short value = fftIntPixels[fy * width + fx];

                    double defaultValue = 255;
                    if (signed && value < 0) {
                        value *= -1;
                        negative = 1;
                    }
                    value &= 0xffff;

                    double[] pixelData = new double[4];

                    pixelData[0] = (value & 0xff00) >> 8;
                    pixelData[1] = (value & 0x00ff);
                    pixelData[2] = negative;
                    pixelData[3] = defaultValue;

                    raster.setPixel(x, y, pixelData);
                }
            }

            try {
                writePng(image, output, format);
            } catch (Exception ex) {
                throw ex;
            }

        } else {

            try {

                final DataBufferByte dataBuffer = new DataBufferByte(width * height * 3);

                final SampleModel sampleModel = RasterFactory.createBandedSampleModel(
                        DataBuffer.TYPE_BYTE, width, height, 1);

                final ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                final ColorModel colorModel = new ComponentColorModel(colorSpace, new int[]{8, 8, 8}, false, false,
                        Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

                final DataBuffer imageBuffer = new DataBufferShort(
                        fftIntPixels,
                        1024,
                        0);

                final WritableRaster raster = Raster.createInterleavedRaster(
                        dataBuffer,
                        width,
                        height,
                        width * 3,
                        3,
                        new int[]{0, 1, 2}, null);

                // copy the gray value into each band
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        raster.setSample(x, y, 0, fftIntPixels[y * width + x]);
                        raster.setSample(x, y, 1, fftIntPixels[y * width + x]);
                        raster.setSample(x, y, 2, fftIntPixels[y * width + x]);
                    }
                }

                // construct image
                BufferedImage image = new BufferedImage(colorModel, raster, false, null);

                BufferedImage screenCompatibleImage = toScreenCompatible(image);
                try {
                    writePng(screenCompatibleImage, output, format);
                } catch (Exception ex) {
                    throw ex;
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * get a screen compatible translucent copy of the image
     * 
     * @param image
     * @return
     */
    private BufferedImage toScreenCompatible(BufferedImage image) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsConfiguration gc = gd.getDefaultConfiguration();
        BufferedImage newImage = gc.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
        Graphics2D g2d = newImage.createGraphics();
        g2d.drawImage(image, 0, 0, null);
        g2d.dispose();
        return newImage;
    }

    /**
     * strip scanning: scan the image strip by strip, strips that look like
     * text are marked with the value 1
     *
     * @param fftIntPixels
     * @param width
     * @param height
     * @return true if any text region was marked
     */
    private boolean markTextRegions(final int[] fftIntPixels, int width, int height) {
        boolean hasTextRegions = false;

        int stripCount = 0;
        final int stripLength = (width / SEGMENT_COUNT);
        int start = 0;
        int end = start + (stripLength - 1);

        int maxEnergy = 0;
        for (int y = 0; y < height; y++) {
            for (int currentStrip = 0; currentStrip < SEGMENT_COUNT; currentStrip++) {

                // analyze strip
                final int strip[] = Arrays.copyOfRange(fftIntPixels, start, end);

                final int[] real_strip = computeFftFeatures(strip);
                final int strip_score = real_strip[0];
                final int strip_text_score = real_strip[1];
                if (strip_score > maxEnergy) {
                    maxEnergy = strip_score;
                }
                stripCount++;

                // enough energy and enough edges means a text region
                if (strip_score > TEXT_ENERGY_THRESHOLD && strip_text_score == 1) {

                    // mark out the area where text or edge are found
                    final int xtop = y;
                    final int xright = currentStrip * stripLength;

                    for (int k1 = (y * width) + currentStrip * stripLength;
                            k1 < (y * width) + currentStrip * stripLength + stripLength; k1++) {
                        fftIntPixels[k1] = 1;
                    }
                    hasTextRegions = true;
                }

                // shift the next strip
                start += stripLength;
                end += stripLength;
            }
        }

        return hasTextRegions;
    }

    /**
     * compute FFT energy of a strip and whether it has enough edges
     * @param pixels
     * @return energy and text flag (1 if text)
     */
    private int[] computeFftFeatures(int[] pixels) {

        int realEnergy = 0;
        int[] results = null;

        // at each point, check gradient and energy 
        int edgeCount = 0;
        boolean hasText = false;

        // complex input, imaginary parts stay zero
        final double[] fftBuffer = new double[2 * pixels.length];
        int binNo;
        for (int n = 0; n < pixels.length; n++) {
            fftBuffer[n] = (pixels[n] == -1 ? 256 : pixels[n]);
        }

        // compute FFT of the current slice
        new DoubleFFT_1D(pixels.length).complexForward(fftBuffer);

        // sum the amplitudes of the complex pairs in the bin range
        for (binNo = FFT_LOW_BIN - 1; binNo < FFT_HIGH_BIN - 1; binNo += 2) {
            realEnergy += (int) Math.sqrt(fftBuffer[binNo] * fftBuffer[binNo]
                    + fftBuffer[binNo + 1] * fftBuffer[binNo + 1]);
        }

        if (realEnergy > TEXT_ENERGY_THRESHOLD) {

            // count edges in the original
            for (int z = 0; z < pixels.length - 1; z++) {
                if (Math.abs((double) pixels[z] - pixels[z + 1]) > EDGE_JUMP_THRESHOLD) {
                    edgeCount++;
                }
            }
        }
        if (edgeCount > EDGE_COUNT_THRESHOLD) {
            hasText = true;
        }

        results = new int[2];
        results[0] = realEnergy;
        results[1] = hasText ? 1 : 0;
        return results;
    }

    /**
     * scale the image to a given size
     * 
     * @param img
     * @param width
     * @param height
     * @param hints
     * @return
     */
    private BufferedImage scaleImage(BufferedImage img, int width, int height, Object hints) {
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_RENDERING, hints);
            g.drawImage(img, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }

        return scaled;
    }

    /**
     * convert raw to rgb
     * 
     * @param dObject
     * @param file
     * @param filepath
     * @param frameno
     * @return
     */
    @SneakyThrows
    protected File convertDicomToRaw(DicomObject dObject, File file, String filepath, int frameno) {

        DicomInputStream dis = new DicomInputStream(file);
        File output = new File(filepath);
        double[] m = new double[2048];

        // identity color matrix
        m[0] = m[5] = m[10] = 1;
        try {
            applyColorMatrix(dObject, dis, m, null, output);
        } finally {
            dis.close();
            try {
                if ((this.reader) != null) {
                    this.reader.dispose();
                }
            } catch (final Exception tex1) {
            }

        }

        return output;
    }

    /**
     * check if length is correct
     * @param typ
     * @param len
     * @param len1
     * @throws IOException
     */
    private void verifyLength(String typ, int len, int len1) throws IOException {

        // make sure length is the same
        if (len != len1) {
            throw new IOException(typ + len1);
        }
    }

    /**
     * apply color matrix to .dcm data
     * @param dObject
     * @param dis
     * @param m
     * @param photometricInterpretation
     * @param output
     */
    @SneakyThrows
    private void applyColorMatrix(final DicomObject dObject, DicomInputStream dis, double[] m, String photometricInterpretation, File output) {

        final DicomObject dObject1 = new DicomObject();
        dObject.copyTo(dObject1);

        // read values from dicom object
        final int valueLength = dis.valueLength();
        final int columns = dObject1.getInt(Tag.Columns);
        final int rows = dObject1.getInt(Tag.Rows);
        final int frames = dObject1.getInt(Tag.NumberOfFrames, 1);
        if (columns < 0 || rows < 0 || frames < 0) {
            throw new IOException("invalid image dimensions");
        }
        final int pixcnt = Math.multiplyExact(columns, rows);
        final int len = (valueLength - Math.multiplyExact(Math.multiplyExact(pixcnt, frames), 3));

        // for color space
        final boolean planar = (dObject1
                .getInt(Tag.PlanarConfiguration) != 0);

        // open the output file
        final FileOutputStream fos = new FileOutputStream(output);
        final BufferedOutputStream fout = new BufferedOutputStream(fos);

        dObject1.clear();

        if (planar) {

            // read pixels
            final byte[] red = new byte[pixcnt];
            final byte[] green = new byte[pixcnt];
            final byte[] blue = new byte[pixcnt];

            // for each frame do
            for (int frameno = 0; frameno < frames; frameno++) {

                // read pixel values
                dis.readFully(red);
                dis.readFully(green);
                dis.readFully(blue);

                // write rgb values
                for (int i = 0; i < red.length; i++) {

                    // read values
                    final int rValue = (red[i]) & 0xff;
                    final int gValue = (green[i]) & 0xff;
                    final int bValue = (blue[i]) & 0xff;

                    // compute colorvalues
                    red[i] = (byte) Math.max(0, Math.min(255, ((m[0] * rValue)
                            + (m[1] * gValue) + (m[2] * bValue) + m[3])));
                    green[i] = (byte) Math.max(0, Math.min(255, ((m[4] * rValue)
                            + (m[5] * gValue) + (m[6] * bValue) + m[7])));
                    blue[i] = (byte) Math.max(0, Math.min(255, ((m[8] * rValue)
                            + (m[9] * gValue) + (m[10] * bValue) + m[11])));
                }

                // write rgb color component
                fout.write(red);
                fout.write(green);
                fout.write(blue);

            }
        } else {

            // for each frame copy the interleaved colors
            for (int frameno = 0; frameno < frames; frameno++) {

                // for each pixel
                for (int i = 0; i < pixcnt; i++) {

                    int rValue = (dis.read());
                    int gValue = (dis.read());
                    int bValue = (dis.read());

                    // write color to output
                    fout.write(rValue);
                    fout.write(gValue);
                    fout.write(bValue);
                }
            }
        }

        // copy the remaining bytes
        for (int i = 0; i < len; i++) {
            fout.write(dis.read());
        }
        fout.close();
    }

}
