/*
 * Holds a report's type and output options as plain fields behind getters and setters. One
 * constructor sets the type and source level and leaves every other option at its field default;
 * the other copies all fields of an existing format. The static constants are ready-made starting
 * points that callers copy before changing.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.ContextFilter;

/**
 * How a report is written: its type ("HTML", "XML" or "PDF") and the options the reporters read.
 * A report configuration keeps its own copy (see BaseReport.setFormat), so the shared formats below
 * are never changed through it.
 */
public class ReportFormat {
    /**
     * DEFAULT, FULL and DEFAULT_HTML have the same settings but are separate objects, so a change
     * made to one is not seen through the others.
     */
    public static final ReportFormat DEFAULT = new ReportFormat("HTML", true);
    public static final ReportFormat FULL = new ReportFormat("HTML", true);
    /**
     * SUMMARY is the same as DEFAULT_PDF: PDF without source level.
     */
    public static final ReportFormat SUMMARY = new ReportFormat("PDF", false);
    public static final ReportFormat DEFAULT_HTML = new ReportFormat("HTML", true);
    public static final ReportFormat DEFAULT_XML = new ReportFormat("XML", false);
    public static final ReportFormat DEFAULT_PDF = new ReportFormat("PDF", false);

    private String type;
    /** Null means no context filter: every block is reported. */
    private ContextFilter filter;
    private boolean srcLevel;
    /** Null leaves the reporter's default order. */
    private String orderby;
    /**
     * These defaults hold only for the type constructor; the copy constructor overwrites each of
     * them.
     */
    private boolean showEmpty = false;
    private boolean showBars = true;
    private boolean noCache = false;
    private boolean bw = false;
    private int tabWidth = 4;

    /**
     * Filter and orderby start as null, and the other options take their field defaults.
     */
    public ReportFormat(String type, boolean srcLevel) {
        this.type = type;
        this.srcLevel = srcLevel;
    }

    /**
     * other must not be null; every field is copied one by one, so a new field needs a line here
     * or copies will fall back to its default.
     */
    public ReportFormat(ReportFormat other) {
        this.type = other.type;
        // The reference is copied, so the copy and the original share one ContextFilter object.
        this.filter = other.filter;
        this.srcLevel = other.srcLevel;
        this.orderby = other.orderby;
        this.showEmpty = other.showEmpty;
        this.showBars = other.showBars;
        this.noCache = other.noCache;
        this.bw = other.bw;
        this.tabWidth = other.tabWidth;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ContextFilter getFilter() {
        return filter;
    }

    public void setFilter(ContextFilter filter) {
        this.filter = filter;
    }

    public boolean getSrcLevel() {
        return srcLevel;
    }

    public void setSrcLevel(boolean srcLevel) {
        this.srcLevel = srcLevel;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public boolean getShowEmpty() {
        return showEmpty;
    }

    public void setShowEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
    }

    public boolean getShowBars() {
        return showBars;
    }

    public void setShowBars(boolean showBars) {
        this.showBars = showBars;
    }

    public boolean getNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    public boolean getBw() {
        return bw;
    }

    public void setBw(boolean bw) {
        this.bw = bw;
    }

    public int getTabWidth() {
        return tabWidth;
    }

    public void setTabWidth(int tabWidth) {
        this.tabWidth = tabWidth;
    }
}
