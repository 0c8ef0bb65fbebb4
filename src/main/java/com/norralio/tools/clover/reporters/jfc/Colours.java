/*
 * Holds the fixed RGB colours shared by the Swing coverage views: line-number and pointer
 * foregrounds, grey and highlight backgrounds, the border grey, and the green and red coverage-bar
 * fills.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;

public class Colours
{
    public static final Color LINENUM_FG = new Color(0, 0, 100);
    public static final Color POINTER_FG = new Color(40, 40, 170);
    public static final Color GREY_BG = new Color(240, 240, 240);
    public static final Color BLUE_HILIGHT = new Color(200, 200, 240);
    public static final Color RED_HILIGHT = new Color(255, 150, 150);
    public static final Color BORDER = new Color(100, 100, 100);
    public static final Color BAR_GREEN = new Color(0, 220, 0);
    public static final Color BAR_RED = new Color(220, 0, 0);

}
