/*
 * Hands index values to an IndexListener from a background thread, at most once per 100 ms cycle.
 * requestUpdate stores the newest value under lock and waits up to a second while an earlier value
 * is undelivered. run calls onIndex outside the lock and clears the value only if no newer one has
 * arrived. shutdown ends the loop at its next wake-up.
 */
package fenvaza.emulator;

/**
 * Daemon thread that passes the latest requested value to its listener
 * at a fixed interval, regardless of how often updates are requested.
 */
public class ThrottledUpdater extends Thread {
    private boolean stopped = false;
    private boolean pending = false;
    private int pendingValue = -1;
    private IndexListener handler = null;
    private Object lock = new Object();

    /**
     * The thread starts as soon as the object is built, and as a daemon it does not keep the JVM
     * alive.
     */
    public ThrottledUpdater(IndexListener handler) {
        this.handler = handler;
        setDaemon(true);
        start();
    }

    public synchronized void shutdown() {
        stopped = true;
    }

    public synchronized void requestUpdate(boolean enableUpdate, int value) {
        if (stopped) {
            return;
        }
        try {
            synchronized(lock) {
                if (pending) {
                    lock.wait(1000);
                }
                // Passing false withdraws any value still waiting to be delivered.
                pending = enableUpdate;
                pendingValue = value;
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {
        final int MESSAGE_DELAY = 100;
        try {
            while(true) {
                Thread.sleep(MESSAGE_DELAY);
                if (stopped || (handler==null)) {
                    break;
                }
                if (!stopped) {
                    if (pending && handler != null) {
                        int value;
                        synchronized(lock) {
                            value = pendingValue;
                        }
                        handler.onIndex(value);
                        synchronized(lock) {
                            // A value stored while onIndex ran stays pending for the next cycle.
                            // notify wakes a caller of requestUpdate that is waiting for delivery.
                            if (pendingValue == value) {
                                pending = false;
                                pendingValue = -1;
                            }
                            lock.notify();
                        }
                    }
                }
            }
        } catch(InterruptedException e) {
        }
        // Releases any waiting caller so it does not sit out its full second.
        synchronized(lock) {
            lock.notify();
        }
        handler = null;
    }
}
