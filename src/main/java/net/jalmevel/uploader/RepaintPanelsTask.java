package net.jalmevel.uploader;

class RepaintPanelsTask implements Runnable {
	final UploadPanel2 owner;
	RepaintPanelsTask(final UploadPanel2 tmp){
		owner = tmp;
	}

	public void run() {
		// Repaints the studies panel, then the scroll pane.
		owner.studiesPanel.repaint();
		owner.scrollPane.repaint();
	}
}
