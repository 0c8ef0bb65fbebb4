package com.norralio.tools.clover.util.format;

/**
 * Prepares a message text for display, such as the licence lines and the report header and
 * footer messages.
 */
public class TextFormatter {

    /**
     * Returns the message with surrounding whitespace removed; a missing message gives the
     * empty string.
     */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        return text.trim();
    }
}
