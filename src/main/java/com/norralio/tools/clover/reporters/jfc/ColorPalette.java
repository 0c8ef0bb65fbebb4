/*
 * Fixed RGB colours shared by the Swing report components, declared as constants so every panel
 * paints with the same values.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;

/**
 * A defined set of colours to use in the Clover Swing reports.
 *
 */
public class ColorPalette {

    public final static Color BLACK = new Color(0,0,0);

    public final static Color DARK_BLUE = new Color(40, 40, 170);

    public final static Color LIGHT_GRAY = new Color(240, 240, 240);
    public final static Color LAVENDER = new Color(200, 200, 240);


    /**
     * Light red that SourceViewPanel paints behind each source line that its coverage data marks
     * for highlighting.
     */
    public final static Color PINK = new Color(255,150,150);


    public final static Color DARK_GRAY = new Color(100,100,100);
    /**
     * GREEN and RED carry the same RGB values as the covered and uncovered colours in CoverageBar.
     */
    public final static Color GREEN = new Color(0,220,0);
    public final static Color RED = new Color(220,0,0);


    public final static Color YELLOW = new Color(255,255,160);

    public final static Color PALE_BLUE = new Color(190, 190, 255);
}
