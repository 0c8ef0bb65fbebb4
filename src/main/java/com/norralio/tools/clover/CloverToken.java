/*
 * Token with extra text held directly before and after its own text, beyond the ANTLR
 * hidden-stream token state.
 */
package com.norralio.tools.clover;

import antlr.CommonHiddenStreamToken;

public class CloverToken extends CommonHiddenStreamToken {

    /**
     * Both start empty, so appends join in call order and getters never return null.
     */
    private String mPrefix = "";
    private String mSuffix = "";

    public CloverToken() {
        super();
    }

    public CloverToken(int t, String txt) {
        super(t, txt);
    }

    public CloverToken(String s) {
        super(s);
    }

    public void addTextDirectlyAfter(String aText) {
        mSuffix += aText;
    }

    public String getTextDirectlyAfter() {
        return mSuffix;
    }

    public void addTextDirectlyBefore(String aText) {
        mPrefix += aText;
    }

    public String getTextDirectlyBefore() {
        return mPrefix;
    }
}
