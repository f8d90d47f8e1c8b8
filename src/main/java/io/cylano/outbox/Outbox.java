/*
 * Static messaging client: setAPIKeys stores keys and server settings in the shared opts map, and
 * startWithTag or startWithAlias then calls run, which records the local user and alias, sets
 * running and opens the default cloud endpoint. put refuses to send until running is set. It
 * merges per-message overrides with opts, passes the maps through the afterPut hook, packs the
 * message and hands it to a pooled Endpoint. Server operations (tag registration, grouping,
 * resolving, existence checks, push registration) are put to the "rest" target with an action
 * payload, and a reply Inbox turns a "failure" result into an OutboxException for the Callback. An
 * instance holds the addressing of one received message so a handler can answer it.
 */
package io.cylano.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Outbox {
    /**
     * Re-exported so callers can pass levels to setLogLevelAndContextMask without reaching PPLog;
     * a message is logged when its level is at or above the chosen one.
     */
    public final static int LOG_LEVEL_VERBOSE = PPLog.LOG_LEVEL_VERBOSE;
    public final static int LOG_LEVEL_DEBUG = PPLog.LOG_LEVEL_DEBUG;
    public final static int LOG_LEVEL_INFO = PPLog.LOG_LEVEL_INFO;
    public final static int LOG_LEVEL_WARN = PPLog.LOG_LEVEL_WARN;
    public final static int LOG_LEVEL_ERROR = PPLog.LOG_LEVEL_ERROR;

    /**
     * Each context is a single bit, to be OR-ed into a mask; LOG_CONTEXT_ALL has every bit but the
     * sign bit set, so it admits every context.
     */
    public final static int LOG_CONTEXT_ALL = PPLog.LOG_CONTEXT_ALL;
    public final static int LOG_CONTEXT_UNSPECIFIED = PPLog.LOG_CONTEXT_UNSPECIFIED;
    public final static int LOG_CONTEXT_SERVER = PPLog.LOG_CONTEXT_SERVER;
    public final static int LOG_CONTEXT_CONNECTION = PPLog.LOG_CONTEXT_CONNECTION;
    public final static int LOG_CONTEXT_LOCAL = PPLog.LOG_CONTEXT_LOCAL;
    public final static int LOG_CONTEXT_COMMUNICATION = PPLog.LOG_CONTEXT_COMMUNICATION;

    /**
     * Shared start flag: only run sets it, and put throws until it is true.
     */
    protected static boolean running = false;
    /**
     * Process-wide defaults for put: pblc, prvt, host and port come from setAPIKeys, while user
     * and from come from run. Per-message meta entries of the same names take precedence.
     */
    protected static Map<String, Object> opts = new HashMap<String, Object>();

    /**
     * Addressing of one received message, kept so the instance put can send a reply back along the
     * same route.
     */
    protected String to, from, your, origin;

    /**
     * ex is null on success; args carry the operation's results, such as the uid list from
     * resolveTag or the Boolean from tagExists.
     */
    public interface Callback {
        public void call(Throwable ex, Object... args);
    }

    /**
     * Returns true for the messages the attached inbox should receive.
     */
    public interface Filter {
        public boolean call(Map<String, Object> pyld, Map<String, Object> meta);
    }

    /**
     * Receives a message's payload and meta, plus an Outbox bound to that message for replying.
     */
    public interface Inbox {
        public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox);
    }

    /**
     * Only meta is read and pyld is unused; each field stays null when its key is missing.
     */
    Outbox(Map<String, Object> pyld, Map<String, Object> meta) {
        to = DuckTest.get(String.class, meta, "to", null);
        from = DuckTest.get(String.class, meta, "from", null);
        your = DuckTest.get(String.class, meta, "yourseq", null);
        origin = DuckTest.get(String.class, meta, "origin", null);
    }

    /**
     * Builds a reply by swapping to and from. A message received with to "x", from "y" and origin
     * "cloud" is answered with to "y" and from "x", put to "cloud". The caller's meta map is
     * changed in place, and the static put still requires a started outbox.
     */
    public void put(Map<String, Object> pyld, Map<String, Object> meta, final Outbox.Inbox inbox) {
        meta.put("to", from);
        meta.put("from", to);
        meta.put("yourseq", your);
        Outbox.put(origin, pyld, meta, inbox);
    }

    public static void setAPIKeys(String pblc, String prvt) {
        setAPIKeys(pblc, prvt, null);
    }

    /**
     * The parameter opts shadows the static map, so the stores must name Outbox.opts. Every value
     * is checked before any is stored, so a bad key, host or port throws and leaves earlier
     * settings as they were. This must run before starting, because hashIfTag reads the private
     * key from opts.
     */
    public static void setAPIKeys(String pblc, String prvt, Map<String, Object> opts) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_UNSPECIFIED, "Setting api keys.");
        // A missing host or port falls back to a built-in default; for the port that is 443.
        String host = DuckTest.get(String.class, opts, "host", "api.messaging.example");
        Integer port = DuckTest.get(Integer.class, opts, "port", 443);

        Util.exceptionIfBadAPIKey(pblc);
        Util.exceptionIfBadAPIKey(prvt);
        Util.exceptionIfBadHost(host);
        Util.exceptionIfBadPort(port);

        Outbox.opts.put("pblc", pblc);
        Outbox.opts.put("prvt", prvt);
        Outbox.opts.put("host", host);
        Outbox.opts.put("port", port);

        // Lifecycle handling is on unless the options set lifecycle to false.
        Boolean lifecycle = DuckTest.get(Boolean.class, opts, "lifecycle", true);

        if (lifecycle) {
            Lifecycle.start();
        }
    }

    public static void put(String to, Map<String, Object> pyld) {
        put(to, pyld, null, null);
    }

    public static void put(String to, Map<String, Object> pyld, Map<String, Object> meta) {
        put(to, pyld, meta, null);
    }

    /**
     * Sends one message asynchronously; the optional inbox receives replies whose myseq matches
     * the one packed into this message.
     */
    public static void put(final String to, Map<String, Object> pyld, Map<String, Object> meta, final Outbox.Inbox inbox) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_CONNECTION, "Putting message to: " + to + ".");

        // Checked first, so nothing is resolved or sent before run has set up the user and alias.
        if (!running) {
            throw new Util.OutboxException("Outbox not started.");
        }

        Util.exceptionIfNullValue(pyld, "Payload must not be null.");

        // With no target given, the message goes to "cloud". The name is lowercased, so "REST" and
        // "rest" select the same endpoint kind.
        final String t = DuckTest.get(String.class, to, "cloud").toLowerCase();
        // Each connection setting comes from the message meta when present and otherwise from
        // opts, so a single call can use other keys, a different host or another user without
        // changing the shared settings.
        final String f = DuckTest.get(String.class, meta, "from", opts.get("from"));
        final String pblc = DuckTest.get(String.class, meta, "pblc", opts.get("pblc"));
        final String prvt = DuckTest.get(String.class, meta, "prvt", opts.get("prvt"));
        final String user = DuckTest.get(String.class, meta, "user", opts.get("user"));
        final String host = DuckTest.get(String.class, meta, "host", opts.get("host"));
        final Integer port = DuckTest.get(Integer.class, meta, "port", opts.get("port"));
        // The plain lowercased name t still goes into the packed message, while target is the
        // hashed form that is both packed and used to pick the pooled endpoint.
        final String target = Outbox.hashIfTag(t);

        // The hook may replace payload and meta. The callback packs args[0] and args[1], not the
        // original maps, so the hook's changes take effect.
        Hooks.performHook("afterPut", pyld, meta, new Callback() {
            @Override
            public void call(Throwable ex, Object... args) {
                Map<String, Object> message = MapJuggle.pack(
                        (Map<String, Object>) args[0],
                        (Map<String, Object>) args[1],
                        target, t, f
                );
                // myseq is the sequence found in the packed message, or the empty string when it
                // has none.
                final String myseq = DuckTest.get(String.class, message, "myseq", "");

                // The inbox is attached before the message is handed to the endpoint, so it is in
                // place before any reply can arrive. Its filter passes only messages whose meta
                // myseq equals this one; meta without myseq never matches, because equals(null) is
                // false.
                if (inbox != null) {
                    Filter filter = new Filter() {
                        @Override
                        public boolean call(Map<String, Object> pyld, Map<String, Object> meta) {
                            return myseq.equals(meta.get("myseq"));
                        }
                    };
                    Outbox.attachInbox(inbox, filter);
                }

                // Pool caches endpoints per set of settings, so repeated puts with the same
                // settings share one started endpoint.
                Endpoint endpoint = Pool.getEndpoint(target, host, port, pblc, prvt, user);
                endpoint.add(message);
            }
        });
    }

    public static void attachInbox(Outbox.Inbox inbox) {
        attachInbox(inbox, null);
    }

    /**
     * The inbox is registered with Notifier together with the optional filter that picks which
     * messages reach it.
     */
    public static void attachInbox(Outbox.Inbox inbox, Outbox.Filter filter) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_LOCAL, "Attaching inbox");

        Util.exceptionIfNullValue(inbox, "Inbox must not be null.");

        Notifier.addInbox(inbox, filter);
    }

    public static void detachInbox(Outbox.Inbox inbox) {
        detachInbox(inbox, null);
    }

    public static void detachInbox(Outbox.Inbox inbox, Outbox.Filter filter) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_LOCAL, "Detaching inbox");

        Util.exceptionIfNullValue(inbox, "Inbox must not be null.");

        Notifier.removeInbox(inbox, filter);
    }

    /**
     * Counterpart of resign: calls start on each pooled endpoint.
     */
    public static void resume() {
        PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_LOCAL, "Outbox resuming work");

        Map<String, Endpoint> endpoints = Pool.getEndpoints();

        for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
            entry.getValue().start();
        }
    }

    /**
     * Stops every pooled endpoint without clearing running, so put still passes its start check
     * while the endpoints are stopped.
     */
    public static void resign() {
        PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_LOCAL, "Outbox resigning temporarily");

        Map<String, Endpoint> endpoints = Pool.getEndpoints();

        for (Map.Entry<String, Endpoint> entry : endpoints.entrySet()) {
            entry.getValue().stop();
        }
    }

    /**
     * Turns a tag into the uid form sent to the server, keyed by the private key from opts, which
     * setAPIKeys must have stored first. The result is validated as a uid or keyword before it is
     * returned.
     */
    public static String hashIfTag(String tag) {
        String key = DuckTest.get(String.class, opts, "prvt", null);
        Util.exceptionIfBadAPIKey(key);
        String uid = Util.hashIfTag(tag, key);
        Util.exceptionIfBadUIDOrKeyword(uid);
        return uid;
    }

    /**
     * Second and later calls only log, so the first user and alias stay in force.
     */
    protected static void run(String user, String alias) {
        if (running) {
            PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_CONNECTION, "Outbox already started.");
            return;
        } else {
            // User and alias are validated before anything is stored. opts is then checked with
            // user and from added, and running is set only after that check passes.
            Util.exceptionIfBadUID(user);
            Util.exceptionIfBadTag(alias);

            opts.put("user", user);
            opts.put("from", alias);
            Util.exceptionIfBadOptions(opts);

            running = true;

            String pblc = DuckTest.get(String.class, opts, "pblc", "");
            String prvt = DuckTest.get(String.class, opts, "prvt", "");
            String host = DuckTest.get(String.class, opts, "host", "");
            Integer port = DuckTest.get(Integer.class, opts, "port", 0);

            Pool.getEndpoint("cloud", host, port, pblc, prvt, user); // ensure cloud endpoint is initialized

            PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_CONNECTION, "Outbox started!");
            PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_CONNECTION, "Outbox started! With uid: " + user + " and alias: " + alias + ".");
        }
    }

    public static void startWithTag(String tag) {
        startWithTag(tag, null);
    }

    /**
     * The local uid is the hash of the tag, and the alias is the tag itself. run must come before
     * registerTag, because registerTag sends through put, which needs running. Only the error
     * reaches the caller's callback.
     */
    public static void startWithTag(String tag, final Outbox.Callback callback) {
        final String user = Outbox.hashIfTag(tag);
        Outbox.run(user, tag);
        registerTag(tag, new Callback() {
            public void call(Throwable ex, Object... args) {
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }

    public static void startWithAlias(String child, String parent) {
        startWithAlias(child, parent, null);
    }

    /**
     * The uid is the hash of child, while parent becomes the alias sent as from; the child is then
     * grouped under parent on the server.
     */
    public static void startWithAlias(String child, String parent, final Outbox.Callback callback) {
        String uid = Outbox.hashIfTag(child);
        Outbox.run(uid, parent);
        subscribeTag(child, parent, new Callback() {
            public void call(Throwable ex, Object... args) {
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }

    public static void startLifecycle() {
        Lifecycle.start();
    }

    public static void stopLifecycle() {
        Lifecycle.stop();
    }

    public static void startHistory(String ticket, Outbox.Callback save) {
        History.start(ticket, save);
    }

    public static void stopHistory() {
        History.stop();
    }

    /**
     * Until this is called the context mask is zero, so nothing is logged at all.
     */
    public static void setLogLevelAndContextMask(int level, int mask) {
        PPLog.setLogConditions(level, mask);
    }

    public static String createUniqueTag() {
        return Util.createUniqueTag();
    }

    public static void registerTag(String tag) {
        registerTag(tag, null);
    }

    /**
     * Asks the server, through the "rest" target, to add the tag's uid. The reply inbox treats
     * only the result "failure" as an error and uses the response text, or "unknown", as its
     * message; any other result counts as success. The tag operations below handle their replies
     * the same way.
     */
    public static void registerTag(String tag, final Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Registering tag: " + tag + ".");
        String uid = hashIfTag(tag);
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "unit.add");
        pyld.put("uid", uid);
        put("rest", pyld, null, new Outbox.Inbox() {
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Registering tag - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Registering tag - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }

    public static void unregisterTag(String tag) {
        unregisterTag(tag, null);
    }

    /**
     * Removes the tag's uid on the server; the callback receives only the error, which is null on
     * success.
     */
    public static void unregisterTag(String tag, final Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Unregistering tag: " + tag + ".");
        String uid = hashIfTag(tag);
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "unit.del");
        pyld.put("uid", uid);
        put("rest", pyld, null, new Outbox.Inbox() {
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Unregistering tag - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Unregistering tag - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }

    public static void subscribeTag(String child, String parent) {
        subscribeTag(child, parent, null);
    }

    /**
     * Both tags are hashed, so child and parent are sent as uids; the callback receives only the
     * error.
     */
    public static void subscribeTag(String child, String parent, final Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Subscribing tag: " + child + " -> " + parent + ".");
        child = hashIfTag(child);
        parent = hashIfTag(parent);
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "unit.group");
        pyld.put("uid", child);
        pyld.put("parent", parent);
        put("rest", pyld, null, new Outbox.Inbox() {
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Subscribing tag - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Subscribing tag - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }

    public static void unsubscribeTag(String child, String parent) {
        unsubscribeTag(child, parent, null);
    }

    /**
     * Undoes subscribeTag for the same pair, with both tags hashed the same way.
     */
    public static void unsubscribeTag(String child, String parent, final Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Unsubscribing tag: " + child + " -> " + parent + ".");
        child = hashIfTag(child);
        parent = hashIfTag(parent);
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "unit.break");
        pyld.put("uid", child);
        pyld.put("parent", parent);
        put("rest", pyld, null, new Outbox.Inbox() {
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Unsubscribing tag - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Unsubscribing tag - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }

    /**
     * On success the callback gets the uids from response.uids, with the resolved tag's own uid
     * removed, or null when the response has none. On failure it gets the error and null.
     */
    public static void resolveTag(String tag, final Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Resolving tag: " + tag + ".");
        // Final so the reply handler can remove the tag's own uid from the result.
        final String uid = hashIfTag(tag);
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "unit.resolve");
        pyld.put("uid", uid);
        put("rest", pyld, null, new Outbox.Inbox() {
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Resolving tag - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Resolving tag - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                List<String> uids = null;
                if (ex == null) {
                    uids = DuckTest.get(List.class, pyld, "response.uids", null);
                    // List.remove(Object) drops only the first match, so a response of [A, uid, B]
                    // yields [A, B]. The list taken from the response is changed in place.
                    if (uids != null)
                        uids.remove(uid);
                }
                if (callback != null) {
                    callback.call(ex, uids);
                }
            }
        });
    }

    /**
     * Checks one tag through tagsExist. The Boolean is true only when the first returned tag
     * equals tag. On failure the list is null, so the callback gets the error and false.
     */
    public static void tagExists(final String tag, final Outbox.Callback callback) {
        Util.exceptionIfBadTag(tag);
        List<String> tags = new ArrayList<String>();
        tags.add(tag);
        tagsExist(tags, new Outbox.Callback() {
            public void call(Throwable ex, Object... args) {
                List<String> exists = (List<String>) args[0];
                Boolean exist = (exists != null && 0 < exists.size() && tag.equals(exists.get(0)));
                if (callback != null) {
                    callback.call(ex, exist);
                }
            }
        });
    }

    /**
     * Each tag is validated and hashed. The map keeps tag to uid so that the reply, which holds
     * uids, can be turned back into tags. Duplicate tags collapse into one entry, and the returned
     * order follows the HashMap, not the input.
     */
    public static void tagsExist(List<String> tags, final Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Tags exists check.");
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Tags exists check: " + tags + ".");
        final Map<String, String> map = new HashMap<String, String>();
        for (String tag : tags) {
            Util.exceptionIfBadTag(tag);
            map.put(tag, Outbox.hashIfTag(tag));
        }
        List<String> list = new ArrayList<String>(map.values());
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "unit.exist");
        pyld.put("uids", list);
        put("rest", pyld, null, new Inbox() {
            @Override
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Tags exists check - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Tags exists check - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                List<String> exists = null;
                // On success, exists is an empty list rather than null when no uid came back.
                // Example: tags a and b hash to U1 and U2, and a response with uids [U2] yields
                // [b].
                if (ex == null) {
                    exists = new ArrayList<String>();
                    List<String> uids = DuckTest.get(List.class, pyld, "response.uids", null);
                    if (uids != null) {
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            if (uids.contains(entry.getValue())) {
                                exists.add(entry.getKey());
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.call(ex, exists);
                }
            }
        });
    }

    public static void registerForPushNotifications(String tag, String pushid, boolean debug) {
        registerForPushNotifications(tag, pushid, debug, null);
    }

    /**
     * Sends the push id for the tag's uid with debug encoded as "yes" or "no"; the callback
     * receives only the error.
     */
    public static void registerForPushNotifications(String tag, String pushid, boolean debug, final Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Registering for push notifications with tag: " + tag + " and pushid: " + pushid + ".");
        String uid = hashIfTag(tag);
        Map<String, Object> pyld = new HashMap<String, Object>();
        pyld.put("action", "gcm.register");
        pyld.put("uid", uid);
        pyld.put("pushid", pushid);
        pyld.put("debug", debug ? "yes" : "no");
        put("rest", pyld, null, new Outbox.Inbox() {
            public void call(Map<String, Object> pyld, Map<String, Object> meta, Outbox outbox) {
                PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_SERVER, "Registering for push notifications - got response.");
                PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_SERVER, "Registering for push notifications - got response: " + pyld + ".");
                Throwable ex = null;
                if ("failure".equals(pyld.get("result"))) {
                    String response = DuckTest.get(String.class, pyld, "response", "unknown");
                    ex = new Util.OutboxException(response);
                }
                if (callback != null) {
                    callback.call(ex);
                }
            }
        });
    }
}
