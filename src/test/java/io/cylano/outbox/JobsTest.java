/*
 * Runs the messaging jobs through Outbox against MessagingServer: start, put, inboxes, hooks,
 * resign and resume, reconnection, refused handshakes and logging. Each test sets keys and starts
 * through Harness, then polls the paused main looper with await until an inbox list or the
 * server's bound uids show the outcome. Peers within this one process are made with as(tag), which
 * sends under another uid on its own connection.
 */
package io.cylano.outbox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The messaging jobs, run through Outbox against the stand-in server. */
public class JobsTest extends Harness {

    @Test
    public void startWithTagConnectsBindsAndRegisters() {
        String uid = start("#alice");
        assertTrue(server.units.contains(uid));
        assertTrue(server.boundUids().contains(uid));
    }

    @Test
    public void startAndPutRefuseBadSettings() {
        // The first two checks run before any setAPIKeys, so put is refused as not started and
        // startWithTag as having no keys; setKeys then checks key length, host and port at once.
        assertThrows(Util.OutboxException.class, () -> Outbox.put("#bob", map()));
        assertThrows(Util.BadlyFormedAPIKeyException.class, () -> Outbox.startWithTag("#alice"));
        assertThrows(Util.BadlyFormedAPIKeyException.class, () -> setKeys("short", PRVT));
        assertThrows(Util.BadlyFormedHostException.class, () -> setKeys(PBLC, PRVT, "host", ""));
        assertThrows(Util.BadlyFormedPortException.class, () -> setKeys(PBLC, PRVT, "port", 70000));
        setKeys(PBLC, PRVT);
        // With good keys, a tag without # is refused.
        assertThrows(Util.OutboxException.class, () -> Outbox.startWithTag("alice"));
        start("#alice");
        assertThrows(Util.NullValueException.class, () -> Outbox.put("#bob", null));
    }

    @Test
    public void putReachesThePeerWhoseReplyReachesTheSendersInbox() {
        String alice = start("#alice");
        List<Map<String, Object>> metas = new ArrayList<>(), replies = new ArrayList<>();
        // Alice's inbox answers every message addressed to #alice with pong, through the outbox it
        // is handed, and the test expects that answer to reach Bob's reply inbox.
        Outbox.attachInbox((pyld, meta, outbox) -> {
            metas.add(meta);
            outbox.put(map("text", "pong"), map(), null);
        }, (pyld, meta) -> "#alice".equals(meta.get("to")));
        // One process, two peers: Bob's message goes out on a second Connection bound to his uid.
        Outbox.put("#Alice", map("text", "ping"), as("#bob"), inbox(replies));
        // The put addresses #Alice while the filter matches only #alice, so the test expects the
        // to that arrives to read #alice.
        await(() -> !replies.isEmpty());
        assertEquals(asList(map("text", "pong")), replies);
        assertEquals("#bob", metas.get(0).get("from"));
        // origin is Bob's uid, because MessagingServer stamps each routed copy with the uid that
        // the sending connection bound.
        assertEquals(Outbox.hashIfTag("#bob"), metas.get(0).get("origin"));
        assertTrue(server.boundUids().containsAll(asList(alice, Outbox.hashIfTag("#bob"))));
    }

    @Test
    public void inboxesGetWhatTheirFiltersLetThroughUntilDetached() {
        start("#alice");
        List<Map<String, Object>> all = new ArrayList<>(), twos = new ArrayList<>();
        Outbox.Inbox everything = inbox(all);
        Outbox.attachInbox(everything);
        Outbox.attachInbox(inbox(twos), (pyld, meta) -> "2".equals(pyld.get("n")));
        Outbox.put("#alice", map("n", "1"));
        await(() -> all.size() == 1);
        Outbox.detachInbox(everything);
        Outbox.put("#alice", map("n", "2"));
        await(() -> twos.size() == 1);
        assertEquals(asList(map("n", "1")), all);
        assertEquals(asList(map("n", "2")), twos);
    }

    @Test
    public void eachHookChangesWhatIsSentOrDelivered() {
        start("#alice");
        Hooks.afterPut((p, o, next) -> { p.put("afterPut", 1); next.call(null, p, o); }, null);
        // The filter lets through only sends whose map holds a payload, so the cast always finds a
        // payload map.
        Hooks.beforeSend((p, o, next) -> {
            ((Map<String, Object>) p.get("payload")).put("beforeSend", 2);
            next.call(null, p, o);
        }, (p, o) -> p.containsKey("payload"));
        Hooks.afterReceive((p, o, next) -> { p.put("afterReceive", 3); next.call(null, p, o); }, null);
        Hooks.beforeNotify((p, o, next) -> { p.put("beforeNotify", o.get("afterReceive")); next.call(null, p, o); }, null);
        List<Map<String, Object>> got = inboxOfAlice();
        Outbox.put("#alice", map("n", "1"));
        await(() -> !got.isEmpty());
        // afterPut and beforeSend values come back as 1.0 and 2.0 because they crossed the wire as
        // JSON and Gson reads numbers as doubles. afterReceive's top-level key is expected to end
        // up among the options read by beforeNotify rather than in the payload, so beforeNotify
        // copies it as the integer 3.
        assertEquals(map("n", "1", "afterPut", 1.0, "beforeSend", 2.0, "beforeNotify", 3), got.get(0));
    }

    @Test
    public void resignClosesAndResumeReopensAndBackoffReconnectsADrop() {
        String alice = start("#alice");
        List<Map<String, Object>> got = inboxOfAlice();
        Outbox.resign();
        await(() -> server.boundUids().isEmpty());
        // This put is made while resigned; the test expects it to reach the inbox once resume
        // reconnects.
        Outbox.put("#alice", map("n", "1"));
        Outbox.resume();
        await(() -> got.size() == 1);

        // drop closes every client socket and clears the server's bindings, so Alice's uid only
        // shows as bound again once the client reconnects by itself.
        server.drop();
        await(() -> server.boundUids().contains(alice));
        Outbox.put("#alice", map("n", "2"));
        await(() -> got.size() == 2);
        assertEquals(asList(map("n", "1"), map("n", "2")), got);
    }

    @Test
    public void aHandshakeOutlivedByResignIsClosedUnbound() {
        setKeys(PBLC, PRVT);
        // The start is not awaited; resign follows at once, while the handshake may still be under
        // way.
        Outbox.startWithTag("#alice");
        Outbox.resign();
        assertOnlyBobBinds(as("#bob"));
    }

    @Test
    public void aServerWhoseCertificateNamesAnotherHostIsRefused() {
        // The stand-in's certificate names localhost alone.
        setKeys(PBLC, PRVT, "host", "127.0.0.1");
        Outbox.startWithTag("#alice");
        Map<String, Object> bob = as("#bob");
        // Bob's meta sets the host back to localhost, the name on the certificate, so only his
        // connection can pass the check.
        bob.put("host", "localhost");
        assertOnlyBobBinds(bob);
    }

    /** Bob's connection, opened after Alice's, binds; Alice's never does. */
    void assertOnlyBobBinds(Map<String, Object> bob) {
        Outbox.put("#bob", map("n", "1"), bob);
        await(() -> server.boundUids().contains(bob.get("user")));
        // This check runs after Bob's later connection has bound, which gives Alice's connection
        // at least as long to bind.
        assertFalse(server.boundUids().contains(Outbox.hashIfTag("#alice")));
    }

    @Test
    public void wrongKeysAreRefusedWithBadAccessAndNothingIsDelivered() {
        ByteArrayOutputStream log = log();
        // Connection-context lines at INFO and above go to standard error, where log() captures
        // them.
        Outbox.setLogLevelAndContextMask(Outbox.LOG_LEVEL_INFO, Outbox.LOG_CONTEXT_CONNECTION);
        // Public and private keys are swapped, so MessagingServer finds no private key for the
        // public-key field of the packet and answers bad access.
        setKeys(PRVT, PBLC);
        List<Map<String, Object>> got = new ArrayList<>();
        List<Object[]> started = new ArrayList<>();
        Outbox.attachInbox(inbox(got));
        Outbox.startWithTag("#alice", collect(started));
        Outbox.put("#alice", map("n", "1"));
        // Refused: bind, the put, probe and fetch on the cloud, and the registration on REST.
        await(() -> log.toString().split("BAD ACCESS \\(API keys\\)", -1).length == 6);
        assertTrue(got.isEmpty());
        // The start callback is never expected to run when the bind is refused.
        assertTrue(started.isEmpty());
        assertTrue(server.boundUids().isEmpty());
    }

    @Test
    public void logLinesReachSlf4jAtOrAboveTheLevelInAllowedContexts() {
        ByteArrayOutputStream log = log();
        // Only the local context is allowed at INFO: the test expects resign's line to get
        // through, while the attach and hook lines are held back under this level and mask.
        Outbox.setLogLevelAndContextMask(Outbox.LOG_LEVEL_INFO, Outbox.LOG_CONTEXT_LOCAL);
        Outbox.resign();
        Outbox.attachInbox(inbox(new ArrayList<>()));
        Hooks.afterPut((p, o, next) -> next.call(null, p, o), null);
        assertTrue(log.toString().contains("Outbox resigning temporarily"));
        assertFalse(log.toString().contains("Attaching inbox"));
        assertFalse(log.toString().contains("Registering hook"));
    }
}
