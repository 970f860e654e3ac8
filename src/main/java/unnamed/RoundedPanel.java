package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel filled with one colour inside rounded corners. Like ColorPanel it is not opaque, so the
 * corners show what lies behind it.
 */
public class RoundedPanel extends JPanel {
	private static final long serialVersionUID = 2466405935311305431L;
	int arcWidth;
	int arcHeight;
	Color color;

	public RoundedPanel(int arcWidth, int arcHeight, Color color) {
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
		this.color = color;
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), arcWidth, arcHeight);
		g2.dispose();
		super.paintComponent(g);
	}
}
