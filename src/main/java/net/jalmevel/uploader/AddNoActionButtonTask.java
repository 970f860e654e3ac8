/*
 * Runnable that appends a small, bold, grey "No Action" image button to the given panel,
 * right-aligned, and ends that MigLayout row through the "wrap" constraint.
 */
package net.jalmevel.uploader;

import javax.swing.JPanel;

import unnamed.ImageButton;

class AddNoActionButtonTask implements Runnable {
	final StudyListPanel owner;
	final JPanel panel;

	AddNoActionButtonTask(StudyListPanel owner, JPanel panel) {
		this.owner = owner;
		this.panel = panel;
	}

	@Override
	public void run() {
		final ImageButton button = new ImageButton("No Action",
				UploaderUtils.boldSmallFont, "grey", "small", 100);
		panel.add(button, "alignx right,wrap");
	}

}
