/*
 * Keeps a static registry of named hook lists and runs the matching hooks for an event as a chain
 * of callbacks. Each hook gets the payload and options, may change or replace them, and calls its
 * callback to pass them on; the last link reaches the caller. A hook that never calls back ends
 * the chain, and the caller's callback is not reached.
 */
package io.cylano.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hooks {

    static class HookAndFilter {
        Hook hook;
        Outbox.Filter filter;
    }

    /**
     * Keyed by event name; the same hook may be registered more than once and then runs once per
     * entry.
     */
    static Map<String, List<HookAndFilter>> hooks = new HashMap<String, List<HookAndFilter>>();

    public static void afterPut(Hook h, Outbox.Filter f) {
        registerHook("afterPut", h, f);
    }

    public static void beforeSend(Hook h, Outbox.Filter f) {
        registerHook("beforeSend", h, f);
    }

    public static void afterReceive(Hook h, Outbox.Filter f) {
        registerHook("afterReceive", h, f);
    }

    public static void beforeNotify(Hook h, Outbox.Filter f) {
        registerHook("beforeNotify", h, f);
    }

    public static void registerHook(String name, Hook h, Outbox.Filter f) {
        PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_UNSPECIFIED, "Registering hook: " + name + ".");

        HookAndFilter hookAndFilter = new HookAndFilter();
        hookAndFilter.hook = h;
        hookAndFilter.filter = f;
        List<HookAndFilter> hookAndFilterList = hooks.get(name);
        if (hookAndFilterList == null) {
            hookAndFilterList = new ArrayList<HookAndFilter>();
            hooks.put(name, hookAndFilterList);
        }
        hookAndFilterList.add(hookAndFilter);
    }

    /**
     * Matches hooks by identity; a null filter removes every entry for the hook, and i-- keeps the
     * scan on the element that shifts into the removed slot.
     */
    static void unregisterHook(String name, Hook h, Outbox.Filter f) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_COMMUNICATION, "Unregistering hook: " + name + ".");

        if (hooks.get(name) == null) {
            return;
        }
        for (int i = 0; i < hooks.get(name).size(); ++i) {
            if(hooks.get(name).get(i).hook == h) {
                if (f == null ||
                    hooks.get(name).get(i).filter == f) {
                    hooks.get(name).remove(i--);
                }
            }
        }
    }

    public static void performHook(String name, Map<String, Object> payload, Map<String, Object> options, Outbox.Callback callback) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_UNSPECIFIED, "Performing hook: " + name + ".");
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_UNSPECIFIED, "Performing hook: " + name +
            " with payload: " + payload + " and options: " + options + ".");

        // Null maps become empty ones, so hooks and filters never receive null.
        if (payload == null) {
            payload = new HashMap<String, Object>();
        }
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        List<HookAndFilter> hookAndFilterList = hooks.get(name);
        if (hookAndFilterList == null) {
            hookAndFilterList = new ArrayList<HookAndFilter>();
        }
        // End of the chain: it forwards only the first two arguments and ignores a call made with
        // fewer than two.
        Outbox.Callback currentCallback = new Outbox.Callback() {
            public void call(Throwable err, Object... args) {
                if (1 < args.length) {
                    callback.call(null, args[0], args[1]);
                }
            }
        };
        // Chain matching hooks so each one passes its result on to the next callback
        for (HookAndFilter hookAndFilter: hookAndFilterList) {
            // All filters are judged up front against the original payload and options, not
            // against what earlier hooks produce.
            if (hookAndFilter.filter == null || hookAndFilter.filter.call(payload, options)) {
                // Each match wraps the chain built so far, so the last registered hook runs first:
                // with hooks A then B, B runs, its callback runs A, and A's callback reaches the
                // caller.
                currentCallback = new Hookback(hookAndFilter.hook, currentCallback) {
                    public void call(Throwable err, Object... args) {
                        if (1 < args.length) {
                            // hook and callback here are this Hookback's own fields, meaning this
                            // link's hook and the next link, not the caller's callback.
                            hook.call((Map<String, Object>)args[0], (Map<String, Object>)args[1], callback);
                        }
                    }
                };
            }
        }
        currentCallback.call(null, payload, options);
    }

    public static interface Hook {
        public void call(Map<String, Object> payload, Map<String, Object> options, Outbox.Callback callback);
    }

    public static class Hookback implements Outbox.Callback {

        public Hook hook;
        public Outbox.Callback callback;

        public Hookback(Hook h, Outbox.Callback c) {
            hook = h;
            callback = c;
        }

        /**
         * Does nothing; performHook overrides it for each link.
         */
        public void call(Throwable err, Object... args) {
        }
    }
}
