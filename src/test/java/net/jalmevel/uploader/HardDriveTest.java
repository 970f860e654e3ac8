/*
 * Drives the Hard Drive tab's detection and the image converter on the DICOM files under /hd and
 * on modified copies of them. detect builds a fresh DicomStructureDetection, empties the shared
 * StudyListPanel, runs the detection thread to its end and drains the Swing event queue before the
 * list's maps and panels are read. The converter tests read back the PNG or JPEG written for an
 * ImageRecord and check single pixels whose values follow from the stored samples. stripes runs
 * dcmodify, so the tests using it need dcmtk on the path, and the descriptor check reads /proc,
 * which Linux provides.
 */
package net.jalmevel.uploader;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.jalmevel.domain.ImageRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Hard Drive job on src/test/resources/hd, made with dcmtk's dump2dcm: patient PID-4 with study
 * ...4.1 (series ...4.1.1 of two 16-bit images, one explicit and one implicit VR, and series
 * ...4.1.2 of one RGB image) and study ...4.2 (one 8-bit image of two frames), beside a text file.
 */
class HardDriveTest {
	/**
	 * Study UIDs of the two /hd studies, also used by UploadTest as keys into the study list's
	 * maps.
	 */
	static final String STUDY_A = "1.2.826.0.1.3680043.9.7433.4.1";
	static final String STUDY_B = "1.2.826.0.1.3680043.9.7433.4.2";

	/**
	 * The three LoginPanel switches as they were before each test, in the order restoreFlags puts
	 * them back.
	 */
	boolean[] flags;

	@BeforeAll
	static void startProgram() throws Exception {
		// Main runs only when no window exists yet, so the program is not started twice in one
		// JVM.
		if (Image32Uploader.instance == null) {
			Image32Uploader.main(new String[0]);
		}
	}

	/** Images are converted, and only those that pass the codec check are offered. */
	@BeforeEach
	void strictFlags() {
		flags = new boolean[] {LoginPanel.sendOriginalEnabled, LoginPanel.sendPhiEnabled, LoginPanel.sendUnsupportedRaw};
		LoginPanel.sendOriginalEnabled = false;
		LoginPanel.sendPhiEnabled = false;
		LoginPanel.sendUnsupportedRaw = false;
	}

	@AfterEach
	void restoreFlags() {
		LoginPanel.sendOriginalEnabled = flags[0];
		LoginPanel.sendPhiEnabled = flags[1];
		LoginPanel.sendUnsupportedRaw = flags[2];
	}

	static File resource(String name) throws Exception {
		// Goes through a URI so escaped characters in the resource path decode to a real file; the
		// resource must lie in a folder rather than a jar, and an unknown name gives a null URL
		// and so a NullPointerException.
		return new File(HardDriveTest.class.getResource(name).toURI());
	}

	/** Detects the picked file or folder in the Hard Drive tab as ChooseFolderAction does; its list. */
	static StudyListPanel detect(File picked) throws Exception {
		BrowsePanel panel = BrowsePanel.getInstance();
		StudyListPanel list = panel.contentView;
		// Each call gets a task of its own, set as the list's handler before the list is emptied.
		panel.uploadTask = new DicomStructureDetection(list);
		list.setHandler(panel.uploadTask);
		// Emptied before detecting, since BrowsePanel is a singleton and an earlier test may have
		// filled its list.
		list.reset();
		list.clearContent();
		list.clearStudies();
		DicomUtil.beginUpload(DicomUtil.hardDriveMediaKey);
		// An empty message means the path was accepted; any other string is the refusal text, as
		// the test below shows.
		assertEquals("", panel.uploadTask.detectPath(picked, true, DicomUtil.hardDriveMediaKey));
		panel.uploadTask.start();
		// join returns after 60 seconds even if the detection is still running.
		panel.uploadTask.join(60000);
		// An empty task on the event thread returns only after the updates the detection queued
		// before it have run, so the panels exist when read.
		SwingUtilities.invokeAndWait(() -> { });
		return list;
	}

	@Test
	void aPickedFolderListsItsStudiesWithTheirSeriesAndImages() throws Exception {
		StudyListPanel list = detect(resource("/hd"));

		assertEquals(2, list.studyPanels.size());
		// Study A has two entries here but three images in its record below: two series, the first
		// holding two images.
		assertEquals(2, ((Map) list.imageViewsByStudy.get(STUDY_A)).size());
		assertEquals(1, ((Map) list.imageViewsByStudy.get(STUDY_B)).size());
		assertEquals(3, ((ImageRecord) list.studiesById.get(STUDY_A)).getTotalImageCount());
		assertEquals(1, ((ImageRecord) list.studiesById.get(STUDY_B)).getTotalImageCount());
		List<String> seriesA = labels((Container) list.seriesPanels.get(STUDY_A));
		// Series labels carry the modality and the image count: the CT series holds the two 16-bit
		// images, the OT series the RGB one.
		assertTrue(seriesA.stream().anyMatch(text -> text.contains("CT") && text.contains("2 images")), seriesA.toString());
		assertTrue(seriesA.stream().anyMatch(text -> text.contains("OT") && text.contains("1 images")), seriesA.toString());
		List<String> header = labels(list.patientPanel);
		assertTrue(header.contains("<html>We found 2 studies for patient:</html>"), header.toString());
		assertTrue(header.contains("<html>Test^Patient<html>"), header.toString());
		assertTrue(labels((Container) list.actionPanels.get(STUDY_B)).contains("Upload"));
	}

	@Test
	void aFolderWithoutDicomFilesIsRefusedWithTheMessage(@TempDir File folder) throws Exception {
		File text = new File(folder, "notes.dat");
		Files.writeString(text.toPath(), "not a DICOM file");
		// readDicomFile throws on the text file, so the folder holds no readable DICOM file and
		// detectPath refuses it.
		assertThrows(IOException.class, () -> DicomUtil.readDicomFile(text));
		DicomStructureDetection detection = new DicomStructureDetection(BrowsePanel.getInstance().contentView);
		// Compared exactly, trailing space included.
		assertEquals("The selected file is neither a DICOMDIR file nor a DICOM file, please try again. ",
				detection.detectPath(folder, true, DicomUtil.hardDriveMediaKey));
	}

	@Test
	void sixteenBitAndRgbImagesReachTheConverterAsStoredValues() throws Exception {
		File folder = resource("/hd/studyA");
		ImageRecord grey = DicomUtil.readRecord(new File(folder, "a1-1.dcm"), folder, false, "test");
		// prepareImage writes the converted image to the record's image path and sets its format
		// label, both read back below.
		new DicomImageConverter("png", 80).prepareImage(grey, true);
		assertEquals("lossless png,16bitInRGB", grey.getFormatLabel());
		BufferedImage png = ImageIO.read(new File(grey.getImagePath()));
		// signed 12-bit values: red and green carry the magnitude's high and low byte, blue the sign
		assertEquals(new Color(4, 0xB0, 1).getRGB(), png.getRGB(5, 3)); // -2048 + 16 * 53
		// Traced: -2048 + 16 * 53 is -1200, magnitude 1200 = 0x04B0 with sign 1; -2048 + 16 * 255
		// is 2032 = 0x07F0, positive, so blue is 0.
		assertEquals(new Color(7, 0xF0, 0).getRGB(), png.getRGB(15, 15)); // -2048 + 16 * 255

		ImageRecord rgb = DicomUtil.readRecord(new File(folder, "a2-1.dcm"), folder, false, "test");
		new DicomImageConverter("png", 80).prepareImage(rgb, true);
		png = ImageIO.read(new File(rgb.getImagePath()));
		// The colour image is expected with its stored samples, without the magnitude and sign
		// packing used above.
		assertEquals(new Color(16 * 5, 16 * 3, 200).getRGB(), png.getRGB(5, 3));

		// Read straight from the file without a record, with 8 as the stored bits; sample 0 of
		// pixel (0, 0) is 255, the 8-bit maximum.
		BufferedImage frame = new DicomImageConverter("png", 80).readImage(resource("/hd/studyB/frames/b1-1.dcm"), 1, 8);
		assertEquals(255, frame.getRaster().getSample(0, 0, 0));
	}

	@Test
	void aCopyWithoutOverwriteKeepsTheFileThatIsThereAndAFailedCopyIsReported(@TempDir File folder) throws Exception {
		File kept = new File(folder, "kept.dat");
		Files.writeString(kept.toPath(), "kept");
		// With overwrite false the existing target keeps its content, and no exception is
		// expected.
		UploaderUtils.copyFile(resource("/hd/notes.dat"), kept, false);
		assertEquals("kept", Files.readString(kept.toPath()));

		File copy = new File(folder, "copy.dat");
		// A missing source throws and must leave no target file behind.
		assertThrows(IOException.class, () -> UploaderUtils.copyFile(new File(folder, "missing.dat"), copy, true));
		assertFalse(copy.exists());
	}

	/**
	 * A 256 by 256 copy of an hd image, of study ...4.9, made with dcmodify: its columns alternate
	 * between the value and 0 as narrow text does; bits is the image's BitsAllocated.
	 */
	static File stripes(File folder, String image, int bits, int value, String... changes) throws Exception {
		// bits / 8 bytes per pixel: 65,536 bytes for 8 bits, 131,072 for 16.
		byte[] pixels = new byte[256 * 256 * bits / 8];
		// every second pixel, little endian
		for (int i = 0; i < pixels.length; i += 2 * bits / 8) {
			// Low byte first, high byte in the pixel's last byte: 16 bits and 40000 (0x9C40) give
			// bytes 0x40 then 0x9C; with 8 bits both writes hit the same byte with the same value.
			// The step spans two pixels, so the pixels between stay 0.
			pixels[i] = (byte) value;
			pixels[i + bits / 8 - 1] = (byte) (value >> (bits - 8));
		}
		File raw = new File(folder, "pixels.raw");
		Files.write(raw.toPath(), pixels);
		// The name carries bits and value, so two copies in one folder do not collide, while
		// pixels.raw is rewritten by each call.
		File copy = new File(folder, bits + "-" + value + ".dcm");
		Files.copy(resource(image).toPath(), copy.toPath(), REPLACE_EXISTING);
		// -nb keeps no backup file, -m sets a tag and -mf loads PixelData from the raw file; the
		// new study UID puts the copy in a study of its own.
		List<String> command = new ArrayList<String>(List.of("dcmodify", "-nb", "-m", "Rows=256", "-m", "Columns=256",
				"-m", "StudyInstanceUID=1.2.826.0.1.3680043.9.7433.4.9", "-mf", "PixelData=" + raw));
		for (String change : changes) {
			command.addAll(List.of("-m", change));
		}
		command.add(copy.getPath());
		// A nonzero exit, or an IOException from start when dcmodify is not on the path, fails the
		// test; its output goes to the build log.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return copy;
	}

	@Test
	void textInAnImageIsFoundAndItsNoTextImageWritten(@TempDir File folder) throws Exception {
		// NumberOfFrames=1 matches the single frame of pixels written, and the 16-bit copy
		// declares all 16 bits stored so 65535 is a valid sample.
		File[] images = {stripes(folder, "/hd/studyB/frames/b1-1.dcm", 8, 255, "NumberOfFrames=1"),
				stripes(folder, "/hd/studyA/a1-2.dcm", 16, 65535, "BitsStored=16", "HighBit=15")};
		for (File image : images) {
			ImageRecord record = DicomUtil.readRecord(image, folder, false, "test");
			// Both copies get the same study UID from stripes, so the cached result is dropped for
			// each image to be checked anew.
			DicomImageConverter.textDetected.remove(record.getStudyInstanceUid());
			File noText = new File(DicomUtil.getImageFolder("test", record), "image0_noText.png");
			// Deleted first so the width read below comes from a file written in this run.
			noText.delete();
			new DicomImageConverter("png", 80).prepareImage(record, true);
			// The file name in the message tells which of the two copies was not flagged.
			assertTrue(record.getTextDetected(), image.getName());
			assertEquals(500, ImageIO.read(noText).getWidth(), image.getName());
		}
	}

	@Test
	void unsignedSixteenBitValuesAboveTheSignedRangeKeepTheirValue(@TempDir File folder) throws Exception {
		// 40000 exceeds 32767, the largest signed 16-bit value, so reading it as signed would give
		// a negative number.
		File image = stripes(folder, "/hd/studyA/a1-2.dcm", 16, 40000, "BitsStored=16", "HighBit=15");
		ImageRecord record = DicomUtil.readRecord(image, folder, false, "test");
		new DicomImageConverter("png", 80).prepareImage(record, true);
		// red and green carry 40000's high and low byte, and blue no sign
		assertEquals(new Color(0x9C, 0x40, 0).getRGB(), ImageIO.read(new File(record.getImagePath())).getRGB(0, 0));
		// read with fewer stored bits, as a thumbnail of a file that gives none: the bits' maximum
		assertEquals(4095, new DicomImageConverter("png", 80).readImage(image, 0, 12).getRaster().getSample(0, 0, 0));
	}

	@Test
	void jpegConversionClosesItsFileAndFailsForAnImageItCannotEncode() throws Exception {
		File folder = resource("/hd/studyB/frames");
		ImageRecord grey = DicomUtil.readRecord(new File(folder, "b1-1.dcm"), folder, false, "test");
		// The 8-bit image of study B, which the JPEG encoder accepts; its output is read back to
		// check the width.
		new DicomImageConverter("jpeg", 80).prepareImage(grey, true);
		assertEquals(16, ImageIO.read(new File(grey.getImagePath())).getWidth());
		// no descriptor stays open on the encoder's temporary file
		String temporary = new File(System.getProperty("java.io.tmpdir"), "jpeg").getPath();
		// Lists this process's open descriptors, each a symbolic link to what it has open, and the
		// temporary folder's jpeg path must match none of them.
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				try {
					// A descriptor closed after the listing, or one not readable as a link, throws
					// and is skipped.
					assertFalse(Files.readSymbolicLink(descriptor).toString().startsWith(temporary));
				} catch (IOException closed) {
				}
			}
		}

		// the JPEG encoder takes no 16-bit grey image
		File sixteen = resource("/hd/studyA/a1-1.dcm");
		ImageRecord deep = DicomUtil.readRecord(sixteen, sixteen.getParentFile(), false, "test");
		// The ImageIO exception reaches the caller; the record stays unconverted and no image file
		// is left at its path.
		assertThrows(IIOException.class, () -> new DicomImageConverter("jpeg", 80).prepareImage(deep, true));
		assertFalse(deep.getConverted());
		assertFalse(new File(deep.getImagePath()).exists());
	}

	/** The texts of the labels under the container, image buttons' included. */
	static List<String> labels(Container container) {
		// Depth first in component order; a JLabel is a Container too, so labels nested in labels
		// are included, and a null text becomes the string "null".
		List<String> texts = new ArrayList<String>();
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel) {
				texts.add(String.valueOf(((JLabel) child).getText()));
			}
			if (child instanceof Container) {
				texts.addAll(labels((Container) child));
			}
		}
		return texts;
	}
}
