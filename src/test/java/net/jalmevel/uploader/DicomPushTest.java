/*
 * Drives the running uploader through DICOM from outside. It signs in through TestWebService,
 * waits for the listener flag and reads the listener port from the saved preferences. It then runs
 * dcmtk's storescu and echoscu as separate processes to send images and test the association. The
 * tests run in @Order sequence and share state: the static port and start time set once in signIn,
 * and the uploader's panels, queue and preferences, so later tests depend on what earlier ones
 * left. Received files and history entries are filtered to those stamped at or after since, which
 * skips results from earlier runs.
 */
package net.jalmevel.uploader;

import static net.jalmevel.uploader.HardDriveTest.STUDY_A;
import static net.jalmevel.uploader.HardDriveTest.resource;
import static net.jalmevel.uploader.StartupTest.find;
import static net.jalmevel.uploader.StartupTest.release;
import static net.jalmevel.uploader.StartupTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.jalmevel.domain.History;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import unnamed.ImageButton;
import unnamed.LinkLabel;

/**
 * The DICOM Push job: the program, signed in to an account with DICOM Push (status 21), starts its
 * listener on the port saved for it (a free one, see TestWebService); dcmtk's storescu and echoscu
 * reach it on loopback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DicomPushTest {
	/**
	 * The port at sign-in; test 4 saves another but keeps using this one to check that the old
	 * listener stops after sign-out.
	 */
	static int port;
	static long since;
	DicomPushPanel panel = DicomPushPanel.getInstance();

	@BeforeAll
	static void signIn() throws Exception {
		// Taken before sign-in so that all this class's uploads are stamped at or after since.
		since = System.currentTimeMillis();
		TestWebService.signedOut();
		TestWebService.signIn("push@test.example", "push-pw");
		waitFor(LoginPanel.listenerRunning::get);
		// Read only once the listener runs; a missing key would reach parseInt as null and throw
		// NumberFormatException.
		port = Integer.parseInt(LoginPanel.prefs.get("port", null));
	}

	static int dcmtk(String... command) throws Exception {
		// Runs a dcmtk tool with the test's console streams and returns its exit code; the tests
		// treat 0 as success.
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	static Predicate<Component> text(String text) {
		// Matches only a JLabel whose whole text is equal, so HTML-wrapped texts must be given in
		// full.
		return c -> c instanceof JLabel && text.equals(((JLabel) c).getText());
	}

	@Test
	@Order(1)
	void imagesSentWithStorescuAreUploadedAsOneStudyListedWithItsCodeAndHistory() throws Exception {
		// The panel shows the listening port as a plain label.
		assertNotNull(find(panel, text(String.valueOf(port))));
		File study = resource("/hd/studyA");
		assertEquals(0, dcmtk("storescu", "localhost", String.valueOf(port), new File(study, "a1-1.dcm").getPath(),
				new File(study, "a1-2.dcm").getPath()));
		// both images are in the queue before they are uploaded, so it is empty once both are done
		waitFor(() -> received().size() == 2 && DicomPushPanel.queuedCount.get() == 0);
		List<History> entries = history().collect(Collectors.toList());
		assertEquals(1, entries.size(), "one history entry for the study");
		History entry = entries.get(0);
		assertEquals(STUDY_A, entry.getStudy_iuid());
		assertTrue(entry.isSuccess());
		assertEquals(DicomUtil.SOURCE_LISTENER_QUEUE, entry.getDataSource());
		// The upload code is the first path segment of a received file: CODE/SERIES/FILE gives
		// CODE, which must also appear underlined in the study's status row.
		String code = received().get(0).substring(0, received().get(0).indexOf(File.separator));
		String series = code + File.separator + "1.2.826.0.1.3680043.9.7433.4.1.1" + File.separator;
		// Exactly these two paths, in sorted order, under one code and one series folder.
		assertEquals(List.of(series + UploadTest.IMAGES[0] + "-0.png", series + UploadTest.IMAGES[1] + "-0.png"), received());
		JPanel status = (JPanel) panel.uploadPanel.actionPanels.get(STUDY_A);
		// Polled rather than checked once, so a status row that updates after the files arrive
		// still passes.
		waitFor(() -> find(status, text("<html><u>" + code + "</u></html>")) != null);
	}

	/** The stand-in's files of the two images sent, since the test began, as CODE/SERIES/FILE paths. */
	static List<String> received() {
		Path data = UploadTest.DATA.toPath();
		Set<String> names = Set.of(UploadTest.IMAGES[0] + "-0.png", UploadTest.IMAGES[1] + "-0.png");
		// Files.walk holds a directory stream, so it is closed here; an IOException is rethrown
		// unchecked because received is called inside waitFor lambdas.
		try (var files = Files.walk(data)) {
			return files.filter(p -> names.contains(p.getFileName().toString()) && p.toFile().lastModified() >= since)
					.map(p -> data.relativize(p).toString()).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Stream<History> history() {
		List<History> all = UploadTest.history();
		// The same since cutoff as received, so only entries from this run count.
		return all.stream().filter(h -> h.getDateTime().getTime() >= since);
	}

	@Test
	@Order(2)
	void backShowsTheListenerCardViewStatusTheListAndClearListEmptiesIt() throws Exception {
		waitFor(() -> panel.statusButton.getText().contains("View Status"));
		// The order is needed: the queue tab, then Back, lead to the card with the status button,
		// whose View Status opens the list again.
		release(ImageUploaderPanel.getInstance().listenerQueueTab);
		release(find(panel.uploadPanel, c -> c instanceof ImageButton && StartupTest.hasLabel((ImageButton) c, "Back")));
		waitFor(panel.statusButton::isShowing);
		release(panel.statusButton);
		waitFor(panel.uploadPanel::isShowing);
		release(find(panel.uploadPanel, c -> c instanceof ImageButton && StartupTest.hasLabel((ImageButton) c, "clear list")));
		// clear list empties studyPanels; polled because the list may not be empty right after the
		// click.
		waitFor(() -> panel.uploadPanel.studyPanels.isEmpty());
	}

	@Test
	@Order(3)
	void echoscuIsAnswered() throws Exception {
		// Relies on the listener started at sign-in still running on port.
		assertEquals(0, dcmtk("echoscu", "localhost", String.valueOf(port)));
	}

	@Test
	@Order(4)
	void aPortInUseIsRefusedAndAFreeOneIsListenedOnFromTheNextSignIn() throws Exception {
		// change shows the port field and the save link used below.
		release(find(panel, c -> c instanceof LinkLabel && ((LinkLabel) c).getText().contains("change")));
		JTextField field = (JTextField) find(panel, c -> c instanceof JTextField);
		Component save = find(panel, c -> c instanceof LinkLabel && ((LinkLabel) c).getText().contains("save"));
		// ServerSocket(0) holds a system-chosen port open for the block, so saving it must be
		// refused and the saved port left as it was.
		try (ServerSocket busy = new ServerSocket(0)) {
			// The Swing field is changed on the event thread.
			SwingUtilities.invokeAndWait(() -> field.setText(String.valueOf(busy.getLocalPort())));
			release(save);
			waitFor(() -> find(panel, text("port is not available, please try again.")) != null);
		}
		assertEquals(String.valueOf(port), LoginPanel.prefs.get("port", null));

		int newPort = TestWebService.freePort();
		SwingUtilities.invokeAndWait(() -> field.setText(String.valueOf(newPort)));
		release(save);
		waitFor(() -> find(panel, text("Listener port has been changed to " + newPort + ". Please restart to activate!")) != null);
		assertEquals(String.valueOf(newPort), LoginPanel.prefs.get("port", null));
		// The new port is saved at once but not used yet: the old port still answers until the
		// next sign-in.
		assertEquals(0, dcmtk("echoscu", "localhost", String.valueOf(port)));
		TestWebService.signedOut();
		waitFor(() -> !LoginPanel.listenerRunning.get());
		// Once the listener has stopped the old port refuses, so echoscu exits non-zero.
		assertNotEquals(0, dcmtk("echoscu", "localhost", String.valueOf(port)));
		TestWebService.signIn("push@test.example", "push-pw");
		waitFor(LoginPanel.listenerRunning::get);
		// The new sign-in starts the listener on the newly saved port.
		assertEquals(0, dcmtk("echoscu", "localhost", String.valueOf(newPort)));
	}
}
