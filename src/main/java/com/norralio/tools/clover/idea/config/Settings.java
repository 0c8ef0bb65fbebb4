package com.norralio.tools.clover.idea.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * This class represents a generic collection of settings. There are defined static constants for
 * the keys which are the label strings for get/setting values in the settings collection. The plain
 * get method returns null if a value is queried for that is not there, so callers must be careful
 * about NullPointerExceptions.
 * 
 */
public class Settings {
    // general settings
    public final static String PLUGIN_ENABLED = "PLUGIN_ENABLED";
    public final static String MANAGES_DBLOC = "MANAGES_DBLOC";

    // instrumentation related settings.
    public final static String INITSTRING = "INITSTRING";
    public final static String INCLUDES_PATTERN = "INCLUDES_PATTERN";
    public final static String EXCLUDES_PATTERN = "EXCLUDES_PATTERN";
    public final static String USECLASS_INCLUDES_PATTERN = "USECLASS_INCLUDES_PATTERN";
    public final static String USECLASS_EXCLUDES_PATTERN = "USECLASS_EXCLUDES_PATTERN";
    public final static String INTERVAL_FLUSHPOLICY = "INTERVAL_FLUSHPOLICY";
    public final static String FLUSHPOLICY_INTERVAL = "FLUSHPOLICY_INTERVAL";
    public final static String INITSTRING_REL_PROJECT = "INITSTRING_REL_PROJECT";

    // build related settings
    public final static String HEAPSIZE = "HEAPSIZE";
    public final static String FORK_COMPILER = "FORK_COMPILER";

    public final static String PRESERVE_INSTR_SRC = "PRESERVE_INSTR_SRC";
    public final static String SHOW_CONSOLE = "SHOW_CONSOLE";
    public final static String SUPPORT_ASSERT = "SUPPORT_ASSERT";
    public final static String VERBOSE_COMPILE = "VERBOSE_COMPILE";
    public final static String COMPILE_BG = "COMPILE_BG";
    public final static String DEBUG_COMPILE = "DEBUG_COMPILE";

    // coverage viewer related settings
    public final static String CONTEXT_FILTER = "CONTEXT_FILTER";
    public final static String AUTOSCROLL = "AUTOSCROLL";
    public final static String FLATTEN_PKGS = "FLATTEN_PKGS";
    public final static String LOAD_COVERAGE_AT_STARTUP = "LOAD_COVERAGE_AT_STARTUP";
    public final static String SHOW_COVERAGE_IN_GUTTER = "SHOW_COVERAGE_IN_GUTTER";
    public final static String ERROR_STRIPE_RGB = "ERROR_STRIPE_RGB";
    public final static String SRC_HILIGHT_RGB = "SRC_HILIGHT_RGB";
    public final static String SHOW_SUMMARY_IN_TOOLBAR = "SHOW_SUMMARY_IN_TOOLBAR";

    // temporary directory settings
    public final static String USER_TMP_DIR = "USER_TMP_DIR";
    public final static String TMP_DIR = "TMP_DIR";

    private final static String BOOLEAN_TYPE = "boolean";
    private final static String INTEGER_TYPE = "integer";
    private final static String STRING_TYPE = "string";
    private final static String LONG_TYPE = "long";

    private final static String KEY_ATTR = "key";
    private final static String VALUE_ATTR = "value";

    private Map settings;

    /**
     * Defaults are filled first, so every listed key has a value before any stored entries are
     * applied.
     */
    public Settings() {
        settings = new HashMap();
        setDefaults();
    }

    // set up the defaults for all Clover settings here.
    private void setDefaults() {
        // instrumentation/plugin related settings.
        putBoolean(PLUGIN_ENABLED, true);
        putBoolean(MANAGES_DBLOC, true);
        putBoolean(INITSTRING_REL_PROJECT, true);
        putBoolean(INTERVAL_FLUSHPOLICY, false);
        putInt(FLUSHPOLICY_INTERVAL, 5000);
        put(INITSTRING, "");
        put(INCLUDES_PATTERN, "");
        put(EXCLUDES_PATTERN, "");
        put(USECLASS_INCLUDES_PATTERN, "");
        put(USECLASS_EXCLUDES_PATTERN, "");

        // build related settings
        putBoolean(FORK_COMPILER, true);
        putInt(HEAPSIZE, 128);
        putBoolean(PRESERVE_INSTR_SRC, true);
        putBoolean(SHOW_CONSOLE, true);
        putBoolean(SUPPORT_ASSERT, true);
        putBoolean(VERBOSE_COMPILE, false);
        putBoolean(COMPILE_BG, false);
        putBoolean(DEBUG_COMPILE, true);

        // coverage viewer related settings
        putInt(CONTEXT_FILTER, 0x7FFF);
        putBoolean(AUTOSCROLL, true);
        putBoolean(FLATTEN_PKGS, true);
        putBoolean(LOAD_COVERAGE_AT_STARTUP, false);
        putBoolean(SHOW_COVERAGE_IN_GUTTER, true);
        putBoolean(SHOW_SUMMARY_IN_TOOLBAR, true);
        putInt(ERROR_STRIPE_RGB, 0xFF0000);
        putInt(SRC_HILIGHT_RGB, 0xFAC8C8);
    }

    /**
     * Create a settings instance from data in an XML element.
     */
    public static Settings fromElement(Element element) {
        // Stored entries overwrite defaults, keys missing from the element keep their defaults,
        // and keys not listed here are kept as well.
        Settings ret = new Settings();

        // A null element yields a pure-defaults instance.
        if (element != null) {
            List children = element.getChildren();
            for (int x = 0; x < children.size(); x++) {
                // A malformed integer or long value throws NumberFormatException from here and
                // aborts the whole load.
                ret.readEntry((Element) children.get(x));
            }
        }
        return ret;
    }

    /**
     * Write all entries of a settings instance as child elements of an XML element.
     */
    public static void writeToElement(Element contentRoot, Settings settings) {

        // This is the live map in HashMap order, so child element order is unspecified between
        // runs.
        Map entryMap = settings.getSettingsMap();
        for (Iterator it = entryMap.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            Object value = entryMap.get(key);

            // The element name records the value's type; anything other than Boolean, Integer or
            // Long is written as a string using toString.
            String type = STRING_TYPE;
            if (value instanceof Boolean) {
                type = BOOLEAN_TYPE;
            } else if (value instanceof Integer) {
                type = INTEGER_TYPE;
            } else if (value instanceof Long) {
                type = LONG_TYPE;
            }
            Element entry = new Element(type);
            // Keys are written with toString and always read back as Strings.
            entry.setAttribute(KEY_ATTR, key.toString());
            // Integers are written in decimal, e.g. 0xFF0000 becomes "16711680", which parseInt
            // reads back.
            entry.setAttribute(VALUE_ATTR, value.toString());
            contentRoot.addContent(entry);
        }
    }

    /**
     * Get the value associated with key. Return null if not present.
     */
    public Object get(Object key) {
        // Returns null both when the key is absent and when null was stored under it.
        return settings.get(key);
    }

    /**
     * Get the value associated with key. Return defValue if not present.
     */
    public Object getOrDefault(Object key, Object defValue) {
        Object ret = settings.get(key);
        // A stored null also yields defValue.
        if (ret == null) {
            ret = defValue;
        }
        return ret;
    }

    /**
     * Store the value associated with a key.
     */
    public void put(Object key, Object value) {
        settings.put(key, value);
    }

    /**
     * Convenience function that writes an instance of Boolean into the map instead of a primitive
     * type.
     */
    public void putBoolean(Object key, boolean value) {
        put(key, Boolean.valueOf(value));
    }

    /**
     * Convenience function that writes an instance of Integer into the map instead of a primitive
     * type.
     */
    public void putInt(Object key, int value) {
        put(key, new Integer(value));
    }

    /**
     * Convenience function that writes an instance of Long into the map instead of a primitive
     * type.
     */
    public void putLong(Object key, long value) {
        put(key, new Long(value));
    }

    /**
     * Get a boolean or return defValue if not present or wrong type.
     */
    public boolean getBoolean(Object key, boolean defValue) {
        // Never throws; a missing key and a wrong type both give defValue.
        try {
            return requireBoolean(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Get a boolean or throw if not present or wrong type.
     */
    public boolean requireBoolean(Object key) {
        try {
            // A value of the wrong type raises ClassCastException, which is swallowed so it ends
            // in the same exception as a missing key.
            Boolean tmp = (Boolean) get(key);
            if (tmp != null) {
                return tmp.booleanValue();
            }
        } catch (ClassCastException e) {
            /* ignore */}
        throw new IllegalArgumentException("key not found or wrong type");
    }

    /**
     * Get a string or return defValue if not present or wrong type.
     */
    public String getString(Object key, String defValue) {
        try {
            return requireString(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Get a string or throw if not present or wrong type.
     */
    public String requireString(Object key) {
        try {
            String tmp = (String) get(key);
            if (tmp != null) {
                return tmp;
            }
        } catch (ClassCastException e) {
            /* ignore */}
        throw new IllegalArgumentException("key not found or wrong type");
    }

    /**
     * Get an int or return defValue if not present or wrong type.
     */
    public int getInt(Object key, int defValue) {
        try {
            return requireInt(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Get an int or throw if not present or wrong type.
     */
    public int requireInt(Object key) {
        try {
            // Only an Integer qualifies; a Long under this key counts as the wrong type even if it
            // would fit.
            Integer tmp = (Integer) get(key);
            if (tmp != null) {
                return tmp.intValue();
            }
        } catch (ClassCastException e) {
            /* ignore */}
        throw new IllegalArgumentException("key not found or wrong type");
    }

    /**
     * Get a long or return defValue if not present or wrong type.
     */
    public long getLong(Object key, long defValue) {
        try {
            return requireLong(key);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Get a long or throw if not present or wrong type.
     */
    public long requireLong(Object key) {
        try {
            // Reads the map directly; behaves the same as get().
            Long tmp = (Long) settings.get(key);
            if (tmp != null) {
                return tmp.longValue();
            }
        } catch (ClassCastException e) {
            /* ignore */}

        throw new IllegalArgumentException("key not found or wrong type");
    }

    // ===================== PRIVATE BUSINESS (reading/writing)

    /**
     * Decode an element into a settings collection entry. Called from fromElement.
     */
    private void readEntry(Element element) {
        String etype = element.getName();
        String keyStr = element.getAttributeValue(KEY_ATTR);
        String valueStr = element.getAttributeValue(VALUE_ATTR);

        // Entries without both a key and a value attribute are skipped silently.
        if (keyStr == null || valueStr == null) {
            return;
        }

        if (etype.equals(BOOLEAN_TYPE)) {
            // new Boolean(String) is true only for "true" in any case; any other text gives false.
            putBoolean(keyStr, (new Boolean(valueStr)).booleanValue());
        } else if (etype.equals(INTEGER_TYPE)) {
            putInt(keyStr, Integer.parseInt(valueStr));
        } else if (etype.equals(LONG_TYPE)) {
            putLong(keyStr, Long.parseLong(valueStr));
        } else {
            // Unknown element names are stored as plain String values.
            put(keyStr, valueStr);
        }
    }

    // ===================== UTILITY METHODS

    /**
     * Return the live map that contains all the settings as the key-object mapping.
     */
    private Map getSettingsMap() {
        // Returns the live map, not a copy, so changes through it change this instance.
        return settings;
    }

}
