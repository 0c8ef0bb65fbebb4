package com.norralio.tools.clover;

public class InstrumentedToken extends antlr.CommonHiddenStreamToken {
    private String left = "";
    private String right = "";
    private boolean enabled = true;


    public InstrumentedToken() {}

    public InstrumentedToken(int type, String text) {
        super(type, text);
    }

    public InstrumentedToken(String text) {
        super(text);
    }


    /**
     * Enables or disables the strings that are modified by
     * {@link #appendLeft}, {@link #appendRight}, etc.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }


    /**
     * Synonym for {@link #appendRight(String, boolean)}
     */
    public boolean appendRight(String rhs) {
        return appendRight(rhs, false);
    }

    /**
     * if enabled or if force parameter is true, method will append rhs to the
     * token's right string and return true, otherwise returns false.
     */
    public boolean appendRight(String rhs, boolean force) {
        if (!enabled && !force) {
            return false;
        }

        this.right = this.right + rhs;
        return true;
    }

    public String getRight() {
        return this.right;
    }

    /**
     * Synonym for {@link #appendLeft(String, boolean)}
     */
    public boolean appendLeft(String lhs) {
        return appendLeft(lhs, false);
    }

    /**
     * if enabled or if force parameter is true, method will append lhs to the
     * token's left string and return true, otherwise returns false.
     */
    public boolean appendLeft(String lhs, boolean force) {
        if (!enabled && !force) {
            return false;
        }

        this.left = this.left + lhs;
        return true;
    }

    public String getLeft() {
        return this.left;
    }

}
