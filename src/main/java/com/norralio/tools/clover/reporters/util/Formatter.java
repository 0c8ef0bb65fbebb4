package com.norralio.tools.clover.reporters.util;

import java.text.DecimalFormat;

/**
 * Formats the figures that reports and the viewer show.
 */
public class Formatter {
    private static final DecimalFormat DECIMAL = new DecimalFormat("0.0");
    private static final DecimalFormat INTEGER = new DecimalFormat("#,##0");

    /**
     * A coverage fraction as a percentage with one decimal: 0.456 gives "45.6%". A negative
     * fraction means nothing to cover and gives "-".
     */
    public static String formatPercent(float fraction) {
        return fraction < 0 ? "-" : formatDecimal(fraction * 100) + "%";
    }

    public static synchronized String formatDecimal(float value) {
        return DECIMAL.format(value);
    }

    public static synchronized String formatInteger(int value) {
        return INTEGER.format(value);
    }
}
