/*
 * Callback contract: begin and finish, enter and exit by hit number, and a boolean evaluate hook.
 */
package com.norralio.tools.clover;

public interface EventListener {
    public void begin();

    public void finish();

    public void enter(int hitno);

    public void exit(int hitno);

    public boolean evaluate(int hitno, boolean tail);
}
