/*
 * Gathers shared helpers for the uploader: colours and fonts, file logging, the application
 * directory lookup, image scaling, opening links, copying files, a thread pool factory, a port
 * probe and HTTP client factories. Logging is lazy: this class's own static logger field makes the
 * first createLogger call, which runs initLogFile, fixes LoginPanel.dataDirectory if it is still
 * unset, and opens one shared append-mode file handler there. Every later logger gets that same
 * handler, so all of them write to one uploader.log. The HTTP factories register http and https
 * schemes on the ports LoginPanel declares.
 */
package net.jalmevel.uploader;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import unnamed.LogFormatter;

public class UploaderUtils {
    /**
     * Created during class initialization, so loading this class opens the log file and settles
     * the data directory.
     */
    static Logger logger = createLogger(UploaderUtils.class.getName(), Level.INFO);


    /**
     * These colours and fonts are public and not final, so any code may swap them; components keep
     * the object they were given when built.
     */
    public static java.awt.Color lightBackground = new Color(238, 238, 238);
    public static java.awt.Color darkText = new Color(40, 40, 40);
    public static java.awt.Color paleBlue = new Color(219, 232, 249);
    public static java.awt.Color errorRed = new Color(204, 0, 0);

    public static Color warmOrange = new Color(255, 200, 100);
    public static Color linkBlue = new Color(39, 95, 133);
    public static Color skyBlue = new Color(196, 218, 255);
    public static Color amber = new Color(239, 170, 31);

    public static Font boldSmallFont = new Font("Helvetica", Font.BOLD, 14);
    public static Font plainSmallFont = new Font("Helvetica", Font.PLAIN, 14);
    public static Color mutedGray = new Color(104, 104, 104);
    public static Font plainMediumFont = new java.awt.Font("Helvetica", Font.PLAIN, 18);
    public static java.awt.Color charcoalText = new Color(50, 50, 50);
    public static Font boldLargeFont = new java.awt.Font("Helvetica", Font.BOLD, 36);
    public static Font plainLargeFont = new java.awt.Font("Helvetica", Font.PLAIN, 22);
    public static java.awt.Color silverGray = new Color(154, 154, 154);

    public static Font boldTitleFont = new Font("Helvetica", Font.BOLD, 36);
    public static java.awt.Font boldSubtitleFont = new java.awt.Font("Helvetica", Font.BOLD, 24);


    public static java.awt.Font boldMediumFont = new Font("Helvetica", Font.BOLD, 18);
    public static java.awt.Color darkGrayColor = java.awt.Color.DARK_GRAY;
    public static java.awt.Color lightGrayColor = java.awt.Color.LIGHT_GRAY;
    public static java.awt.Font regularFont14 = new Font("Helvetica", Font.PLAIN, 14);
    public static java.awt.Font regularFont16 = new Font("Helvetica", Font.PLAIN, 16);
    public static java.awt.Font boldFont16 = new Font("Helvetica", Font.BOLD, 16);
    public static java.awt.Font captionFont = new java.awt.Font("Helvetica", Font.PLAIN, 12);
    public static java.awt.Font regularFont18 = new Font("Helvetica", Font.PLAIN, 18);

    public static java.awt.Color inkText = new java.awt.Color(40, 40, 40);
    public static java.awt.Color mediumGray = new java.awt.Color(120, 120, 120);
    public static java.awt.Color whiteColor = new java.awt.Color(255, 255, 255);
    public static java.awt.Color brightLinkBlue = new java.awt.Color(0, 100, 205);
    public static Color lavenderColor = new Color(200, 200, 255);
    public static Font boldLabelFont = new Font("Helvetica", Font.BOLD, 14);

    public static Font headerFont = new java.awt.Font("Helvetica", Font.PLAIN, 24);


    public static Color labelColor = new Color(40, 40, 40);
    public static Color hintGray = new Color(120, 120, 120);

    static final java.lang.String dataFolderName = "data";
    private static String cachedAppDir = null;
    private static final java.lang.String logFileName = "uploader.log";

    /**
     * Shared by every logger createLogger returns; it stays null if opening the log file failed,
     * and then the next createLogger call tries again.
     */
    public static Handler fileHandler = null;

    public static void initLogFile() throws IOException {
        String path = "";
        try {
            // Reads the public static dataStoreDirPath of that class by reflection when it is on
            // the class path; a missing class or any other failure leaves path as the empty string
            // without a message.
            Class c = Class.forName("net.jalmevel.dicomworker.TaskQueueWorker");
            Field field = c.getField("dataStoreDirPath");
            path = (String)field.get(null);
            logger.info("getting path :" + path);
        }catch (ClassNotFoundException ce) {
        } catch (Exception e) {
        }

        // The folder is chosen only while no dataDirectory is set, so anything that assigns it
        // first takes precedence.
        if (LoginPanel.dataDirectory == null) {
            // A set userHomeOverride becomes the parent directory in place of the home folder. For
            // example, home /home/ann gives /home/ann/.cloud-uploader.
            String dir = LoginPanel.userHomeOverride == null ? System.getProperty("user.home") : LoginPanel.userHomeOverride;
            String app = ".cloud-uploader";
            LoginPanel.dataDirectory = new File(dir + File.separator + app);
            if (!LoginPanel.dataDirectory.exists()) {
                // If the folders cannot be made, mkdirs returns false and the failure shows up as
                // an IOException when the log file is created below.
                LoginPanel.dataDirectory.mkdirs();
            }
        }

        String logPath = LoginPanel.dataDirectory.getAbsolutePath() + File.separator + logFileName;

        // Built once; a later change to dataDirectory does not move the log.
        if (fileHandler == null) {
            File file = new File(logPath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode, so lines from earlier runs stay in the file.
            fileHandler = new FileHandler(logPath, true);
            LogFormatter formatter = new LogFormatter();
            fileHandler.setFormatter(formatter);
        }
    }

    /**
     * Returns null when the shared file handler could not be opened, so callers keep a null check
     * before logging.
     */
    public static Logger createLogger(String name, Level level) {

        if (fileHandler == null) {
            try {
                initLogFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (fileHandler != null) {

            Logger logger = java.util.logging.Logger.getLogger(name);
            if (logger != null) {
                logger.setLevel(level);
                logger.addHandler(fileHandler);
            }
            return logger;
        } else {
            return null;
        }
    }

    /**
     * Prefixes a random UUID, giving 9 + 36 = 45 characters in all.
     */
    public static String newUploaderId() {
        return "uploader-" + UUID.randomUUID().toString();
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the directory that holds the running jar and caches the first success; a failed
     * lookup returns null and is retried on the next call.
     */
    public static final java.lang.String getAppDirectory() {
        if (cachedAppDir != null) {
            return cachedAppDir;
        }
        String path = null;

        try {
            // The code source location comes back URL-encoded, for example a space as %20, which
            // the decode below undoes.
            path = UploaderUtils.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        } catch (Exception ignored) {
            // A missing protection domain or code source ends up here, and the empty path then
            // fails the exists check, so the method returns null.
            path = "";
        }

        String decoded = null;
        try {
            decoded = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        File jarFile = new File(decoded);
        // When the code runs from a class folder instead of a jar, the parent of that folder is
        // returned.
        if (jarFile.exists() && jarFile.getParentFile() != null && jarFile.getParentFile().exists()) {
            cachedAppDir = jarFile.getParentFile().getAbsolutePath();
            return cachedAppDir;
        }
        else {
            return null;
        }
    }



    /**
     * Stretches the whole source to exactly w by h without keeping its aspect ratio: a 400 by 200
     * image drawn at 100 by 100 shrinks four times across and twice down.
     */
    public static BufferedImage resizeImage(BufferedImage originalImage, int w, int h, Color bgColor) {
        BufferedImage resizedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resizedImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            if (bgColor != null) {
                g.setBackground(bgColor);
            }
            // Fills the new image with bgColor first, so transparent parts of the source show that
            // colour; with bgColor null the graphics object's own background is used.
            g.clearRect(0, 0, w, h);
            g.drawImage(originalImage, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return resizedImage;
    }

    /**
     * Draws the same way as resizeImage but accepts any Image; the Integer sizes are unboxed, so a
     * null width or height throws NullPointerException.
     */
    public static BufferedImage scaleImage(java.awt.Image originalImage, Integer w, Integer h, Color bgColor) {
        BufferedImage resizedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resizedImage.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            if (bgColor != null) {
                g.setBackground(bgColor);
            }
            g.clearRect(0, 0, w, h);
            // With a null image observer, an Image that has not finished loading is drawn only as
            // far as it is available.
            g.drawImage(originalImage, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return resizedImage;
    }




    /**
     * A malformed address, or a desktop without browse support, is printed and swallowed, so the
     * caller cannot tell the browser did not open.
     */
    public static void openInBrowser(String url) {
        try {
            URI uri = new java.net.URI(url);
            java.awt.Desktop.getDesktop().browse(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing dest is kept as it is unless overwrite is true. Failures while opening or copying
     * delete dest and reach the caller, as do createNewFile and close failures.
     */
    public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
        if (!dest.exists()) {
            dest.createNewFile();
        }else if (overwrite) {
            // The old file is removed here and recreated by the FileOutputStream below.
            dest.delete();
        }else {
            return;
        }

        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        FileOutputStream outStream = null;
        try {
            srcChannel = new FileInputStream(src).getChannel();
            outStream = new FileOutputStream(dest);
            destChannel = outStream.getChannel();
            destChannel.transferFrom(srcChannel, 0, srcChannel.size());
            // force(true) writes content and metadata to the storage device before returning, and
            // the descriptor sync below does the same at the stream level.
            destChannel.force(true);
            outStream.flush();
            outStream.getFD().sync();
        } catch (Exception e) {
            // A partly written copy is deleted before the exception is rethrown to the caller.
            if (dest.exists()) {
                dest.delete();
            }
            throw e;
        } finally {
            if (srcChannel != null) {
                srcChannel.close();
            }
            if (outStream != null) {
                outStream.close();
            }
            // Closing the stream above already closed this channel, and closing a closed channel
            // does nothing.
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    /**
     * Keeps numberThreads core threads with a ceiling of 100; threads beyond the core start only
     * when the queue refuses a task, so with an unbounded LinkedBlockingQueue the pool stays at
     * numberThreads and extra work waits. A numberThreads above 100 makes the constructor throw
     * IllegalArgumentException.
     */
    public static ExecutorService newThreadPool(int numberThreads, LinkedBlockingQueue queue) {
        return new ThreadPoolExecutor(numberThreads, 100,
                0L, TimeUnit.MILLISECONDS,
                queue);
    }

    /**
     * Reports a port free only when both a TCP and a UDP socket can bind it on all local
     * addresses; both are closed before returning, so another process may take the port right
     * after.
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    // A return inside finally replaces the earlier result, so a close failure
                    // turns true into false.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Builds a new client on each call whose connection manager holds a single connection; https
     * uses an SSLSocketFactory over DefaultTrustStrategy, which leaves each chain to the default
     * trust managers.
     */
    public static HttpClient createHttpClient()
    {
        SchemeRegistry supportedSchemes = null;
        BasicClientConnectionManager ccm = null;
        SSLSocketFactory sslSocketFactory = null;

        try {
            sslSocketFactory = new SSLSocketFactory(new DefaultTrustStrategy());
        } catch (Exception e) {
            e.printStackTrace();
        }

        supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(
                new Scheme("http", LoginPanel.httpPort, PlainSocketFactory.getSocketFactory()));
        supportedSchemes.register(
                new Scheme("https", LoginPanel.httpsPort, sslSocketFactory == null ? SSLSocketFactory.getSocketFactory() : sslSocketFactory));
        ccm = new BasicClientConnectionManager(supportedSchemes);

        return new DefaultHttpClient(ccm, null);
    }

    /**
     * The returned client uses the caller's pooling manager as given, so clients built from one
     * manager share its connections and its shutdown.
     */
    public static HttpClient createPooledHttpClient(PoolingClientConnectionManager connectionManager) {

        SchemeRegistry supportedSchemes = null;
        SSLSocketFactory sslSocketFactory = null;

        try {
            sslSocketFactory = new SSLSocketFactory(new DefaultTrustPoolingStrategy());
        } catch (Exception e) {
            e.printStackTrace();
        }

        supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(
                new Scheme("http", LoginPanel.httpPort, PlainSocketFactory.getSocketFactory()));
        supportedSchemes.register(
                new Scheme("https", LoginPanel.httpsPort, sslSocketFactory == null ? SSLSocketFactory.getSocketFactory() : sslSocketFactory));

        return new DefaultHttpClient(connectionManager, null);
    }
}
