/*
 * Saves the typed note and switches the row from editing back to display.
 */
package net.jalmevel.uploader;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import unnamed.Callback;
import unnamed.LinkLabel;

class NoteSaveAction implements Callback {
	final JPanel editPanel;
	final JLabel noteLabel;
	final JTextArea noteArea;
	final StudyListPanel owner;
	final String key;
	final LinkLabel editLink;

	NoteSaveAction(final StudyListPanel owner, final String key, final JTextArea noteArea, final JLabel noteLabel,
			final JPanel editPanel, final LinkLabel editLink) {
		this.owner = owner;
		this.key = key;
		this.noteArea = noteArea;
		this.noteLabel = noteLabel;
		this.editPanel = editPanel;
		this.editLink = editLink;
	}

	@Override
	public void execute() {
		// The note is stored in DicomUtil.noteStore under this action's key before the display
		// changes; the label then shows the same text after "Note:", and the link is relabeled
		// "edit".
		DicomUtil.noteStore.put(this.key, this.noteArea.getText());
		noteLabel.setVisible(true);
		editPanel.setVisible(false);
		editLink.setText("<html><u>edit</u></html>");
		editLink.setVisible(true);
		noteLabel.setText("<html>Note:" + this.noteArea.getText() + "</html>");
		noteLabel.setVisible(true);
	}
}
