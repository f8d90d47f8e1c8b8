package io.cylano.outbox;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.cylano.outbox.stubs.MessagingServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test under Robolectric against a fresh stand-in server, with the library's static
 * state (Outbox, Pool, Notifier, Hooks, History, Lifecycle) reset: one sandbox keeps statics.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String PBLC = "pblc0123456789abcdef0123456789ab";
    static final String PRVT = "prvt0123456789abcdef0123456789ab";

    MessagingServer server;
    final PrintStream err = System.err;

    @Before
    public void reset() throws Exception {
        Pool.endpoints.clear();
        Notifier.inboxes.clear();
        Hooks.hooks.clear();
        History.stop();
        History.ticket = null;
        Lifecycle.stop();
        Lifecycle.resigned = false;
        Outbox.running = false;
        Outbox.opts.clear();
        PPLog.setLogConditions(PPLog.LOG_LEVEL_ERROR, 0);
        server = new MessagingServer(Collections.singletonMap(PBLC, PRVT));
    }

    @After
    public void close() throws Exception {
        System.setErr(err);
        Outbox.resign();
        server.close();
    }

    void setKeys(String pblc, String prvt, Object... more) {
        Map<String, Object> opts = map("host", "localhost", "port", server.port());
        opts.putAll(map(more));
        Outbox.setAPIKeys(pblc, prvt, opts);
    }

    /** setAPIKeys against the stand-in, then startWithTag, waiting for its bind and its callback's null. */
    String start(String tag, Object... opts) {
        setKeys(PBLC, PRVT, opts);
        assertNull(call(done -> Outbox.startWithTag(tag, done))[0]);
        String uid = Outbox.hashIfTag(tag);
        await(() -> server.boundUids().contains(uid));
        return uid;
    }

    /** Sends a request and waits for its callback: the error and the first argument. */
    static Object[] call(Consumer<Outbox.Callback> request) {
        List<Object[]> calls = new ArrayList<>();
        request.accept(collect(calls));
        await(() -> !calls.isEmpty());
        return calls.get(0);
    }

    /** The payloads that reach #alice's tag from now on. */
    static List<Map<String, Object>> inboxOfAlice() {
        List<Map<String, Object>> got = new ArrayList<>();
        Outbox.attachInbox(inbox(got), (pyld, meta) -> "#alice".equals(meta.get("to")));
        return got;
    }

    /** meta that sends one message as another peer of this process. */
    static Map<String, Object> as(String tag) {
        return map("user", Outbox.hashIfTag(tag), "from", tag);
    }

    /**
     * Runs what the sockets posted to the paused main looper until done, for at most 15 s, moving
     * its clock on with real time so that backoff's delayed retries run as on a device.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("Timed out.");
    }

    /** Each call's error and first argument. */
    static Outbox.Callback collect(List<Object[]> calls) {
        return (ex, args) -> calls.add(new Object[]{ex, args.length > 0 ? args[0] : null});
    }

    static Outbox.Inbox inbox(List<Map<String, Object>> payloads) {
        return (pyld, meta, outbox) -> payloads.add(pyld);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Captures what SLF4J's simple logger writes to standard error, until the test ends. */
    ByteArrayOutputStream log() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        return out;
    }
}
