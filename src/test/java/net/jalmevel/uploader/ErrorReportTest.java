/*
 * Checks that ErrorReport.flush passes on only the reports recorded with a true last argument, by
 * reading what the test web service wrote to reports.txt.
 */
package net.jalmevel.uploader;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ErrorReportTest {

	static final File reports = new File("target/webservice-data", "reports.txt");

	/**
	 * Yields an empty string while the file is absent or unreadable, so waitFor keeps polling
	 * instead of failing.
	 */
	static String sent() {
		try {
			return reports.exists() ? Files.readString(reports.toPath()) : "";
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	void flushSendsTheReportsAskedForToTheService() throws Exception {
		TestWebService.start();
		reports.delete();
		ErrorReport.record(DicomUtil.SOURCE_HARD_DRIVE, "kept back", null, false);
		ErrorReport.record(DicomUtil.SOURCE_CD, "can not read the CD", null, true);
		ErrorReport.flush();
		StartupTest.waitFor(() -> sent().contains("can not read the CD"));
		assertFalse(sent().contains("kept back"));
	}
}
