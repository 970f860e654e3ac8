/*
 * Stand-in for Java Advanced Imaging's JAI class (no registry serves it). Only the two members the
 * uploader calls; the "filestore" operation writes through the JDK's ImageIO.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI {

    private JAI() {
    }

    public static String getBuildVersion() {
        return "stand-in (ImageIO)";
    }

    /**
     * "filestore": writes the image to the path in the given format, as JAI's operation of that
     * name does. Other operations are not part of this stand-in.
     */
    public static Object create(String operation, Object image, Object path, Object format) {
        if (!"filestore".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("operation not supported by the stand-in: " + operation);
        }
        try {
            if (!ImageIO.write((RenderedImage) image, (String) format, new File((String) path))) {
                throw new IOException("no ImageIO writer for " + format);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return image;
    }
}
