/*
 * Mouse listener for the tab-bar logo. Hovering switches the ImageUploaderPanel singleton's cursor
 * to a hand and back. Releasing a button returns to the home card, clears the fileExplorer tab
 * group and queues a resize, and each handler consumes its event.
 */
package net.jalmevel.uploader;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import unnamed.GroupedToggleLabel;

class LogoMouseListener extends MouseAdapter {

    private final ImageUploaderPanel owner;

    LogoMouseListener(ImageUploaderPanel imageUploaderPanel) {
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
		GroupedToggleLabel.deselectGroup("fileExplorer");
		mouseEvent.consume();
		owner.scheduleResize();
	}
	
}
