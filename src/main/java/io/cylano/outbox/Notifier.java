/*
 * Holds the registered inboxes and delivers each received message to them. notify drops system
 * messages, splits the message into payload and options, and runs the beforeNotify hooks. It then
 * calls every inbox whose filter accepts the result, passing each one the same Outbox built from
 * that payload and options.
 */
package io.cylano.outbox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Notifier {

    public static class HolderAndFilter {
        Holder holder;
        Outbox.Filter filter;
    }

    /**
     * Entries stay in registration order; an inbox added twice is called twice.
     */
    static List<HolderAndFilter> inboxes = new ArrayList<HolderAndFilter>();

    static void addInbox(Outbox.Inbox inbox, Outbox.Filter filter) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_COMMUNICATION, "Adding inbox.");

        Holder holder = new Holder(inbox);
        HolderAndFilter holderAndFilter = new HolderAndFilter();
        holderAndFilter.holder = holder;
        holderAndFilter.filter = filter;
        inboxes.add(holderAndFilter);
    }

    /**
     * Matches inboxes by identity; a null filter removes every entry for the inbox, otherwise only
     * the entries that hold that exact filter.
     */
    static void removeInbox(Outbox.Inbox i, Outbox.Filter f) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_COMMUNICATION, "Removing inbox.");

        int removed = 0;
        int last = inboxes.size();
        for (int index = 0; index < inboxes.size(); index++) {
            Outbox.Inbox inbox = inboxes.get(index).holder.inbox();
            if (inbox == i) {
                if (f == null || inboxes.get(index).filter == f) {
                    // index-- keeps the scan on the entry that shifts into the removed slot.
                    inboxes.remove(index--);
                }
            }
        }
        removed = last - inboxes.size();

        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_COMMUNICATION, "Removed " + removed + " inbox(es).");
    }

    static void notify(Map<String, Object> payload) {
        PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_COMMUNICATION, "Notifying inboxes.");
        PPLog.log(PPLog.LOG_LEVEL_VERBOSE, PPLog.LOG_CONTEXT_COMMUNICATION, "Notifying inboxes with message: " + payload + ".");

        if (payload == null || "system".equals(payload.get("origin"))) {
            return;
        }
        MapJuggle.Maps maps = MapJuggle.unpack(payload);
        Hooks.performHook("beforeNotify", maps.payload, maps.options, new Outbox.Callback() {
            public void call(Throwable err, Object... args) {
                final Map<String, Object> payload = (Map<String, Object>) args[0];
                final Map<String, Object> options = (Map<String, Object>) args[1];
                Outbox outbox = new Outbox(payload, options);
                for (int i = 0; i < inboxes.size(); i++) {
                    Outbox.Inbox inbox = inboxes.get(i).holder.inbox();
                    // A holder that yields no inbox is pruned, with i-- keeping the scan in step;
                    // otherwise the filter judges the payload and options as the beforeNotify
                    // hooks left them.
                    if (inbox == null) {
                        inboxes.remove(i--);
                    } else if (inboxes.get(i).filter == null ||
                        inboxes.get(i).filter.call(payload, options)) {
                        inbox.call(payload, options, outbox);
                    }
                }
            }
        });
    }
}
