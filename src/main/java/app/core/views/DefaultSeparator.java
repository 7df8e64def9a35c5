/*
 * JSeparator whose paint override sets gray on the graphics without drawing anything.
 */
package app.core.views;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JSeparator;

public class DefaultSeparator extends JSeparator {

	@Override
	public void paintComponent(Graphics g) {
		g.setColor(Color.GRAY);
	}

}
