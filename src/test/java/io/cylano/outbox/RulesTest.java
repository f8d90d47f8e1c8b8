/*
 * Tests the pieces the jobs rest on, with no server traffic: packet framing and signing, the input
 * checks, MapJuggle's envelopes, hook order, Notifier filtering, DuckTest paths, Pool's keying and
 * frame cutting in the endpoints. The endpoint test feeds packets straight into onInput and reads
 * the result from a Notifier inbox, so Notifier and Pool state reset by Harness matters here.
 * Worked values (pack of 300, base64 and chunked samples) pin the exact encodings.
 */
package io.cylano.outbox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on, without the server. */
public class RulesTest extends Harness {

    @Test
    public void packetsAreReadBackAndAnyChangeFailsAuth() {
        // The test expects getPacketLength to give the length minus five: the frame prefix is one
        // marker character and four length letters, as MessagingServer reads it.
        String packet = Util.toPacket(map("text", "hi"), PBLC, PRVT);
        assertEquals(packet.length() - 5, Util.getPacketLength(packet));
        // Four characters are fewer than the five-character prefix, so the length comes back as
        // -1.
        assertEquals(-1, Util.getPacketLength(packet.substring(0, 4)));
        // The stripped, signed packet is what fromPacket checks and decodes.
        String signed = Util.stripMetaInfo(packet);
        assertEquals(map("text", "hi"), Util.fromPacket(signed, PBLC, PRVT));

        char[] changed = signed.toCharArray();
        // Flipping the low bit of a character near the end changes the signed body, so the HMAC no
        // longer matches and fromPacket gives null; a changed private key fails the same way.
        changed[signed.length() - 2] ^= 1;
        assertNull(Util.fromPacket(new String(changed), PBLC, PRVT));
        assertNull(Util.fromPacket(signed, PBLC, PRVT.replace('a', 'b')));
        // In the layout MessagingServer reads (marker, 40 hex HMAC digits, then the 32-character
        // public key), 72 characters end inside the key, so auth fails.
        assertFalse(Util.auth(signed.substring(0, 72), PBLC, PRVT));

        // 300 is 0x012C; its nibbles 0, 1, 2 and 12 map to a, b, c and m.
        assertEquals("abcm", Util.pack(300));
        assertEquals(300, Util.unpack("abcm"));
        // Standard base64 of these bytes has + and / and = padding; the encoding uses -, _ and .
        // in their place.
        assertEquals("Pj4-Pz4_fn4.", Util.base64Encode(">>>?>?~~"));
        assertEquals(">>>?>?~~", Util.base64Decode("Pj4-Pz4_fn4."));
        // Chunk sizes are in hex: 5 covers hello, 6 covers " world".
        assertEquals("hello world", Util.decodeChunkedTransferEncoding("5\r\nhello\r\n6\r\n world\r\n"));
    }

    @Test
    public void checksThrowOnBadValues() {
        Util.exceptionIfBadAPIKey(PBLC);
        // PBLC is 32 characters; with one more it is refused.
        assertThrows(Util.BadlyFormedAPIKeyException.class, () -> Util.exceptionIfBadAPIKey(PBLC + "c"));
        Util.exceptionIfBadTag("#ab");
        assertThrows(Util.BadlyFormedTagException.class, () -> Util.exceptionIfBadTag("ab"));
        Util.exceptionIfBadUID(Util.hashIfTag("#ab", PRVT));
        assertThrows(Util.BadlyFormedUIDException.class, () -> Util.exceptionIfBadUID("~ab"));
        // rest passes as a keyword where a uid is expected, but a tag does not.
        Util.exceptionIfBadUIDOrKeyword("rest");
        assertThrows(Util.OutboxException.class, () -> Util.exceptionIfBadUIDOrKeyword("#ab"));
        assertThrows(Util.BadlyFormedHostException.class, () -> Util.exceptionIfBadHost(""));
        // Ports run from 1 to 65535: 0 and 65536 are refused.
        Util.exceptionIfBadPort(65535);
        assertThrows(Util.BadlyFormedPortException.class, () -> Util.exceptionIfBadPort(0));
        assertThrows(Util.BadlyFormedPortException.class, () -> Util.exceptionIfBadPort(65536));
        // In the options check that follows, the from value ab lacks its #, and the test expects
        // that tag error, not one for the short pblc.
        assertThrows(Util.NullValueException.class, () -> Util.exceptionIfNullValue(null, "Null."));
        // Only the first bad option is reported.
        assertThrows(Util.BadlyFormedTagException.class, () -> Util.exceptionIfBadOptions(
                map("user", Util.hashIfTag("#ab", PRVT), "from", "ab", "pblc", "short")));
    }

    @Test
    public void mapJugglePacksAndUnpacksPeerEnvelopesAndServiceRequests() {
        // The arguments are payload, options, target, to and from: for a peer target the payload
        // is nested, the to option (#x) wins over the to argument, ttl and yourseq are copied,
        // push is left out and a myseq is generated.
        Map<String, Object> envelope = MapJuggle.pack(map("text", "hi"), map("to", "#x", "ttl", 5, "yourseq", "7"), "~peer", "#to", "#from");
        assertEquals(map("text", "hi"), envelope.get("payload"));
        assertEquals("~peer", envelope.get("target"));
        assertEquals("#x", envelope.get("to"));
        assertEquals("#from", envelope.get("from"));
        assertEquals(5, envelope.get("ttl"));
        assertFalse(envelope.containsKey("push"));
        assertEquals("7", envelope.get("yourseq"));
        assertNotNull(envelope.get("myseq"));
        // origin is set as a receiving side would see it, and unpack splits off the payload and
        // keeps the rest as options.
        envelope.put("origin", "~peer");
        MapJuggle.Maps maps = MapJuggle.unpack(envelope);
        assertEquals(map("text", "hi"), maps.payload);
        assertEquals("#x", maps.options.get("to"));
        assertFalse(maps.options.containsKey("payload"));

        // For the rest target the request is flat: the payload's keys and myseq are merged, with
        // no target, to or from.
        Map<String, Object> request = MapJuggle.pack(map("action", "unit.add"), map("myseq", "9"), "rest", "rest", "#from");
        assertEquals(map("action", "unit.add", "myseq", "9"), request);
        maps = MapJuggle.unpack(request);
        assertEquals(map("action", "unit.add"), maps.payload);
        assertEquals(map("myseq", "9"), maps.options);
    }

    @Test
    public void hooksRunLatestFirstSkipFilteredAndUnregisterByIdentity() {
        List<String> order = new ArrayList<>();
        Hooks.Hook a = (p, o, next) -> { order.add("a"); next.call(null, p, o); };
        Hooks.Hook b = (p, o, next) -> { order.add("b"); p.put("b", true); next.call(null, p, o); };
        Hooks.Hook c = (p, o, next) -> { order.add("c"); next.call(null, p, o); };
        Hooks.registerHook("x", a, null);
        Hooks.registerHook("x", b, null);
        // c is registered last but its filter refuses it, so b runs before a; b's change reaches
        // the final callback as its first argument.
        Hooks.registerHook("x", c, (p, o) -> false);
        List<Object[]> out = new ArrayList<>();
        Hooks.performHook("x", map(), null, collect(out));
        assertEquals(asList("b", "a"), order);
        assertEquals(map("b", true), out.get(0)[1]);

        // Unregistering with the same lambda instance removes b, leaving a alone to run.
        Hooks.unregisterHook("x", b, null);
        order.clear();
        Hooks.performHook("x", map(), null, collect(out));
        assertEquals(asList("a"), order);
    }

    @Test
    public void notifierFiltersRemovesAndNeverDeliversSystemMessages() {
        List<Map<String, Object>> all = new ArrayList<>(), some = new ArrayList<>();
        Outbox.Inbox filtered = inbox(some);
        Notifier.addInbox(inbox(all), null);
        Notifier.addInbox(filtered, (p, m) -> "b".equals(p.get("n")));
        // origin system reaches neither inbox, while origin rest is delivered like any other
        // message.
        Notifier.notify(map("n", "a"));
        Notifier.notify(map("n", "b", "origin", "rest"));
        Notifier.notify(map("n", "c", "origin", "system"));
        assertEquals(asList(map("n", "a"), map("n", "b", "origin", "rest")), all);
        assertEquals(asList(map("n", "b", "origin", "rest")), some);

        // After removal only the unfiltered inbox gets the next b.
        Notifier.removeInbox(filtered, null);
        Notifier.notify(map("n", "b"));
        assertEquals(3, all.size());
        assertEquals(1, some.size());
    }

    @Test
    public void duckTestWalksDottedPathsAndFallsBack() {
        Map<String, Object> nested = map("a", map("b", 1.0));
        // a.b walks the nested maps to 1.0; asking for a String there gives the default because
        // the value is a Double, and a missing key or a path through a non-map value also gives
        // the default.
        assertEquals((Object) 1.0, DuckTest.get(Double.class, nested, "a.b", null));
        assertEquals("d", DuckTest.get(String.class, nested, "a.b", "d"));
        assertEquals("d", DuckTest.get(String.class, nested, "a.x", "d"));
        assertEquals("d", DuckTest.get(String.class, nested, "a.b.c", "d"));
        // With a null source this three-argument form gives null.
        assertNull(DuckTest.get(String.class, null, 5));
    }

    @Test
    public void poolKeepsOneEndpointPerKeyAndKeysEveryTargetButRestAsCloud() {
        // cloud and any peer target share one Connection per uid, rest is matched without regard
        // to case and gets a Request, and uid ~v gets a new Connection, three endpoints in all.
        Endpoint cloud = Pool.getEndpoint("cloud", "localhost", server.port(), PBLC, PRVT, "~u");
        assertTrue(cloud instanceof Connection);
        assertSame(cloud, Pool.getEndpoint("~peer", "localhost", server.port(), PBLC, PRVT, "~u"));
        Endpoint rest = Pool.getEndpoint("REST", "localhost", server.port(), PBLC, PRVT, "~u");
        assertTrue(rest instanceof Request);
        assertSame(rest, Pool.getEndpoint("rest", "localhost", server.port(), PBLC, PRVT, "~u"));
        assertNotSame(cloud, Pool.getEndpoint("cloud", "localhost", server.port(), PBLC, PRVT, "~v"));
        assertEquals(3, Pool.getEndpoints().size());
    }

    @Test
    public void endpointsCutFramesSplitAcrossAndJoinedWithinChunks() {
        List<Map<String, Object>> got = new ArrayList<>();
        Notifier.addInbox(inbox(got), null);
        String one = Util.toPacket(map("n", "1"), PBLC, PRVT);
        String two = Util.toPacket(map("n", "2"), PBLC, PRVT);
        // The cut at 3 falls inside the first frame's prefix, and the cut at one.length()+10
        // inside the second packet, so the middle piece holds the end of one frame and the start
        // of the next.
        feed(new Connection("localhost", 1, PBLC, PRVT, "~u"), one + two, 3, one.length() + 10);
        assertEquals(asList(map("n", "1"), map("n", "2")), got);

        got.clear();
        String first = chunked(Util.stripMetaInfo(one)), second = chunked(Util.stripMetaInfo(two));
        // Each Request frame is a whole chunked HTTP answer: the cut at 10 falls in the status
        // line, and length minus 3 falls in the first answer's closing empty chunk.
        feed(new Request("localhost", 1, PBLC, PRVT, "~u"), first + second, 10, first.length() - 3);
        assertEquals(asList(map("n", "1"), map("n", "2")), got);
    }

    static void feed(Endpoint endpoint, String bytes, int cut, int cut2) {
        endpoint.onInput(bytes.substring(0, cut));
        endpoint.onInput(bytes.substring(cut, cut2));
        endpoint.onInput(bytes.substring(cut2));
    }

    /** An HTTP answer whose body comes in two chunks. */
    static String chunked(String body) {
        // The first chunk is exactly ten characters, sized a in hex, and the rest is sized by its
        // own hex length; the body must be longer than ten characters.
        return "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "a\r\n" + body.substring(0, 10) + "\r\n"
                + Integer.toHexString(body.length() - 10) + "\r\n" + body.substring(10) + "\r\n0\r\n\r\n";
    }
}
