/*
 * Serializable record describing a named source entry by pattern, path, type, scope, owner and
 * file. It also holds non-final fields for a filter, hit values, flag bits and an enabled switch.
 * Flags combine bitwise and are tested with hasFlag, and time values are plain longs divided by
 * MILLIS_PER_DAY to get days.
 */
package com.norralio.tools.clover;

import java.io.Serializable;

public class SourceRecord implements Serializable {
    /**
     * All bits set, so hasFlag returns true for any non-zero flag when flags holds this value.
     */
    public static final long ALL_FLAGS = -1L;
    public static final long FLAG_32 = 0x20L;
    public static final long FLAG_16 = 0x10L;
    public static final long FLAG_8 = 0x8L;
    public static final long FLAG_4 = 0x4L;
    public static final long FLAG_2 = 0x2L;
    public static final long FLAG_1 = 0x1L;

    /**
     * Combined masks: hasFlag with one of these is true when any of its bits is set, not only when
     * all are.
     */
    public static final long FLAGS_16_AND_32 = FLAG_16 | FLAG_32;
    public static final long FLAGS_2_4_8 = FLAG_2 | FLAG_4 | FLAG_8;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long.
     */
    private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    private final String name;
    private final String pattern;
    private final String path;
    private final String type;
    private final String scope;
    private final String owner;
    private final String file;
    private String filter;
    private long hits;
    private long lastHit;
    private long flags;
    private boolean enabled;

    public SourceRecord(String name, String pattern, String path,
            String type, String scope, String file, String owner) {
        // Defaults: filter "*", zero hits, zero last hit, no flags, disabled.
        this(name, pattern, path, type, scope, file, owner, "*", 0L, 0L, 0L, false);
    }

    public SourceRecord(String name, String pattern, String path,
            String type, String scope, String file, String owner, String filter, long hits,
            long lastHit, long flags, boolean enabled) {
        this.name = name;
        this.pattern = pattern;
        this.path = path;
        this.type = type;
        this.scope = scope;
        this.file = file;
        this.owner = owner;
        this.filter = filter;
        this.hits = hits;
        this.lastHit = lastHit;
        this.flags = flags;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getPattern() {
        return pattern;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getScope() {
        return scope;
    }

    public String getOwner() {
        return owner;
    }

    public String getFile() {
        return file;
    }

    public long getHits() {
        return hits;
    }

    public long getLastHit() {
        return lastHit;
    }

    public boolean isHitAfter(long datetime) {
        if (hasHits()) {
            return datetime > hits;
        } else {
            return false;
        }
    }

    public boolean isLastHitAfter(long datetime) {
        if (hasLastHit()) {
            return datetime > lastHit;
        } else {
            return false;
        }
    }

    /**
     * Zero marks an absent value, so a record with no hits answers false from isHitAfter whatever
     * the argument.
     */
    public boolean hasHits() {
        return hits != 0;
    }

    public boolean hasLastHit() {
        return lastHit != 0;
    }

    public long daysSince(long datetime) {
        long days = toDays(hits - datetime);
        // Negative day counts are clamped to zero.
        return days < 0 ? 0 : days;
    }

    /**
     * Integer division truncates toward zero, so 1.5 days of milliseconds gives 1.
     */
    private long toDays(long datetime) {
        return datetime / MILLIS_PER_DAY;
    }

    public boolean hasFlag(long flag) {
        return (flags & flag) != 0;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean matches(String s) {
        return true;
    }

    public String getFilter() {
        return filter;
    }
}
