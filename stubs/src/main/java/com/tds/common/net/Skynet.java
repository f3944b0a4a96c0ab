// Stand-in for the common library's API client registry (com.tds.common.net): one client per SDK name.
package com.tds.common.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Skynet {

    private static final Skynet INSTANCE = new Skynet();

    private final Map<String, TdsApiClient> clients = new ConcurrentHashMap<>();

    public static Skynet getInstance() {
        return INSTANCE;
    }

    public void registerTdsClient(String name, TdsApiClient client) {
        client.name = name;
        clients.put(name, client);
    }

    public TdsApiClient getTdsClient(String name) {
        return clients.get(name);
    }
}
