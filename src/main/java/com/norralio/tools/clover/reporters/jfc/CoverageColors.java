/*
 * Holds the fixed RGB color palette that the gutter and minimap painters share; each component
 * runs from 0 to 255.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;

public class CoverageColors {
    public static final Color lineNumberColor = new Color(0, 0, 100);
    public static final Color markerColor = new Color(40, 40, 170);
    public static final Color backgroundColor = new Color(240, 240, 240);

    public static final Color neutralColor = new Color(200, 200, 240);
    public static final Color highlightColor = new Color(255, 150, 150);

    public static final Color borderColor = new Color(100, 100, 100);

    /**
     * MinimapPanel darkens coveredColor before drawing with it, while uncoveredColor is used as
     * is.
     */
    public static final Color coveredColor = new Color(0, 220, 0);
    public static final Color uncoveredColor = new Color(220, 0, 0);
}
