/*
 * Uploads the /hd studies from the Hard Drive tab and checks what the test web service stored
 * under target/webservice-data and what the upload added to the history. listStudies signs in,
 * lists the folder and notes the time; upload clicks a study's Upload button and waits for a new
 * history entry as the sign that it ended; received lists the files the service wrote since that
 * time. Some tests make the service refuse uploads through its failUploads counter or make the
 * token look expired.
 */
package net.jalmevel.uploader;

import static net.jalmevel.uploader.HardDriveTest.STUDY_A;
import static net.jalmevel.uploader.HardDriveTest.STUDY_B;
import static net.jalmevel.uploader.HardDriveTest.labels;
import static net.jalmevel.uploader.HardDriveTest.resource;
import static net.jalmevel.uploader.StartupTest.find;
import static net.jalmevel.uploader.StartupTest.hasLabel;
import static net.jalmevel.uploader.StartupTest.release;
import static net.jalmevel.uploader.StartupTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.jalmevel.domain.History;
import net.jalmevel.domain.ImageRecord;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.ImageButton;
import unnamed.LinkLabel;

/**
 * Uploads study A of src/test/resources/hd (three images in two series, see HardDriveTest) from the
 * Hard Drive tab's study list to the web service stand-in. Each test signs in anew, so the
 * stand-in gives the study a new code. Stop runs last: its refused uploads may still be retried
 * once for a few seconds after it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UploadTest {
	static final File DATA = new File("target/webservice-data");
	/**
	 * The three image UIDs of study A, in the order received sorts their files.
	 */
	static final String[] IMAGES = {"1.2.826.0.1.3680043.9.7433.4.1.1.1", "1.2.826.0.1.3680043.9.7433.4.1.1.2",
			"1.2.826.0.1.3680043.9.7433.4.1.2.1"};

	StudyListPanel list;
	/**
	 * When the study list was shown; files older than this are not counted as received.
	 */
	long since;

	/** Signs in, lists the /hd folder in the Hard Drive tab and returns study A's details panel. */
	JPanel listStudies(String email, String password) throws Exception {
		TestWebService.signedOut();
		TestWebService.signIn(email, password);
		// Cleared so no note from an earlier test goes with the study.
		DicomUtil.noteStore.clear();
		list = HardDriveTest.detect(resource("/hd"));
		// Taken after detection, so only files written by the upload count.
		since = System.currentTimeMillis();
		return (JPanel) list.contentPanels.get(STUDY_A);
	}

	/** Clicks the study's Upload button and returns its worker once its history entry is in. */
	UploadPanel upload(String study) throws Exception {
		// Counted before the click; one more entry means the upload has ended, successfully or
		// not.
		int entries = history().size();
		// Upload buttons are keyed by the media key, an underscore and the study UID.
		release((Component) list.uploadButtons.get(DicomUtil.hardDriveMediaKey + "_" + study));
		waitFor(() -> history().size() > entries);
		return (UploadPanel) list.studyWorkers.get(study);
	}

	static List history() {
		return HistoryPanel.getInstance().history.getContent();
	}

	static History lastEntry() {
		return (History) history().get(history().size() - 1);
	}

	/** The files of studies the stand-in wrote since the study list was shown, as CODE/... paths. */
	List<String> received() throws Exception {
		try (var files = Files.walk(DATA.toPath())) {
			// Paths are made relative to the data folder; those of one part, files at its top such
			// as reports.txt, are dropped, and the rest are sorted for comparison.
			return files.filter(p -> p.toFile().isFile() && p.toFile().lastModified() >= since)
					.map(p -> DATA.toPath().relativize(p)).filter(p -> p.getNameCount() > 1)
					.map(Path::toString).sorted().collect(Collectors.toList());
		}
	}

	static String text(Path path) throws Exception {
		return Files.readString(DATA.toPath().resolve(path));
	}

	@Test
	void uploadSendsEveryImageConvertedWithTheNoteAndShowsTheStudyCode() throws Exception {
		JPanel notes = listStudies("plain@test.example", "plain-pw");
		// "add note" opens the text area; "save" stores the text in DicomUtil.noteStore under the
		// study UID.
		release(find(notes, c -> c instanceof LinkLabel && ((LinkLabel) c).getText().contains("add note")));
		JTextArea noteText = (JTextArea) find(notes, c -> c instanceof JTextArea);
		waitFor(noteText.getParent()::isVisible);
		SwingUtilities.invokeAndWait(() -> noteText.setText("prior CT on CD"));
		release(find(notes, c -> c instanceof LinkLabel && ((LinkLabel) c).getText().contains("save")));
		waitFor(() -> "prior CT on CD".equals(DicomUtil.noteStore.get(STUDY_A)));

		UploadPanel worker = upload(STUDY_A);
		String code = worker.study.getStudyCode();
		assertTrue(lastEntry().isSuccess());
		assertEquals(3, lastEntry().getNumberOfImagesUploaded());
		assertEquals(worker.study.getCaseId(), lastEntry().getStudyId());
		List<String> labels = labels(worker.statusPanel);
		// The first status label shows the code the service gave the study, and the second links
		// to the images.
		assertTrue(labels.get(0).contains("Study Code:<br>" + code), labels.toString());
		assertEquals("<html><u>View Images</u></html>", labels.get(1));
		String series = File.separator + "1.2.826.0.1.3680043.9.7433.4.1.";
		// Converted images are stored under the code, the series UID and the image UID with a -0
		// suffix, and the note beside them.
		assertEquals(List.of(code + series + "1" + File.separator + IMAGES[0] + "-0.png",
				code + series + "1" + File.separator + IMAGES[1] + "-0.png",
				code + series + "2" + File.separator + IMAGES[2] + "-0.png",
				code + File.separator + "note.txt"), received());
		assertEquals("prior CT on CD", text(Path.of(code, "note.txt")));
	}

	@Test
	void aMultiFrameImageIsSentFrameByFrame() throws Exception {
		listStudies("plain@test.example", "plain-pw");
		String code = upload(STUDY_B).study.getStudyCode();
		// The two frames of the one image arrive as -0 and -1.
		String image = code + File.separator + "1.2.826.0.1.3680043.9.7433.4.2.1" + File.separator + "1.2.826.0.1.3680043.9.7433.4.2.1.1";
		assertEquals(List.of(image + "-0.png", image + "-1.png"), received());
	}

	@Test
	void refusedUploadsAreRetriedUntilEveryImageIsIn() throws Exception {
		listStudies("plain@test.example", "plain-pw");
		// The service refuses the next two uploads; both refusals must be used up and the study
		// must still complete.
		TestWebService.service.failUploads.set(2);
		UploadPanel worker = upload(STUDY_A);
		assertEquals(0, TestWebService.service.failUploads.get());
		assertTrue(lastEntry().isSuccess());
		assertEquals(3, received().stream().filter(p -> p.startsWith(worker.study.getStudyCode()) && p.endsWith(".png")).count());
	}

	@Test
	void preserveOriginalSendsTheDicomFilesAsTheyAre() throws Exception {
		// This account gets the original DICOM files sent; each must arrive byte for byte, named
		// by image UID with -0.dcm.
		listStudies("raw@test.example", "raw-pw");
		UploadPanel worker = upload(STUDY_A);
		assertTrue(lastEntry().getLog().startsWith("uploaded raw dicom."), lastEntry().getLog());
		assertTrue(labels(worker.statusPanel).contains("<html><u>Study List</u></html>"));
		List<String> files = received();
		assertEquals(3, files.size(), files.toString());
		File folder = resource("/hd/studyA");
		for (String file : files) {
			// Maps each received file back to its source by image UID.
			String original = file.contains(IMAGES[0]) ? "a1-1.dcm" : file.contains(IMAGES[1]) ? "a1-2.dcm" : "a2-1.dcm";
			assertTrue(file.endsWith("-0.dcm"), file);
			assertArrayEquals(Files.readAllBytes(new File(folder, original).toPath()), Files.readAllBytes(DATA.toPath().resolve(file)));
		}
	}

	@Test
	void aStudyListedAndReadyAgainKeepsItsUpload() throws Exception {
		listStudies("plain@test.example", "plain-pw");
		UploadPanel worker = upload(STUDY_A);
		ImageRecord study = (ImageRecord) list.studiesById.get(STUDY_A);
		JPanel actions = (JPanel) list.actionPanels.get(STUDY_A);
		// Listing the study again and reporting it ready must leave the running worker as the only
		// action component.
		list.addStudy(study, true, true);
		assertArrayEquals(new Component[] {worker}, actions.getComponents());
		list.onStudyReady(study);
		assertArrayEquals(new Component[] {worker}, actions.getComponents());
	}

	@Test
	void onlyAnEnabledStudyStartsByItselfAndOnlyAListedOneIsShown() throws Exception {
		listStudies("plain@test.example", "plain-pw");
		// A disabled copy of the listed study with auto upload on: its worker exists but stays
		// inactive, and the action panel shows No Action.
		ImageRecord disabled = new ImageRecord((ImageRecord) list.studiesById.get(STUDY_A));
		disabled.setEnabled(false);
		list.autoUpload = true;
		list.onStudyReady(disabled);
		assertFalse(((UploadPanel) list.studyWorkers.get(STUDY_A)).active.get());
		waitFor(() -> labels((Container) list.actionPanels.get(STUDY_A)).contains("No Action"));

		ImageRecord unlisted = new ImageRecord(disabled);
		// A study UID the list does not hold must be ignored without an exception.
		unlisted.setStudyInstanceUid("1.2.826.0.1.3680043.9.7433.4.9");
		assertDoesNotThrow(() -> list.onStudyReady(unlisted));
	}

	@Test
	void aStaleTokenSendsNothing() throws Exception {
		listStudies("plain@test.example", "plain-pw");
		UploadPanel worker = new UploadPanel(list, new ImageRecord());
		int studies = DATA.list().length;
		long expires = LoginPanel.lastCheckTime;
		try {
			// Set just into the past so the token counts as expired; the old value is put back in
			// finally.
			LoginPanel.lastCheckTime = System.currentTimeMillis() - 1;
			// pushStudy must return false, and the unchanged folder count below shows the service
			// created nothing.
			assertFalse(worker.pushStudy(new ImageRecord((ImageRecord) list.studiesById.get(STUDY_A))));
		} finally {
			LoginPanel.lastCheckTime = expires;
		}
		// a push that reached the stand-in would have made the folder of a new study
		assertEquals(studies, DATA.list().length);
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void stopEndsTheUploadClosesTheStudyAndLogsTheCancel() throws Exception {
		listStudies("plain@test.example", "plain-pw");
		// Enough refusals that the upload cannot finish before Stop; the wait below makes sure at
		// least one attempt was made.
		TestWebService.service.failUploads.set(1000);
		release((Component) list.uploadButtons.get(DicomUtil.hardDriveMediaKey + "_" + STUDY_A));
		waitFor(() -> TestWebService.service.failUploads.get() < 1000);
		UploadPanel worker = (UploadPanel) list.studyWorkers.get(STUDY_A);
		int entries = history().size();
		// Stop Upload is looked for inside the worker's own panel.
		release(find(worker, c -> c instanceof ImageButton && hasLabel((Container) c, "Stop Upload")));
		waitFor(() -> history().size() > entries);
		assertTrue(worker.cancelled);
		assertTrue(labels(worker.statusPanel).get(0).startsWith("<html><p>Stopped<br>"));
		assertEquals("upload cancelled by user", lastEntry().getLog());
		assertFalse(lastEntry().isSuccess());
		// the study was closed on the service with what it had: no image
		assertEquals(worker.study.getCaseId(), lastEntry().getStudyId());
		// Nothing written since listing: the refused attempts left no file.
		assertEquals(List.of(), received());
	}
}
