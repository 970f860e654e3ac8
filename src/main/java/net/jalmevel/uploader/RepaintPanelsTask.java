package net.jalmevel.uploader;

class RepaintPanelsTask implements Runnable {
	final StudyListPanel owner;
	RepaintPanelsTask(final StudyListPanel tmp){
		owner = tmp;
	}

	public void run() {
		// Repaints the studies panel, then the scroll pane.
		owner.studiesPanel.repaint();
		owner.scrollPane.repaint();
	}
}
