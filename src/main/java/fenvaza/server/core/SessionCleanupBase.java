package fenvaza.server.core;

import java.io.IOException;
import java.util.Vector;

/**
 * A daemon thread that looks at the sessions every few seconds and removes those that
 * cleanupInstances() picks, until it is interrupted.
 */
public abstract class SessionCleanupBase extends Thread {

    private static final long INTERVAL_MS = 5000;

    private final Vector instances;
    private final ServerStatistics counter;
    private final SessionManager manager;

    public SessionCleanupBase(Vector instances, ServerStatistics counter, SessionManager mgr) {
        this.instances = instances;
        this.counter = counter;
        this.manager = mgr;
        // A daemon thread does not keep the JVM running.
        setDaemon(true);
    }

    @Override
    public void run() {
        // An interrupt during cleanupInstances ends the loop at this check; an interrupt during
        // sleep ends it at once.
        while (!isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                // The session list is locked only briefly, so cleanupInstances can walk the copy
                // while sessions are added or removed.
                return;
            }
            cleanupInstances();
        }
    }

    protected abstract void cleanupInstances();

    protected UserSession[] getInstanceSnapshot() {
        synchronized (instances) {
            UserSession[] snapshot = new UserSession[instances.size()];
            instances.copyInto(snapshot);
            return snapshot;
        }
    }

    /**
     * Takes the session out of the list, counts the user as gone and closes the session.
     */
    public void removeInstance(UserSession instance) {
        boolean removed;
        synchronized (instances) {
            // Counts and logs only when the session was still in the list, so a second removal
            // does not count the user twice.
            removed = instances.removeElement(instance);
        }
        if (removed) {
            counter.removeUser();
            manager.log("Session " + instance.getSessionId() + " closed");
        }
        // The session is closed even when it was already out of the list.
        try {
            instance.close();
        } catch (IOException e) {
            // the final close always signals with an IOException
        }
    }
}
