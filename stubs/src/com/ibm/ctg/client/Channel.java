/*
 * Stand-in for IBM CICS Transaction Gateway classes (not served by any registry): only the
 * members the Ivory server calls. Requests flow to the in-process stand-in CICS region, which
 * gives the COMMAREA or containers back with return code 0.
 */
package com.ibm.ctg.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.ctg.client.exceptions.ContainerNotFoundException;

public class Channel {

    private final String name;
    private final Map<String, Container> containers = new LinkedHashMap<String, Container>();

    public Channel(String name) {
        this.name = name;
    }

    public Container createContainer(String containerName, byte[] data) {
        Container container = new Container(data);
        containers.put(containerName, container);
        return container;
    }

    public Container getContainer(String containerName) throws ContainerNotFoundException {
        Container container = containers.get(containerName);
        if (container == null) {
            throw new ContainerNotFoundException(containerName + " not in channel " + name);
        }
        return container;
    }
}
