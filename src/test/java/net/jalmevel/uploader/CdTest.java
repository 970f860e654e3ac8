package net.jalmevel.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.jalmevel.domain.ImageRecord;
import net.jalmevel.domain.PathMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CD job, run as here, through a DICOMDIR picked in the Hard Drive tab. src/test/resources/cd
 * was made with dcmtk: dcmodify on copies of the hd files, then dcmmkdir over IMAGES/IM1 IM2 IM3.
 * Patient PID-6: study ...6.1 of 2023-03-01 (series ...6.1.1, CT: IM2 and IM1 of instance numbers
 * 1 and 2), listed first, and study ...6.2 of 2024-01-15 (series ...6.2.1, MR: IM3, two frames).
 */
class CdTest {
	static final String OLDER = "1.2.826.0.1.3680043.9.7433.6.1";
	static final String NEWER = "1.2.826.0.1.3680043.9.7433.6.2";

	/** Images are converted, and only those that pass the codec check are offered. */
	@BeforeAll
	static void startProgram() throws Exception {
		StartupTest.startProgram();
		LoginPanel.sendOriginalEnabled = false;
		LoginPanel.sendPhiEnabled = false;
		LoginPanel.sendUnsupportedRaw = false;
	}

	@Test
	void aFolderHoldingADicomdirListsItsStudiesNewestFirstFromTheDicomdir() throws Exception {
		File folder = HardDriveTest.resource("/cd");
		// as the CD drive probe finds it
		PathMapper probe = DicomUtil.findDicomDir(folder, true, DicomUtil.dicomDirKey);
		assertEquals(new File(folder, "DICOMDIR").getAbsolutePath(), probe.getResolvedPath());
		StudyListPanel list = HardDriveTest.detect(new File(probe.getPrefix()));
		assertNotNull(BrowsePanel.getInstance().uploadTask.discInfo);

		assertEquals(2, list.studyPanels.size());
		// the newest study is listed first, and each study's row goes on top
		assertSame(list.studyPanels.get(OLDER), list.studiesPanel.getComponent(0));
		ImageRecord older = (ImageRecord) list.studiesById.get(OLDER);
		// the series' image of the lowest instance number stands for it; both images are counted
		assertEquals(OLDER + ".1.1", older.getSopInstanceUid());
		assertEquals(new File(folder, "IMAGES/IM2").getAbsolutePath(), older.getOriginalFilePath());
		assertEquals(2, older.getTotalImageCount());
		assertEquals(1, ((ImageRecord) list.studiesById.get(NEWER)).getTotalImageCount());
		List<String> series = HardDriveTest.labels((Container) list.seriesPanels.get(NEWER));
		assertTrue(series.stream().anyMatch(text -> text.contains("MR")), series.toString());
		List<String> header = HardDriveTest.labels(list.patientPanel);
		assertTrue(header.contains("<html>We found 2 studies for patient:</html>"), header.toString());
		assertTrue(header.contains("<html>Disc^Patient<html>"), header.toString());
	}

	@Test
	void aMissingImageFileLeavesItsStudyWithTheImagesThatAreThere(@TempDir File disc) throws Exception {
		// a copy without IMAGES/IM2, with lower-case names as a disc may be mounted
		File images = new File(disc, "images");
		images.mkdir();
		Files.copy(HardDriveTest.resource("/cd/DICOMDIR").toPath(), new File(disc, "dicomdir").toPath());
		for (String name : new String[] {"IM1", "IM3"}) {
			Files.copy(HardDriveTest.resource("/cd/IMAGES/" + name).toPath(), new File(images, name.toLowerCase()).toPath());
		}
		StudyListPanel list = HardDriveTest.detect(new File(disc, "dicomdir"));

		assertEquals(2, list.studyPanels.size());
		ImageRecord older = (ImageRecord) list.studiesById.get(OLDER);
		assertEquals(OLDER + ".1.2", older.getSopInstanceUid());
		assertEquals(new File(images, "im1").getAbsolutePath(), older.getOriginalFilePath());
		assertEquals(1, ((Map) list.imageViewsByStudy.get(OLDER)).size());
		assertTrue(HardDriveTest.labels((Container) list.actionPanels.get(OLDER)).contains("Upload"));
	}

	@Test
	void aStudyTimeOfHoursAndMinutesIsReadFromTheDicomdir(@TempDir File disc) throws Exception {
		// copies of the images, the newer study's time made 1030 with dcmodify, under dcmmkdir's DICOMDIR
		File images = new File(disc, "IMAGES");
		images.mkdir();
		for (String name : new String[] {"IM1", "IM2", "IM3"}) {
			Files.copy(HardDriveTest.resource("/cd/IMAGES/" + name).toPath(), new File(images, name).toPath());
		}
		assertEquals(0, new ProcessBuilder("dcmodify", "-nb", "-m", "StudyTime=1030", "IMAGES/IM3").directory(disc).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("dcmmkdir", "IMAGES/IM1", "IMAGES/IM2", "IMAGES/IM3").directory(disc).inheritIO().start().waitFor());
		StudyListPanel list = HardDriveTest.detect(new File(disc, "DICOMDIR"));

		assertEquals(2, list.studyPanels.size());
		assertEquals(OLDER + ".1.1", ((ImageRecord) list.studiesById.get(OLDER)).getSopInstanceUid());
		assertEquals(new GregorianCalendar(2024, 0, 15, 10, 30).getTime(), ((ImageRecord) list.studiesById.get(NEWER)).getStudyDateTime());
	}
}
