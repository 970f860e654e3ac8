package net.jalmevel.uploader;

class RepaintAllTask implements Runnable {
	final UploadPanel2 owner;
	RepaintAllTask(final UploadPanel2 tmp){
		owner = tmp;
		}
	@Override
	public void run() {
		// Repaints the scroll pane, then the studies panel.
		owner.scrollPane.repaint();
		owner.studiesPanel.repaint();
		}

}
