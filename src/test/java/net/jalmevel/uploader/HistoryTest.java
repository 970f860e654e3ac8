/*
 * Checks that HistoryPanel saves its entries, that a panel built anew reads them back and lists
 * them, and that the Clear button empties the saved history.
 */
package net.jalmevel.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.jalmevel.domain.History;

class HistoryTest {

	@BeforeAll
	static void startProgram() throws Exception {
		StartupTest.startProgram();
	}

	static HistoryPanel newPanel() throws Exception {
		// Builds a panel apart from the singleton through its declared no-argument constructor, so
		// its content is only what was saved.
		Constructor<HistoryPanel> c = HistoryPanel.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	@Test
	void entriesAreSavedReadBackByANewPanelAndClearedForGood() throws Exception {
		HistoryPanel panel = HistoryPanel.getInstance();
		panel.clearHistory();
		History entry = new History();
		entry.setDateTime(new Date());
		entry.setStudyId("42");
		entry.setStudyIUID("1.2.3.4");
		entry.setDataSource(DicomUtil.SOURCE_HARD_DRIVE);
		entry.setSuccess(true);
		entry.setLog("upload completed.");
		// addEntry runs on the event thread, as Swing needs for the entries panel it changes.
		SwingUtilities.invokeAndWait(() -> panel.addEntry(entry));
		panel.save();

		HistoryPanel reread = newPanel();
		assertEquals(1, reread.history.getContent().size());
		assertEquals("1.2.3.4", ((History) reread.history.getContent().get(0)).getStudy_iuid());
		assertEquals(1, reread.entriesPanel.getComponentCount());

		StartupTest.release(panel.clearButton);
		// The clear is awaited by polling before save writes the empty list.
		StartupTest.waitFor(() -> panel.history.getContent().isEmpty());
		panel.save();
		assertEquals(0, newPanel().history.getContent().size());
	}

	@Test
	void anEntryWithoutASourceIsListedAndReadBack() throws Exception {
		HistoryPanel panel = HistoryPanel.getInstance();
		panel.clearHistory();
		// Drains any event-thread work left from clearHistory before the entry is added and
		// counted.
		SwingUtilities.invokeAndWait(() -> { });
		History entry = new History();
		entry.setDateTime(new Date());
		// No data source and no success flag are set; the entry must still be listed and survive
		// the save.
		entry.setStudyIUID("1.2.3.5");
		entry.setLog("upload cancelled by user");
		SwingUtilities.invokeAndWait(() -> panel.addEntry(entry));
		assertEquals(1, panel.entriesPanel.getComponentCount());
		panel.save();

		HistoryPanel reread = newPanel();
		assertEquals(1, reread.history.getContent().size());
		assertEquals(1, reread.entriesPanel.getComponentCount());
	}
}
