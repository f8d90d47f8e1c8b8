/*
 * Runs the cloud connection: on each connect it writes a raw route request and a bind packet, and
 * on the first input it queues probe and fetch, goes online and flushes the queue. Maps sent
 * through add pass the beforeSend hooks first, with meta as options.
 */
package io.cylano.outbox;

import java.util.HashMap;
import java.util.Map;

class Connection extends Endpoint {

    protected String ROUTE;
    protected Map BIND;

    Connection(String h, int p, String pb, String pv, String u) {
        super(h, p, pb, pv, u);
        meta.put("type", "connection");
        meta.put("endpoint", this);
        ROUTE = "GET /tcp/" + u + " HTTP/1.1\r\nHost: " + h + "\r\n\r\n";
        BIND = new HashMap<String, Object>();
        BIND.put("action", "bind");
        BIND.put("uid", u);
    }

    /**
     * Replaces Endpoint.onConnect, so online stays false and put() keeps queuing until the first
     * input.
     */
    public void onConnect() {
        wrapper.write(ROUTE);
        bypass(BIND);
    }

    public void onInput(String s) {
        // Only the first input after a connect enqueues probe and fetch; packets that reach put()
        // before online is set wait in the queue for the flush below.
        if ( !online ) {
            PPLog.log(PPLog.LOG_LEVEL_INFO, PPLog.LOG_CONTEXT_CONNECTION, "Cloud connected!");
            Map<String, Object> probe = new HashMap<String, Object>();
            Map<String, Object> fetch = new HashMap<String, Object>();
            probe.put("action", "probe");
            fetch.put("action", "fetch");
            add(probe);
            add(fetch);
        }
        super.onInput(s);
        online = true;
        cancel();
        flush();
    }

    protected void bypass(Map<String, Object> m) {
        wrapper.write(Util.toPacket(m, pblc, prvt));
    }

    void add(Map<String, Object> m) {
        Hooks.performHook("beforeSend", m, meta, new Outbox.Callback() {
            public void call(Throwable err, Object... args) {
                put(Util.toPacket((Map<String, Object>)args[0], pblc, prvt));
            }
        });
    }

    protected int getLength(String s) {
        return Util.getPacketLength(s);
    }

    protected String decapitate(String s) {
        return Util.stripMetaInfo(s);
    }

    protected String getPacket(String s) {
        return s.substring(0, length);
    }

    protected String getBuffer(String s) {
        return s.substring(length);
    }
}
