/*
 * Stand-in for the UniKix CCI ECI gateway classes (not served by any registry): only the members
 * the Ivory server calls, connecting to the in-process stand-in CICS region (cicsregion).
 */
package com.unikix.cci.eci;

import javax.resource.ResourceException;

public class ECIManagedConnectionFactory {

    private String nameServiceHost;
    private Integer nameServicePort;
    private String regionName;

    public void setNameServiceHost(String host) {
        nameServiceHost = host;
    }

    public void setNameServicePort(Integer port) {
        nameServicePort = port;
    }

    public void setRegionName(String name) {
        regionName = name;
    }

    public Object createConnectionFactory() throws ResourceException {
        if (nameServiceHost == null || regionName == null) {
            throw new ResourceException("name service host and region name are required");
        }
        return new cicsregion.RegionConnection.Factory();
    }
}
