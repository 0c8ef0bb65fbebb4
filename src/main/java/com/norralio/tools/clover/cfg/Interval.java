package com.norralio.tools.clover.cfg;

/**
 * A span of time, given as a number with an optional unit: s (seconds, the default), m
 * (minutes), h (hours), d (days) or w (weeks), e.g. "90s", "30m", "2d".
 */
public class Interval {

    private static final String UNITS = "smhdw";
    private static final long[] UNIT_MILLIS = {
        1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, 7 * 24 * 60 * 60 * 1000L
    };

    /** No span: only the recordings of the database's own version are read. */
    public static final Interval DEFAULT_SPAN = new Interval(0);

    private final long millis;

    private Interval(long millis) {
        this.millis = millis;
    }

    /**
     * Parses a span such as "30m"; Ant calls this for span attributes.
     */
    public Interval(String text) {
        String s = text.trim().toLowerCase();
        int unit = s.length() > 0 ? UNITS.indexOf(s.charAt(s.length() - 1)) : -1;
        String number = unit >= 0 ? s.substring(0, s.length() - 1).trim() : s;
        try {
            millis = (long) (Double.parseDouble(number) * UNIT_MILLIS[Math.max(unit, 0)]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid interval: " + text);
        }
    }

    public long getValueInMillis() {
        return millis;
    }
}
