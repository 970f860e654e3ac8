/*
 * Shows an image read from a file, cropped to a width and height taken from two containers or from
 * fixed sizes. ResizeListener repeats the crop each time the label is resized, using the fields
 * kept here. The crop is centred horizontally and starts at the top.
 */
package unnamed;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ScaledImageLabel extends JLabel {
	private static final long serialVersionUID = -2478922990038583960L;
	ScaledImageLabel self;
	BufferedImage source;
	BufferedImage cropped;
	ImageIcon icon;
	Container widthContainer = null;
	Container heightContainer = null;
	/**
	 * Used only when positive; in the constructor, each applies only when its container gave no
	 * size.
	 */
	int fixedWidth, fixedHeight;
	/**
	 * The layer that ResizeListener assigns in a layered parent; -1 skips that step.
	 */
	int layer = 0;
	
	public ScaledImageLabel(String path, Container widthContainer, Container heightContainer, int layer, int fixedWidth, int fixedHeight){
		this.widthContainer = widthContainer;
		this.heightContainer = heightContainer;
		this.fixedWidth = fixedWidth;
		this.fixedHeight = fixedHeight;
		this.layer = layer;
		self = this;
		this.setOpaque(false);
		
		try {
			//load the image and crop it to the container size
			source = ImageIO.read(new File(path));
			
			int width = 1;
			if(this.widthContainer != null && this.widthContainer.getWidth() > 0){
				width = this.widthContainer.getWidth();
			}
			int height = 1;
			if(this.heightContainer != null && this.heightContainer.getHeight() > 0) {
				height = this.heightContainer.getHeight();
			}
			
			if(width == 1 && this.fixedWidth > 0){
				width = this.fixedWidth;
			}
			
			if(height == 1 && this.fixedHeight > 0){
				height = this.fixedHeight;
			}
			
			// Crops from the top, centred: a 1000 wide image cut to 600 starts at x 200. The crop is
			// no larger than the image.
			width = Math.min(width, source.getWidth());
			height = Math.min(height, source.getHeight());
			cropped = source.getSubimage((source.getWidth()-width) /2, 0, width, height);
			icon = new ImageIcon(cropped);
			setIcon(icon);
			icon.setImageObserver(this);
			
			this.setSize(width, height);
			this.setBounds(0, 0, width, height);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Added even when loading failed; the listener then returns early because source is null.
		addComponentListener(new ResizeListener(this));
		
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
	}
}
