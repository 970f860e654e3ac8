/*
 * Closes a note editor without storing anything: hides the given edit panel and shows the link
 * again so editing can be reopened.
 */
package net.jalmevel.uploader;

import javax.swing.JPanel;

import unnamed.Callback;
import unnamed.LinkLabel;

class NoteCancelAction implements Callback {
	final StudyListPanel owner;
	final LinkLabel link;
	final JPanel panel;

	NoteCancelAction(final StudyListPanel owner, final JPanel panel, final LinkLabel link) {
		this.owner = owner;
		this.panel = panel;
		this.link = link;
	}

	@Override
	public void execute() {
		panel.setVisible(false);
		link.setVisible(true);
	}
}
