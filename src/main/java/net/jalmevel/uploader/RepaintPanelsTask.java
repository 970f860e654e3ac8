/*
 * Runnable that repaints the owner's studies panel and then its scroll pane.
 */
package net.jalmevel.uploader;

class RepaintPanelsTask implements Runnable {
	final StudyListPanel owner;
	RepaintPanelsTask(final StudyListPanel owner){
		this.owner = owner;
	}

	public void run() {
		owner.studiesPanel.repaint();
		owner.scrollPane.repaint();
	}
}
