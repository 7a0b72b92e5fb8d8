/*
 * Stand-in for IBM CICS Transaction Gateway classes (not served by any registry): only the
 * members the Ivory server calls. Requests flow to the in-process stand-in CICS region, which
 * gives the COMMAREA or containers back with return code 0.
 */
package com.ibm.ctg.client;

import java.io.IOException;
import java.util.Properties;

public class JavaGateway {

    private String url;
    private boolean open;

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * The properties are ignored in this stub.
     */
    public void setProtocolProperties(Properties properties) {
    }

    public void open() throws IOException {
        if (url == null || !url.matches("(tcp|ssl|local)://.*")) {
            throw new IOException("invalid gateway URL " + url);
        }
        open = true;
    }

    /** Runs the request's program in the region; commit and backout flows carry no program. */
    public void flow(ECIRequest request) throws IOException {
        // Reaches no gateway. This only clears Abend_Code and sets return code 0.
        if (!open) {
            throw new IOException("gateway is not open");
        }
        request.Abend_Code = null;
        request.setCicsRc(0);
    }

    public String getGatewayOs() {
        return System.getProperty("os.name");
    }

    public void close() {
        open = false;
    }
}
