/*
 * Converts between the payload-and-options pair used by hooks and inboxes and the single map sent
 * on the wire. pack nests the payload for a peer target and adds routing and sequence fields;
 * unpack splits a received map back into payload and options. Both may change the maps they are
 * given.
 */
package io.cylano.outbox;

import java.util.HashMap;
import java.util.Map;

class MapJuggle {

    public static class Maps {
        public Map<String, Object> payload;
        public Map<String, Object> options;
    }

    static Map<String, Object> pack(Map<String, Object> payload, Map<String, Object> options,
        String target, String to, String from) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_COMMUNICATION, "Packing message.");
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_COMMUNICATION, "Packing message. With payload: " + payload +
            " and options: " + options + ".");

        if (payload == null) {
            payload = new HashMap<String, Object>();
        }
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        // Any target other than "cloud" or "rest" is a peer: the body is nested under "payload"
        // next to target, to, from and, if present, ttl and push, and to and from in options win
        // over the arguments. E.g. target "X" with options {ttl=60} gives {payload={...},
        // target=X, to=to, from=from, ttl=60, myseq=...}.
        if (!("cloud".equals(target) || "rest".equals(target))) {
            Map<String, Object> tmp = payload;
            payload = new HashMap<String, Object>();
            payload.put("payload", tmp);
            payload.put("target", target);
            payload.put("to", DuckTest.get(String.class, options, "to", to));
            payload.put("from", DuckTest.get(String.class, options, "from", from));
            if (options.containsKey("ttl")) {
                payload.put("ttl", options.get("ttl"));
            }
            if (options.containsKey("push")) {
                payload.put("push", options.get("push"));
            }
        }
        // For cloud and rest, the caller's payload map itself receives these sequence fields.
        if (options.containsKey("yourseq")) {
            payload.put("yourseq", options.get("yourseq"));
        }
        // A myseq set by the caller is kept; otherwise a fresh value from Util.unique() is stored
        // as a string.
        if (options.containsKey("myseq")) {
            payload.put("myseq", options.get("myseq"));
        } else {
            payload.put("myseq", Util.unique() + "");
        }
        return payload;
    }

    static Maps unpack(Map<String, Object> payload) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_COMMUNICATION, "Unpacking message.");
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_COMMUNICATION, "Unpacking message: " + payload + ".");

        if (payload == null) {
            payload = new HashMap<String, Object>();
        }
        Maps maps = null;
        Map<String, Object> options = new HashMap<String, Object>();
        Object origin = payload.get("origin");
        // A missing origin counts as cloud or rest, so a map without one is unpacked the non-peer
        // way.
        boolean peerOrigin = (origin != null &&
            !"cloud".equals(origin) &&
            !"rest".equals(origin));
        if (peerOrigin) {
            maps = new Maps();
            // A missing or non-map inner payload becomes an empty map.
            maps.payload = DuckTest.get(Map.class, payload, "payload", null);
            if (maps.payload == null) {
                maps.payload = new HashMap<String, Object>();
            }
            // The outer map, minus its payload entry, becomes the options, so origin, sequence
            // fields and anything else it holds reach inboxes as options.
            options = payload;
            options.remove("payload");

            maps.options = options;
        } else {
            maps = new Maps();
            // Sequence fields move out of the payload into a fresh options map; everything else
            // stays in the payload.
            if (payload.containsKey("myseq")) {
                options.put("myseq", payload.get("myseq"));
            }
            if (payload.containsKey("yourseq")) {
                options.put("yourseq", payload.get("yourseq"));
            }
            payload.remove("myseq");
            payload.remove("yourseq");

            maps.options = options;
            maps.payload = payload;
        }
        return maps;
    }
}
