package fenvaza.server.core;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * One user's session. Its session key is random; its session id is "key_number"; its sync id,
 * handed to the client, is "key_number.sequence". A sync id or a session id leads back to the
 * session key.
 */
public abstract class UserSession {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Guarded by the class monitor through nextSessionNumber; the first number handed out is 1.
     */
    private static long sessionCounter = 0;

    private final long number;
    private final String sessionKey;
    private final long startTime;
    private long lastAccessTime;
    private int syncSequence = 0;
    private String syncId = null;
    private String clientId = null;
    private boolean inUse = false;
    private boolean inCriticalSection = false;
    private boolean closed = false;

    public UserSession(long num) {
        number = num;
        // The mask clears the sign bit, giving 1 to 16 hex digits. These never contain '_' or '.',
        // which the parsing below relies on.
        sessionKey = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        startTime = System.currentTimeMillis();
        lastAccessTime = startTime;
    }

    public static synchronized long nextSessionNumber() {
        return ++sessionCounter;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSessionId() {
        return sessionKey + "_" + number;
    }

    public synchronized String getSyncId() {
        return syncId;
    }

    /**
     * Returns the sync id, a new one when asked for or when there is none yet.
     */
    public synchronized String updateSyncId(boolean newId) {
        if (newId || syncId == null) {
            // Sequences start at 1. Example: key "3f2a" and number 7 give "3f2a_7.1", then
            // "3f2a_7.2".
            syncId = getSessionId() + "." + (++syncSequence);
        }
        return syncId;
    }

    /** The session id of a sync id (a session id is returned as it is); null for null. */
    public static String parseSessionId(String syncId) {
        if (syncId == null) {
            return null;
        }
        // Cuts at the last '.', so "3f2a_7.2" gives "3f2a_7".
        int dot = syncId.lastIndexOf('.');
        return dot >= 0 ? syncId.substring(0, dot) : syncId;
    }

    /** The session key of a session id, or null. */
    public static String getSessionPart(String sid) {
        // Cuts at the first '_', so "3f2a_7" gives "3f2a". A leading '_' or an empty key gives
        // null.
        int mark = (sid != null) ? sid.indexOf('_') : -1;
        return mark > 0 ? sid.substring(0, mark) : null;
    }

    /** The instance number of a session id, or -1. */
    public static int getInstanceNumber(String sid) {
        int mark = (sid != null) ? sid.indexOf('_') : -1;
        try {
            // A number outside the int range, or text that is not a number, gives -1.
            return mark > 0 ? Integer.parseInt(sid.substring(mark + 1)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public synchronized void setClientId(String id) {
        clientId = id;
    }

    /** The client that uses the session, as its requests name it. */
    public synchronized String getRemoteHost() {
        return clientId;
    }

    public long getStartTime() {
        return startTime;
    }

    public synchronized long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * Marks the session in use; returns true when it already was.
     */
    public synchronized boolean markInUse() {
        // Test and set happen under one lock, so only one caller sees false.
        boolean was = inUse;
        inUse = true;
        return was;
    }

    /**
     * Waits until no other request is working on the session.
     */
    public synchronized void enterCriticalSection() {
        while (inCriticalSection) {
            try {
                wait();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns without taking the
                // section.
                Thread.currentThread().interrupt();
                return;
            }
        }
        inCriticalSection = true;
    }

    /**
     * Ends the work of a request: the session is free again and counts as accessed now. A second
     * call does no harm.
     */
    public synchronized void exitCriticalSection() {
        // Also clears inUse, so markInUse sees the session as free again.
        inCriticalSection = false;
        inUse = false;
        lastAccessTime = System.currentTimeMillis();
        // Wakes every request waiting in enterCriticalSection; only one of them gets the section.
        notifyAll();
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void setClosed(boolean value) {
        closed = value;
    }

    public abstract void close() throws IOException;
}
