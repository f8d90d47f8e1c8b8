/*
 * Base for a reconnecting link: it queues packets while offline, retries opening on a growing
 * delay, and cuts incoming text into packets that are decoded, passed through the afterReceive
 * hooks and handed to Notifier. Subclasses supply the framing through getLength, decapitate,
 * getPacket and getBuffer, and the sending path through add. start begins the retry loop and stop
 * ends it.
 */
package io.cylano.outbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class Endpoint implements IOListener {

    protected IOWrapper wrapper;
    protected String host;
    protected int port;
    protected String pblc;
    protected String prvt;
    protected String user;
    protected List<String> queue;
    /**
     * Holds received text that is not yet framed; length is the size of the packet in progress
     * once its header is stripped, or -1 while the header is unread.
     */
    protected String buffer;
    protected int length;
    protected boolean online;
    /**
     * -1 means stopped; an odd value marks a running retry loop and an even value an idle or
     * cancelled one, and each pending retry carries the value it was scheduled under.
     */
    protected int looper;
    protected Map<String, Object> meta;
    /**
     * Shared counter that gives each endpoint a distinct id string in meta, starting at "1".
     */
    protected static int id = 1;

    Endpoint(String h, int po, String pb, String pv, String u) {
        host = h;
        port = po;
        pblc = pb;
        prvt = pv;
        user = u;
        queue = new ArrayList<String>();
        buffer = "";
        length = -1;
        online = false;
        looper = -1;
        wrapper = new IOWrapper(this);
        meta = new HashMap<String, Object>();
        meta.put("id", (id++) + "");
    }

    abstract void add(Map<String, Object> m);

    protected void open() {
        close();
        wrapper.connect(host, port);
    }

    protected void close() {
        online = false;
        wrapper.close();
    }

    protected void start() {
        looper = 0;
        backoff();
    }

    protected void stop() {
        looper = -1;
        close();
    }

    /**
     * Moves an odd looper to the next even value (1 becomes 2), so the pending retry, which was
     * scheduled with id 1, no longer matches and stops.
     */
    protected void cancel() {
        if (-1 < looper)
            looper += looper % 2;
    }

    protected void backoff() {
        backoff(-1, 0);
    }

    protected void backoff(int id, int wait) {
        if (-1 < looper) {
            int i;
            boolean swap;

            i = id;
            // A fresh call (id below 0) starts a new loop only when none is running; while a loop
            // runs (odd looper) the call does nothing.
            swap = (i < 0) && (looper % 2 == 0);
            if (swap)
                i = ++looper;
            if (i == looper) {
                id = i;
                // Delays grow 3, 6, 9 seconds and then stay at 9; wait is at least 3 here, so
                // every round opens the socket again.
                if (wait < 9)
                    wait += 3;
                if (1 < wait) {
                    PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_CONNECTION, "Trying to connect.");
                    open();
                }
                // HACK: vars not reassigned in anon runnable
                final int finalId = id;
                final int finalWait = wait;
                Runnable runnable = new Runnable() {
                    public void run() {
                        backoff(finalId, finalWait);
                    }
                };
                Dispatch.invokeLater(wait * 1000, runnable);
            }
        }
    }

    /**
     * Order is kept: queued strings are written first-in first-out by flush once online.
     */
    protected void put(String s) {
        if (online)
            wrapper.write(s);
        else
            queue.add(s);
    }

    protected void flush() {
        while (online && 0 < queue.size())
            wrapper.write(queue.remove(0));
    }

    public void onConnect() {
        PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_CONNECTION, "REST connected!");
        online = true;
        cancel();
        flush();
    }

    public void onInput(String s) {
        buffer += s;
        while (0 < buffer.length()) {
            // With no size known, it is read from the header; -1 means the header is incomplete,
            // so the loop breaks and waits for more input.
            if (length <= 0) {
                length = getLength(buffer);
                if (0 <= length)
                    buffer = decapitate(buffer);
            }
            if ((0 < length) && (length <= buffer.length())) {
                String str;
                Object obj;

                str = getPacket(buffer);
                buffer = getBuffer(buffer);
                length = -1;
                obj = Util.decode(str);
                // Each packet is decoded once without keys to spot a "bad access" error, then
                // decoded with the keys; only a Map result goes on to the hooks.
                if (DuckTest.get(String.class, obj, "error", "").equals("bad access"))
                    PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_CONNECTION, "BAD ACCESS (API keys)");
                obj = Util.fromPacket(str, pblc, prvt);
                Map<String, Object> m = DuckTest.get(Map.class, obj, null);
                if (m != null) {
                    Hooks.performHook("afterReceive", m, meta, new Outbox.Callback() {
                        public void call(Throwable err, Object... args) {
                            Notifier.notify((Map<String, Object>)args[0]);
                        }
                    });
                }
            } else {
                break;
            }
        }
    }

    public void onDrop() {
        // backoff() starts a new loop after a cancel; a loop that is already running carries on,
        // and a stopped endpoint stays closed.
        online = false;
        backoff();
    }

    protected abstract int getLength(String s);

    protected abstract String decapitate(String s);

    protected abstract String getPacket(String s);

    protected abstract String getBuffer(String s);
}
