/*
 * Keeps the latest ticket received on the cloud connection and sends it along with each fetch
 * request. start registers afterReceive hooks that record the ticket and pass it to a save
 * callback, plus a beforeSend hook that adds it to outgoing fetch actions; stop removes them. All
 * state is static and shared process-wide.
 */
package io.cylano.outbox;

import java.util.HashMap;
import java.util.Map;

class History {

    protected static String ticket = null;
    protected static boolean setup = false;
    protected static Map<Object, Tokens> map = new HashMap<Object, Tokens>();

    /**
     * Replaced on each start so that only one save callback stays registered; harvest and append
     * are built just once, by setup.
     */
    protected static Hooks.Hook store = null;
    protected static Hooks.Hook harvest;
    protected static Hooks.Hook append;

    protected static void setup() {
        if (setup)
            return;
        setup = true;

        harvest = new Hooks.Hook() {
            public void call(Map<String, Object> payload, Map<String, Object> options, Outbox.Callback callback) {
                // Only messages whose filter found a ticket get here; a ticket that is not a
                // String sets null.
                ticket = DuckTest.get(String.class, payload, "ticket", null);
                callback.call(null, payload, options);
            }
        };

        append = new Hooks.Hook() {
            public void call(Map<String, Object> payload, Map<String, Object> options, Outbox.Callback callback) {
                // Until a ticket is seeded or received, fetch goes out without one.
                if (ticket != null)
                    payload.put("ticket", ticket);
                callback.call(null, payload, options);
            }
        };
    }

    public static String getLatestTicket() {
        return ticket;
    }

    /**
     * t seeds the ticket; save is called with each received ticket. Hooks run in reverse
     * registration order, so harvest updates ticket before store calls save. A second start
     * replaces the first's store hook.
     */
    public static void start(final String t, final Outbox.Callback save) {
        setup();
        if (store != null)
            Hooks.unregisterHook("afterReceive", store, null);

        // A null t keeps any ticket already held, including one taken during an earlier start.
        if (t != null)
            ticket = t;
        store = new Hooks.Hook() {
            public void call(Map<String, Object> payload, Map<String, Object> options, Outbox.Callback callback) {
                if (save != null)
                    save.call(null, DuckTest.get(String.class, payload, "ticket", null));
                callback.call(null, payload, options);
            }
        };

        Hooks.afterReceive(store, new Outbox.Filter() {
            public boolean call(Map<String,Object> payload, Map<String,Object> options) {
                return("connection".equals(options.get("type")) && (payload.get("ticket") != null));
            }
        });

        Hooks.afterReceive(harvest, new Outbox.Filter() {
            public boolean call(Map<String,Object> payload, Map<String,Object> options) {
                return("connection".equals(options.get("type")) && (payload.get("ticket") != null));
            }
        });

        Hooks.beforeSend(append, new Outbox.Filter() {
            public boolean call(Map<String,Object> payload, Map<String,Object> options) {
                return("connection".equals(options.get("type")) && "fetch".equals(payload.get("action")));
            }
        });
    }

    /**
     * ticket is left as it is, so getLatestTicket still returns the last value after stopping;
     * setup() makes sure harvest and append exist before they are unregistered.
     */
    public static void stop() {
        setup();
        if (store != null) {
            Hooks.unregisterHook("afterReceive", store, null);
            store = null;
        }
        Hooks.unregisterHook("afterReceive", harvest, null);
        Hooks.unregisterHook("beforeSend", append, null);
    }
}
