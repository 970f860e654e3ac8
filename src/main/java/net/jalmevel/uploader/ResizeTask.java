/*
 * Runnable queued by ImageUploaderPanel.scheduleResize that fits parts of the panel to the current
 * width and height of Image32Uploader.instance. The layered pane takes the full width and height.
 * The tab background label and the tab panel take the full width but keep their current height.
 */
package net.jalmevel.uploader;

import java.awt.Dimension;

class ResizeTask implements Runnable {

    private final ImageUploaderPanel owner;

    ResizeTask(ImageUploaderPanel imageUploaderPanel) {
		owner = imageUploaderPanel;
	}

	public void run() {

		// Both singletons must exist; a task that runs before either is created does nothing.
		if (Image32Uploader.instance != null
				&& ImageUploaderPanel.instance != null) {

			// Size, preferred size and bounds are all set to the same value, so the width and
			// height hold whether a layout reads the current or the preferred size; validate then
			// lays out the children at that size.
			owner.layeredPane.setSize(
					Image32Uploader.instance.getWidth(),
					Image32Uploader.instance.getHeight());
			owner.layeredPane.setPreferredSize(new Dimension(
					Image32Uploader.instance.getWidth(),
					Image32Uploader.instance.getHeight()));
			owner.layeredPane.setBounds(0, 0,
					Image32Uploader.instance.getWidth(),
					Image32Uploader.instance.getHeight());
			// The same three setters follow for the tab background and tab panel, passing each
			// one's own getHeight so that only the width changes.
			owner.layeredPane.validate();
			// changes the tab background image label
			ImageUploaderPanel.instance.tabBackgroundLabel
					.setSize(Image32Uploader.instance.getWidth(),
							ImageUploaderPanel.instance.tabBackgroundLabel
									.getHeight());
			ImageUploaderPanel.instance.tabBackgroundLabel
					.setPreferredSize(new Dimension(
							Image32Uploader.instance.getWidth(),
							ImageUploaderPanel.instance.tabBackgroundLabel
									.getHeight()));
			ImageUploaderPanel.instance.tabBackgroundLabel
					.setBounds(
							0,
							0,
							Image32Uploader.instance.getWidth(),
							ImageUploaderPanel.instance.tabBackgroundLabel
									.getHeight());
			ImageUploaderPanel.instance.tabBackgroundLabel.validate();

			ImageUploaderPanel.instance.tabPanel.setSize(
					Image32Uploader.instance.getWidth(),
					ImageUploaderPanel.instance.tabPanel.getHeight());
			ImageUploaderPanel.instance.tabPanel
					.setPreferredSize(new Dimension(
							Image32Uploader.instance.getWidth(),
							ImageUploaderPanel.instance.tabPanel.getHeight()));
			ImageUploaderPanel.instance.tabPanel.setBounds(0, 0,
					Image32Uploader.instance.getWidth(),
					ImageUploaderPanel.instance.tabPanel.getHeight());
			ImageUploaderPanel.instance.tabPanel.validate();

		}

	}

}
