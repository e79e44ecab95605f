/*
 * Counts outstanding tasks: enter raises the count, leave lowers it, and the callback set by
 * notify runs whenever a leave or notify call finds the count at or below zero.
 */
package com.torlalix.voicemash.util;

public class DispatchGroup {
    private Runnable runnable;
    private int count = 0;

    public DispatchGroup() {
        count = 0;
    }

    private void notifyGroup() {
        if (count <= 0) {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public synchronized void enter() {
        count++;
    }

    public synchronized void leave() {
        count--;
        notifyGroup();
    }

    public synchronized void notify(Runnable runnable) {
        this.runnable = runnable;
        notifyGroup();
    }

}
