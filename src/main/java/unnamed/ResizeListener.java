/*
 * Recrops a ScaledImageLabel's source image each time the label is resized. It sizes the crop from
 * the linked containers or the fixed sizes and reapplies the label's layer in a layered parent.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.ImageIcon;
import javax.swing.JLayeredPane;

class ResizeListener extends ComponentAdapter{
	final ScaledImageLabel owner;

	ResizeListener(final ScaledImageLabel scaledimagelabel) {
		owner = scaledimagelabel;
	}

	@Override
	public void componentResized(ComponentEvent ev) {
		
		// Each size defaults to 1 when its container is absent or has no size yet. Unlike the
		// constructor, a positive fixed size here always wins over a container's size.
		int width = 1;
		if(owner.widthContainer != null && owner.widthContainer.getWidth() > 0){
				width = owner.widthContainer.getWidth();
		}
		int height = 1;
		if(owner.heightContainer != null && owner.heightContainer.getHeight() > 0) {
				height = owner.heightContainer.getHeight();
		}
		if(owner.fixedWidth > 0){
			width = owner.fixedWidth;
		}
		if(owner.fixedHeight > 0){
			height = owner.fixedHeight;
		}
		
		// Same top-aligned, centred crop, no larger than the image. A label whose image did not
		// load keeps no icon.
		if(owner.source == null)
			return;
		width = Math.min(width, owner.source.getWidth());
		height = Math.min(height, owner.source.getHeight());
		owner.cropped = owner.source.getSubimage((owner.source.getWidth()-width) / 2, 0, width, height);
		owner.icon = new ImageIcon(owner.cropped);
		owner.self.setIcon(owner.icon);
		owner.self.setSize(width, height);
		owner.self.setBounds(0, 0, width, height);
		// A layer of -1 leaves the label's current layer unchanged.
		if(owner.self.getParent() instanceof JLayeredPane && owner.layer != -1)
			((JLayeredPane)owner.self.getParent()).setLayer(owner.self, owner.layer);
	}
}
