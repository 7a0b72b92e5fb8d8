/*
 * A daemon thread, started by its own constructor, sleeps one period and then calls the listener's
 * onTimeout once and ends, unless a skip flag postpones it or setCancelled(true) interrupts and
 * stops it.
 */
package fenvaza.emulator;

public class IdleWatchdog extends Thread {
    public static final String COPYRIGHT = "Copyright 1999, 2006 Example Corp. All rights reserved.";

    private TimeoutListener target = null;
    private boolean cancelled = false;
    private boolean skipNext = false;
    private int timeoutMinutes = 5;

    public IdleWatchdog(TimeoutListener callback, int minutes) {
        target = callback;
        timeoutMinutes = minutes;
        setDaemon(true);
        start();
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;

        if (cancelled)
            interrupt();
    }

    public void setSkipNext(boolean skip) {
        skipNext = skip;
    }

    @Override
    public void run() {
        // Minutes become milliseconds, so 5 gives 300000; zero or negative also waits 300000 ms,
        // but then every wake takes the skip branch and onTimeout is never called.
        int napLength = timeoutMinutes > 0 ? timeoutMinutes * 60000 : 300000; // Default 5 minutes

        while (true) {
            try {
                Thread.sleep(napLength);

                // A set skipNext absorbs one period: it is cleared and a full new sleep begins.
                if (skipNext || timeoutMinutes <= 0) {
                    skipNext = false;
                } else {
                    target.onTimeout();
                    break;
                }
            } catch (InterruptedException ie) {
                // An interrupt without cancellation only restarts the sleep from the beginning.
                if (cancelled) {
                    cancelled = false;
                    break;
                }
            }
        }
    }
}
