/*
 * Paints the icon repeatedly from the top-left corner across the component's area. The preferred
 * size is one icon tall and 0 wide, so the width comes from the layout.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

public class TiledBackground extends JComponent {
    private final Icon icon;
	
	public TiledBackground(Icon icon) {
		this.icon = icon;
		setPreferredSize(new Dimension(0, this.icon.getIconHeight()));
	}
	
	public void paintComponent(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		for (int x=0; x<width; x+=icon.getIconWidth()) {
			for (int y=0; y<height; y+=icon.getIconHeight()) {
				icon.paintIcon(this, g, x, y);
			}
		}
	}
}
