/*
 * HTTP request endpoint. add stamps the payload with the user, runs the beforeSend hook and passes
 * the rendered HTTP request to put. On the reading side, getLength decides whether a reply has a
 * plain length or uses chunked transfer encoding and records that in chunked, which decapitate,
 * getPacket and getBuffer then follow.
 */
package io.cylano.outbox;

import java.util.Map;

class Request extends Endpoint {
    protected boolean chunked = false;

    Request(String host, int port, String pblc, String prvt, String user) {
        super(host, port, pblc, prvt, user);
        meta.put("type", "request");
        meta.put("endpoint", this);
    }

    @Override
    public void add(Map<String, Object> pyld) {
        pyld.put("subject", user);
        Hooks.performHook("beforeSend", pyld, meta, new Outbox.Callback() {
            @Override
            public void call(Throwable ex, Object... args) {
                put(Util.renderHTTPRequest((Map<String, Object>) args[0], pblc, prvt, host + ":" + port));
            }
        });
    }

    @Override
    protected int getLength(String bytes) {
        int length = Util.getPacketLength(bytes);
        if (0 < length) {
            chunked = false;
        } else {
            length = Util.getEndOfChunkedTransferEncoding(bytes);
            if (0 < length) {
                chunked = true;
            }
        }
        return length;
    }

    @Override
    protected String decapitate(String bytes) {
        int before = bytes.length();

        bytes = Util.stripHeaders(bytes);

        if(chunked) {
            // In chunked mode, length is cut by the number of header characters removed, so it
            // keeps measuring from the start of the body: 300 with 120 header characters becomes
            // 180.
            length -= before - bytes.length();
        }

        return bytes;
    }

    @Override
    protected String getPacket(String bytes) {
        String packet = bytes.substring(0, length);

        if(chunked) {
            packet = Util.decodeChunkedTransferEncoding(packet);
        }

        return packet;
    }

    @Override
    protected String getBuffer(String bytes) {
        if (chunked) {
            return bytes.substring(length + 7);
        } else {
            return bytes.substring(length);
        }
    }
}
