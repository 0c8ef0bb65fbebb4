/*
 * Holds fixed RGB colours as public static constants so that viewer components share one set of
 * values for text, highlights and backgrounds. The class has no state or behaviour, and every
 * entry is an immutable Color built from 0–255 components.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;

public class ColorPalette {
    
    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color DARK_BLUE = new Color(40, 40, 170);
    public static final Color LIGHT_GRAY = new Color( 240, 240, 240);
    public static final Color PALE_BLUE = new Color(200, 200, 240);
    public static final Color PALE_RED = new Color(240, 200, 200);
    public static final Color GRAY = new Color(100, 100, 100);
    public static final Color GREEN = new Color(0, 220, 0);
    public static final Color RED = new Color(220,0,0);
    public static final Color PALE_YELLOW = new Color(255,255,160);
    public static final Color YELLOW = new Color(255,255,0);
    public static final Color LIGHT_BLUE = new Color(190,190,255);
}
