package com.norralio.tools.clover;

/**
 * Context flags for lines of code.
 *
 * These are similar to debugger stack frames.
 *
 * Note context flags are intended to be ORed together to form a group of context types.
 */
public interface CoverageContext {
    /**
     * Each flag is a single distinct bit, so flags combine by OR; an if inside a method is 0x0008
     * | 0x0100 = 0x0108.
     */
    int CONTEXT_STATIC = 0x0001;
    int CONTEXT_INSTANCE = 0x0002;
    int CONTEXT_CTOR = 0x0004;
    int CONTEXT_METHOD = 0x0008;
    int CONTEXT_SWITCH = 0x0010;
    int CONTEXT_WHILE = 0x0020;
    int CONTEXT_DO = 0x0040;
    int CONTEXT_FOR = 0x0080;
    int CONTEXT_IF = 0x0100;
    int CONTEXT_ELSE = 0x0200;
    int CONTEXT_TRY = 0x0400;
    int CONTEXT_CATCH = 0x0800;
    int CONTEXT_FINALLY = 0x1000;
    int CONTEXT_SYNC = 0x2000;
    /**
     * Sets the low 14 bits, every flag from 0x0001 through 0x2000.
     */
    int CONTEXT_ALL = 0x3FFF;
}
