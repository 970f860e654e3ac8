/*
 * Brings the main window back: restores it from minimized, makes it visible, raises it above other
 * windows and repaints it.
 */
package net.jalmevel.uploader;

import javax.swing.JFrame;

class ShowMainWindowTask implements Runnable {
	final StudyListPanel owner;
	ShowMainWindowTask(StudyListPanel owner){
		this.owner = owner;
	}
	@Override
	public void run() {

		Image32Uploader.getInstance().setState(JFrame.NORMAL);
		Image32Uploader.getInstance().setVisible(true);
		Image32Uploader.getInstance().toFront();
		Image32Uploader.getInstance().repaint();

	}

}
