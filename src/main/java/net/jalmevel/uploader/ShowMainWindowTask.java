package net.jalmevel.uploader;

import javax.swing.JFrame;

class ShowMainWindowTask implements Runnable {
	final StudyListPanel owner;
	ShowMainWindowTask(StudyListPanel tmp){
		this.owner = tmp;
	}
	@Override
	public void run() {

		// Restores the frame from minimized before showing and raising it.
		Image32Uploader.getInstance().setState(JFrame.NORMAL);
		Image32Uploader.getInstance().setVisible(true);
		Image32Uploader.getInstance().toFront();
		Image32Uploader.getInstance().repaint();

	}

}
