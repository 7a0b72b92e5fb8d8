package fenvaza.server.core;

/**
 * Owner of a set of user sessions, told what happens to them.
 */
public interface SessionManager {

    /**
     * Records a line about the sessions, for example that one was closed.
     */
    public void log(String message);
}
