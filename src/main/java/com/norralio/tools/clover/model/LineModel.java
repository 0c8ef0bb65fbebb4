package com.norralio.tools.clover.model;

/**
 * One coverage entry of a source line: a method, statement or condition ("method", "stmt",
 * "cond"). Methods and statements carry a hit count, conditions a true and a false count.
 */
public class LineModel {
    private int num;
    private int col;
    private String type;
    private int count;
    private int trueCount;
    private int falseCount;

    public void setNum(int num) {
        this.num = num;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTrueCount(int trueCount) {
        this.trueCount = trueCount;
    }

    public void setFalseCount(int falseCount) {
        this.falseCount = falseCount;
    }
}
