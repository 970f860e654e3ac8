/*
 * Mouse listener for the organisation name label that behaves like the logo listener: a hand
 * cursor on the ImageUploaderPanel singleton while hovering, and the home card with a cleared tab
 * group on release.
 */
package net.jalmevel.uploader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import unnamed.GroupedToggleLabel;

class OrgNameMouseListener extends MouseAdapter {

    private final ImageUploaderPanel owner;

    OrgNameMouseListener(ImageUploaderPanel imageUploaderPanel) {
		owner = imageUploaderPanel;
	}

	@Override
    public void mouseEntered(MouseEvent e) {
		ImageUploaderPanel.instance.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		e.consume();

	}

	@Override
    public void mouseExited(MouseEvent e) {
		ImageUploaderPanel.instance.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		e.consume();
	}

	@Override
    public void mouseReleased(MouseEvent mouseEvent) {
		// navigate back to home
		owner.showCard("fileExplorerHome");
		// scheduleResize only queues the work, so the resize still runs after this handler,
		// including the group deselect, has finished.
		owner.scheduleResize();
		GroupedToggleLabel.deselectGroup("fileExplorer");
		mouseEvent.consume();
	}
}
