package io.cylano.outbox;

import java.lang.ref.WeakReference;

// Holds an Inbox either strongly or through a weak reference.
class Holder {

    Outbox.Inbox strong = null;
    WeakReference<Outbox.Inbox> inbox;

    Holder(Outbox.Inbox i) {
        strong = i;
    }

    /**
     * Uses the strong reference when set, else the weak one.
     */
    Outbox.Inbox inbox() {
        return((strong != null) ? strong : inbox.get());
    }
}
