package fenvaza.server.session;

/**
 * Options a session listener hands to its terminal host.
 */
public class TerminalOptions {
}
