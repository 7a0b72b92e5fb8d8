/*
 * Stand-in for IBM CICS Transaction Gateway classes (not served by any registry): only the
 * members the Ivory server calls. Requests flow to the in-process stand-in CICS region, which
 * gives the COMMAREA or containers back with return code 0.
 */
package com.ibm.ctg.client.exceptions;

public class ContainerNotFoundException extends Exception {

    public ContainerNotFoundException(String message) {
        super(message);
    }
}
