/*
 * Paints its whole area in one fixed colour and then lets the superclass paint on top; because the
 * panel is non-opaque, the superclass does not clear that fill.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class ColorPanel extends JPanel {
	private static final long serialVersionUID = -3430274713769513424L;
	Color color;
	ColorPanel self;
	
	public ColorPanel(Color color){
		this.color = color;
		setOpaque(false);
		self = this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		int x = 0, y = 0;
		int width = self.getWidth(), height = self.getHeight();
		g.setColor(color);
		g.fillRect(x, y, width, height);
		
		super.paintComponent(g);
	}

}
