/*
 * Paints a rounded button in shades computed from one base color, with brighter and darker sharing
 * a single formula. paintComponent picks shades from the model's pressed and rollover state and
 * darkens them when the button lacks focus. It then fills a vertical gradient, scatters a dotted
 * ornament near the bottom edge and paints the text through a hidden JLabel. paintBorder draws a
 * matching outline, and darkMean decides whether text and border go lighter or darker than the
 * base.
 */
package ss.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * A rounded gradient button whose shades are derived from a single color.
 */
public class PrettyButton extends JButton {

	private static final long serialVersionUID = 1L;
	/**
	 * Corner arc size as a fraction of height; a button 30 pixels high gets (int)(30*0.6)=18.
	 */
	private static final double RADIUS_MLT = 0.6;
	private static final float DARK_BRIGHT_DEFAULT_RATIO = 0.15f;
	private Color color;
	// Reused label used to paint the button text
	private JLabel label;

	/**
	 * A positive ratio moves each channel that fraction of the way toward 255, and zero or a
	 * negative ratio scales it toward 0. For red 100: ratio 0.15 gives
	 * 255-(int)(155*0.85)=255-131=124, and ratio -0.15 gives (int)(100*0.85)=85.
	 */
	public static Color brighter(Color c, float ratio) {
		int r, g, b;
		if (ratio > 0) {
			r = 255 - (int) ((255 - c.getRed()) * (1.0f - ratio));
			g = 255 - (int) ((255 - c.getGreen()) * (1.0f - ratio));
			b = 255 - (int) ((255 - c.getBlue()) * (1.0f - ratio));
		} else {
			r = (int) (c.getRed() * (1.0f + ratio));
			g = (int) (c.getGreen() * (1.0f + ratio));
			b = (int) (c.getBlue() * (1.0f + ratio));
		}
		return new Color(r, g, b);
	}

	public static Color brighter(Color c) {
		return brighter(c, DARK_BRIGHT_DEFAULT_RATIO);
	}

	public static Color darker(Color c, float ratio) {
		return brighter(c, -ratio);
	}

	public static Color darker(Color c) {
		return brighter(c, -DARK_BRIGHT_DEFAULT_RATIO);
	}

	public PrettyButton(String text, Color color) {
		super(text);
		setColor(color);
		label = new JLabel();
		label.setVisible(false);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);


		Color cUp, cLow, cDown;
		if (getModel().isPressed()) {
			cUp = darker(color);
			cLow = brighter(color, 0.08f);
			cDown = brighter(color);
		} else if (getModel().isRollover()) {
			cUp = brighter(color, 0.25f);
			cLow = brighter(color, 0.02f);
			cDown = darker(color, 0.05f);
		} else {
			cUp = brighter(color, 0.2f);
			cLow = darker(color, 0.08f);
			cDown = darker(color);
		}
		// Whichever state was chosen, an unfocused button is drawn darker still.
		if(!hasFocus()) {
			cUp = darker(cUp, .2f);
			cLow = darker(cLow);
			cDown = darker(cDown);
		}

		g.setPaint(new GradientPaint(10, 0, cUp,
				10, getHeight(), cDown));

		int radius = (int) (getHeight() * RADIUS_MLT);
		g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1,
				radius, radius);

		// Shiny ornament
		g.setPaint(cLow);
		// Each column from 4 to width-5 gets one dot at height-2 minus a value from 0 to 8; every
		// term is nonnegative there, so the remainder stays in that range.
		for (int x=4 ; x < getWidth()-4 ; x++) {
			// Pseudo-random offsets built from prime multipliers
			g.fillRect(x, getHeight() - 2 - ((x ^ 5) * 17
					+ (x ^ 21) * 11
					+ (x ^ 10) * 7
					+ (x ^ 3) * 5
					+ x * x) % 9, 1, 1);
		}

		label.setFont(getFont());
		label.setText(getText());
		Dimension d = label.getPreferredSize();
		// The label is never added to a container, so it is sized by hand and painted at a
		// translation that centers it horizontally. Undoing the translation afterwards lets later
		// painting on the same Graphics start from the original origin.
		g.translate(getWidth()/2 - d.width/2, 0);
		label.setSize(d.width, getHeight());
		if (darkMean()) {
			label.setForeground(brighter(cUp, 0.7f));
		} else {
			label.setForeground(darker(cUp, 0.7f));
		}
		label.paint(g);
		g.translate(-getWidth()/2 + d.width/2, 0);
	}

	@Override
	protected void paintBorder(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (darkMean()) {
			g.setColor(brighter(color, 0.3f));
		} else {
			g.setColor(darker(color, 0.3f));
		}
		g.setStroke(new BasicStroke(1f));
		int radius = (int) (getHeight() * RADIUS_MLT);
		g.drawRoundRect(0, 0, getWidth()-1, getHeight()-1,
				radius, radius);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	private boolean darkMean() {
		// The channel sum is compared with 381; a color of (100,100,100) sums to 300 and counts as
		// dark, so its text and border are brightened.
		if (color.getRed() + color.getGreen() + color.getBlue() < 3*127) {
			return true;
		}
		return false;
	}
}
