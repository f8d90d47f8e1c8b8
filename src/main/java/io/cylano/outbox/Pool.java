/*
 * Caches one started Endpoint for each distinct set of connection settings, keyed by Util.SHA1 of
 * those settings joined together.
 */
package io.cylano.outbox;

import java.util.HashMap;
import java.util.Map;

class Pool {
    public static Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();

    public static Map<String, Endpoint> getEndpoints() {
        return endpoints;
    }

    static String hash(String target, String host, Integer port, String pblc, String prvt, String user) {
        String hash = "";
        // Any target other than "rest", in any case, counts as "cloud", so all non-rest targets
        // with equal settings share one key. Null parts add nothing, while a null port becomes the
        // text "null".
        target = "rest".equals(target.toLowerCase()) ? "rest" : "cloud";
        for (String string : new String[]{target, host, port + "", pblc, prvt, user}) {
            hash += (string != null ? string : "");
        }
        return Util.SHA1(hash);
    }

    static Endpoint getEndpoint(String target, String host, Integer port, String pblc, String prvt, String user) {
        String hash = hash(target, host, port, pblc, prvt, user);
        if (!endpoints.containsKey(hash)) {
            Endpoint endpoint;
            if ("rest".equals(target.toLowerCase())) {
                endpoint = new Request(host, port, pblc, prvt, user);
            } else {
                endpoint = new Connection(host, port, pblc, prvt, user);
            }
            // Started before caching, so every endpoint handed out is already started; later calls
            // with the same settings return the cached one.
            endpoint.start();
            endpoints.put(hash, endpoint);
        }
        return endpoints.get(hash);
    }
}
