/*
 * Each instance's counters are guarded by its own monitor and the static totals by GLOBAL_LOCK.
 * addUser and removeUser take the instance monitor first and GLOBAL_LOCK inside it; keeping that
 * order stops two managers from deadlocking. The global current count rises and falls only
 * together with an instance's, so it stays the sum over all instances.
 */
package fenvaza.server.core;

/**
 * Counts the users and connections of one session manager, and of all managers together.
 */
public class ServerStatistics {

    private static final Object GLOBAL_LOCK = new Object();
    private static int globalTotalConnections = 0;
    private static int globalRejectedConnections = 0;
    private static int globalCurrentConnections = 0;
    private static int globalHighWaterMark = 0;

    private final int maxUsers;
    private int acceptedUsers = 0;
    private int rejectedUsers = 0;
    private int totalConnections = 0;
    private int rejectedConnections = 0;
    private int currentConnections = 0;
    private int highWaterMark = 0;

    /**
     * @param maxUsers the most users at one time, 0 for no limit
     */
    public ServerStatistics(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    /**
     * Accepts a new user unless the limit is reached; a rejection is counted.
     * @param countConnection whether the user also counts as a connection
     */
    public synchronized boolean addUser(boolean countConnection) {
        // Current users, not totals, decide: with maxUsers 2 and two users present, a third is
        // refused until removeUser runs. A maxUsers of 0 or below means no limit.
        boolean accepted = maxUsers <= 0 || currentConnections < maxUsers;
        synchronized (GLOBAL_LOCK) {
            if (accepted) {
                acceptedUsers++;
                // A user accepted without countConnection still takes a current slot and can raise
                // the high-water mark, but is not added to totalConnections.
                currentConnections++;
                highWaterMark = Math.max(highWaterMark, currentConnections);
                globalCurrentConnections++;
                globalHighWaterMark = Math.max(globalHighWaterMark, globalCurrentConnections);
            } else {
                rejectedUsers++;
            }
            if (countConnection) {
                totalConnections++;
                globalTotalConnections++;
                // Rejections are counted as connections only for users that count as connections,
                // so rejectedUsers can exceed rejectedConnections.
                if (!accepted) {
                    rejectedConnections++;
                    globalRejectedConnections++;
                }
            }
        }
        return accepted;
    }

    public synchronized void removeUser() {
        // The guard keeps an extra removeUser from pushing this count, and the global one, below
        // zero.
        if (currentConnections > 0) {
            currentConnections--;
            synchronized (GLOBAL_LOCK) {
                globalCurrentConnections--;
            }
        }
    }

    public synchronized int getAcceptedUsers() {
        return acceptedUsers;
    }

    public synchronized int getRejectedUsers() {
        return rejectedUsers;
    }

    public synchronized int getTotalConnections() {
        return totalConnections;
    }

    public synchronized int getRejectedConnections() {
        return rejectedConnections;
    }

    public synchronized int getCurrentConnections() {
        return currentConnections;
    }

    public synchronized int getHighWaterMark() {
        return highWaterMark;
    }

    /**
     * The static readers take only GLOBAL_LOCK, which every update of the global fields also
     * holds.
     */
    public static int getGlobalTotalConnections() {
        synchronized (GLOBAL_LOCK) {
            return globalTotalConnections;
        }
    }

    public static int getGlobalRejectedConnections() {
        synchronized (GLOBAL_LOCK) {
            return globalRejectedConnections;
        }
    }

    public static int getGlobalCurrentConnections() {
        synchronized (GLOBAL_LOCK) {
            return globalCurrentConnections;
        }
    }

    public static int getGlobalHighWaterMark() {
        synchronized (GLOBAL_LOCK) {
            return globalHighWaterMark;
        }
    }
}
