/*
 * Polls the machine's drives on a background thread and, when a new or changed disc appears,
 * probes it for DICOM data and hands it to a structure detector. Each pass calls findDrives to
 * rebuild foundDrives (path to signature), then driveChanged to compare those signatures with
 * driveSignatures and decide whether to probe. A probe walks foundDrives until one drive yields a
 * record, which becomes currentPath and currentSignature. Drives that yield nothing go into
 * ignoredDrives: later scans skip them on macOS and give them an empty signature elsewhere. All
 * state is static and shared by the one instance that getInstance hands out, and the loop runs
 * until shutdown sets stopped.
 */
package net.jalmevel.uploader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.OperatingSystem;

import org.dcm4che2.media.DicomDirReader;

public class DriveScanner extends Thread {
	static Logger log = UploaderUtils.createLogger(DriveScanner.class.getName(), Level.INFO);

	/**
	 * Volatile, so a shutdown call from another thread is seen by the polling loop.
	 */
	private static volatile boolean stopped = false;
	private static DriveScanner instance = null;
	private static OperatingSystem os = null;
	private StudyListPanel parent;
	/**
	 * Drive path to signature for the current scan; each findDrives call rebuilds it, and a
	 * successful probe empties it.
	 */
	private static HashMap foundDrives = new HashMap();
	/**
	 * Signatures recorded at the last detected change; driveChanged compares fresh signatures
	 * against these, and a non-empty map selects the longer poll interval.
	 */
	private static HashMap driveSignatures = new HashMap();
	/**
	 * Paths that failed a probe; only the keys are checked, and the Boolean value is never read.
	 */
	private static HashMap ignoredDrives = new HashMap();
	private static HashMap cache = null;
	private static ImageRecord currentDicom = null;
	private static DicomDirReader dicomDirReader = null;
	private static String currentPath = null;
	private static String currentSignature = null;
	/**
	 * Set when the current pass must probe foundDrives; cleared at the start of every pass.
	 */
	protected static AtomicBoolean pending = new AtomicBoolean();
	
	//upper limit (10 GB) used to exclude all "large" drives.
	final static long MAX_DRIVE_SIZE = 10737418240l;

	private DriveScanner() {
	}

	// Scanner trace output is disabled.
	private static void log(String msg) {
	}

	public void run() {
		super.run();
		// Only macOS gets its own discovery branch in findDrives; every other detected system
		// lists file-system roots.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("mac") >= 0) {
			os = OperatingSystem.OSX;
		} else if (osName.indexOf("win") >= 0) {
			os = OperatingSystem.WINDOWS;
		} else if (osName.indexOf("sunos") >= 0) {
			os = OperatingSystem.SOLARIS;
		} else if (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0){
			os = OperatingSystem.LINUX;
		}
		log("Found OS:" + os.toString());
		// When not authenticated, scanning waits until LoginPanel.loginLatch is released.
		if (LoginPanel.authenticated.get() == false) {
			try {
				LoginPanel.loginLatch.await();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		while (!stopped) {
			pending.set(false);	
			try {
				// Drive discovery runs only while no drive is in use or the drive in use has
				// disappeared, for example after the disc is ejected.
				if (currentPath == null ||!(new File(currentPath).exists())) {
					// With no candidate drive, all drive state is cleared; if a patient was on
					// screen, the view is also reset and returns to the looking-for-CD card.
					if (!findDrives()) {
						if (CdLookupPanel.getInstance().contentView.patient != null){
							driveSignatures.clear();
							foundDrives.clear();
							currentPath = null;
							CdLookupPanel.getInstance().contentView.reset();
							CdLookupPanel.getInstance().contentView.clearStudies();
							CdLookupPanel.getInstance().showCard("lookingForCDPanel");
							DicomUtil.refreshScan(DicomUtil.defaultKey);
						}
						else{
							driveSignatures.clear();
							foundDrives.clear();
							currentPath = null;
							CdLookupPanel.getInstance().statusLabel.setText("");
							CdLookupPanel.getInstance().imageLibraryLink.setVisible(false);
						}
					} else {
						
							// A new or changed drive, or a vanished current one, triggers a probe
							// only when no lookup is running.
							if (!CdLookupPanel.getInstance().lookupRunning.get() && driveChanged()) {
								currentPath = null;
								CdLookupPanel.getInstance().contentView.reset();
								CdLookupPanel.getInstance().contentView.clearStudies();
								DicomUtil.refreshScan(DicomUtil.defaultKey);
								
								CdLookupPanel.getInstance().showCard("lookingForCDPanel");
								pending.set(true);
							}
							else{
								pending.set(false);
							}
						
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			try {
				if (pending.get()) {
					Iterator<Map.Entry<String, String>> iter = foundDrives.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, String> mapEnt = iter.next();
						File drive = new File(mapEnt.getKey());
						ImageRecord record = null;
						// A DICOMDIR hit builds a record whose rootPath holds the resolved prefix;
						// otherwise a direct load is tried with a 30000 ms (30 s) timeout.
						net.jalmevel.domain.PathMapper ret = DicomUtil.findDicomDir(drive, true, DicomUtil.dicomDirKey);

						try {
							if (ret != null) {
								record = new ImageRecord();
								record.setRootPath(ret.getPrefix());
								log.log(Level.INFO, "found DICOMDIR:" + ret.getResolvedPath());
							} else {
								record = DicomUtil.loadRecord(drive, drive, 0, false, DicomUtil.defaultKey,
										new Timeout(30000l));
							}

						} catch (Exception e) {
							e.printStackTrace();

						}

						if (record != null) {

							// The detector is bound to the parent panel, which is cleared and
							// given the detector as its handler before detection begins.
							DicomStructureDetection structDetect = new DicomStructureDetection(parent);

							parent.reset();
							parent.clearContent();
							parent.clearStudies();
							parent.setHandler(structDetect);
							DicomUtil.refreshScan(DicomUtil.defaultKey);
							// The record's rootPath is passed as the path to detect from.
							String message = structDetect.detectPath(new File(record.getRootPath()), true,DicomUtil.defaultKey);
							// An empty message means detection found no problem, so the detector
							// thread starts; the message, empty or not, is then put in the status
							// label.
							if (message.length() == 0) {
								structDetect.start();
							}
							if (message.indexOf("Did not find imaging codec for this image type.") != -1) {
								CdLookupPanel.getInstance().imageLibraryLink.setVisible(true);
								message = message + "For more information, please visit CloudScan knowledge base ";
							}
							CdLookupPanel.getInstance().statusLabel.setText("<html>" + message + "</html>");

							// Remembering this path and its signature lets driveChanged treat the
							// same disc as unchanged on later passes.
							currentPath = mapEnt.getKey();
							currentSignature = (String) foundDrives.get(currentPath);
							// The break right after clearing is required, because clearing
							// foundDrives invalidates the iterator and the next call to next()
							// would fail.
							clearFoundDrives();
							break;
						} else {
							// A drive that gives no readable record is ignored from now on.
							ignoredDrives.put(mapEnt.getKey(), true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Polling waits 5 s on Windows or 10 s elsewhere once a drive signature is known,
				// and 5 s with a "Can not find CDROM" progress note when none is.
				if (driveSignatures.size() > 0) {
					if (os == OperatingSystem.WINDOWS) {
						Thread.sleep(5000);
					} else {
						Thread.sleep(10000);
					}
				} else {
					 Thread.sleep(5000);

					parent.setProgressText("Can not find CDROM");

				}

				// No new pass starts while a lookup runs; the flag is checked again every 2 s.
				while (CdLookupPanel.getInstance().lookupRunning.get()) {
					Thread.sleep(2000);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized lazy creation of the single scanner. Every call, including the first, points it
	 * at the given panel, which later probes reset and fill.
	 */
	public static final synchronized DriveScanner getInstance(StudyListPanel parent) {
		if (instance == null) {
			instance = new DriveScanner();
			instance.parent = parent;
		}
		instance.parent = parent;
		return instance;
	}

	/**
	 * Rebuilds foundDrives and returns true when at least one drive qualifies. A drive qualifies
	 * when its absolute and canonical paths match, its total space is below MAX_DRIVE_SIZE and its
	 * name does not exclude it. If the canonical path cannot be read it stays empty, so that drive
	 * is skipped.
	 */
	private static boolean findDrives() {
		foundDrives.clear();
		if (os.equals(OperatingSystem.OSX)) {
			File volumesDir = new File("/Volumes");
			if (!volumesDir.exists()) {
				return false;
			}
			File[] drives = volumesDir.listFiles();

			for (int i = 0; i < drives.length; i++) {
				String canonical = "";
				try {
					canonical = drives[i].getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (ignoredDrives.containsKey(drives[i].getAbsolutePath())) {
					continue;
				}
				if (drives[i].getName().indexOf("Macintosh HD") == 0) {
					continue;
				}
				if (drives[i].getAbsolutePath().equals(canonical) && drives[i].getTotalSpace() < MAX_DRIVE_SIZE) {
					log("found Drive at" + drives[i].getAbsolutePath());
					foundDrives.put(drives[i].getAbsolutePath(), computeSignature(drives[i].getAbsolutePath()));
				}
			}

		} else {

			try {
				File[] drives = File.listRoots();
				for (int i = 0; i < drives.length; i++) {
					String canonical = "";
					try {
						canonical = drives[i].getCanonicalPath();

					} catch (IOException e) {

						e.printStackTrace();

					}
					if (drives[i].getName().toLowerCase().indexOf("c:") == 0) {
						continue;
					}
					// Roots must also be readable here; ignored drives are not skipped in this
					// branch, but computeSignature gives them an empty signature.
					if (drives[i].getAbsolutePath().equals(canonical) && drives[i].getTotalSpace() < MAX_DRIVE_SIZE
							&& drives[i].canRead()) {
						log("found Drive at" + drives[i].getAbsolutePath());

						foundDrives.put(drives[i].getAbsolutePath(), computeSignature(drives[i].getAbsolutePath()));
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		return foundDrives.size() > 0;

	}

	/**
	 * Returns true when a probe is needed. A vanished current path counts as a change, and so does
	 * a drive whose fresh signature is missing from driveSignatures or differs from it. A
	 * signature equal to currentSignature ends the check at once with false. Once a change is
	 * found, entries with an empty signature are dropped, the rest get their fresh signature, and
	 * driveSignatures is replaced by a copy of foundDrives.
	 */
	private static boolean driveChanged() {
		boolean found = false;
		if (foundDrives.size() > 0) {
			for (Iterator<Entry<String, String>> fl1 = foundDrives.entrySet().iterator(); fl1.hasNext();) {
				Map.Entry<String, String> mapEnt = fl1.next();
				String signature = computeSignature(mapEnt.getKey());
				String mapSignature = (String) driveSignatures.get(mapEnt.getKey());

				if (currentPath != null && !new File(currentPath).exists()) {
					found = true;
				} else if (mapSignature == null || !signature.equals(mapSignature)) {
					if (currentPath != null && currentSignature != null && currentSignature.equals(signature)) {
						found = false;
						break;
					}
					found = true;
					log(mapEnt.getKey() + " changed");
				}
				if (found && signature.length() == 0) {
					fl1.remove();
				} else if (found) {
					foundDrives.put(mapEnt.getKey(), signature);
				}
			}
			if (found) {
				driveSignatures.clear();
				Iterator<Entry<String, String>> drives = foundDrives.entrySet().iterator();
				while (drives.hasNext()) {
					Map.Entry<String, String> mapEnt = drives.next();
					String signature = (String) foundDrives.get(mapEnt.getKey());
					driveSignatures.put(mapEnt.getKey(), signature);

				}
			}
		}
		return found;
	}

	private static void clearFoundDrives() {
		if (foundDrives != null) {

			foundDrives.clear();

		}

	}

	/**
	 * Joins absolute path, total space and free space with no separator, so "/Volumes/CD" with 700
	 * and 0 bytes gives "/Volumes/CD7000". Swapping the disc changes the sizes and so the
	 * signature; ignored or missing paths give an empty string.
	 */
	private static String computeSignature(String path) {
		if (ignoredDrives.containsKey(path)) {
			return "";
		}
		File apath = new File(path);
		if (!apath.exists()) {
			return "";
		}
		StringBuffer signature = new StringBuffer();
		signature.append(apath.getAbsolutePath()).append(apath.getTotalSpace()).append(apath.getFreeSpace());
		return signature.toString();
	}

	/**
	 * The loop notices the flag only at the top of its next pass, after any sleep in progress.
	 */
	public void shutdown() {
		stopped = true;
	}
}
