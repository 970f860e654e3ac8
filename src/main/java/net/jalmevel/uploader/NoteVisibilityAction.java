package net.jalmevel.uploader;

import javax.swing.JPanel;

import net.jalmevel.domain.ImageRecord;
import unnamed.Callback;
import unnamed.LinkLabel;

class NoteVisibilityAction implements Callback {
	final StudyListPanel owner;
	final String key;
	final JPanel panel;
	final LinkLabel link;

	NoteVisibilityAction(final StudyListPanel owner, final String key, final JPanel panel, final LinkLabel link) {
		this.owner = owner;
		this.key = key;
		this.panel = panel;
		this.link = link;
	}

	@Override
	public void execute() {
		ImageRecord record = (ImageRecord) owner.studiesById.get(this.key);
		// Opens the editor only for a known study whose getStage() is 3; anything else does
		// nothing.
		if (record != null && record.getStage() == 3) {
			panel.setVisible(true);
			link.setVisible(false);
		}
	}
}
