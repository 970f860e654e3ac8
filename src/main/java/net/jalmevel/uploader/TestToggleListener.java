/*
 * Bound to one test id; a press flips that test's flag and rebuilds the panel so the row's color
 * and button text match the new state.
 */
package net.jalmevel.uploader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TestToggleListener implements ActionListener {
	final TestPanel panel;
	final Integer testId;

	TestToggleListener(TestPanel panel, Integer testId) {
		this.panel = panel;
		this.testId = testId;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		panel.toggleTest(testId);
		panel.rebuild();
	}
}
