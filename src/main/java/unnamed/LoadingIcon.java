/*
 * Draws a turning three-quarter arc. A Swing timer moves the angle 30 degrees every 80 ms and
 * repaints. The timer runs only while the label is in a displayed hierarchy: it starts in
 * addNotify and stops in removeNotify.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Spinner shown while something loads: an arc that turns while the label is showing.
 */
public class LoadingIcon extends JLabel {
	private static final long serialVersionUID = -2181465214526353216L;
	int angle = 0;
	final Timer timer;

	public LoadingIcon() {
		setPreferredSize(new Dimension(24, 24));
		timer = new Timer(80, e -> {
			// Wraps at 360, so twelve ticks, about 0.96 s, make one full turn.
			angle = (angle + 30) % 360;
			repaint();
		});
	}

	@Override
	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(3));
		g2.setColor(new Color(0, 100, 205));
		int size = Math.min(getWidth(), getHeight()) - 4;
		// The 2-pixel offset and the 4 taken from the size keep the 3-pixel stroke inside the
		// label; at 24x24 the arc's box is 20x20.
		g2.drawArc(2, 2, size, size, -angle, 270);
		g2.dispose();
	}
}
