/*
 * Runnable that repaints the owner's scroll pane and then its studies panel.
 */
package net.jalmevel.uploader;

class RepaintAllTask implements Runnable {
	final StudyListPanel owner;
	RepaintAllTask(final StudyListPanel owner){
		this.owner = owner;
		}
	@Override
	public void run() {
		owner.scrollPane.repaint();
		owner.studiesPanel.repaint();
		}

}
