/*
 * Runs the REST-side tag jobs through Outbox against MessagingServer: register, exist, subscribe,
 * resolve, aliases, push registration and refusals. Each job's answer is read through
 * Harness.call, which waits for the callback and returns its error and first argument, so index 0
 * is the error and index 1 the result. MessagingServer keeps registered uids, groups and push ids,
 * which the tests read back.
 */
package io.cylano.outbox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The tag jobs on the REST side, run through Outbox against the stand-in server. */
public class TagsTest extends Harness {

    @Test
    public void registeredTagsExistUntilUnregistered() {
        start("#alice");
        assertNull(call(done -> Outbox.registerTag("#bob", done))[0]);
        // Index 1 is the callback's first argument, here the existence flag.
        assertEquals(true, call(done -> Outbox.tagExists("#bob", done))[1]);
        assertNull(call(done -> Outbox.unregisterTag("#bob", done))[0]);
        assertEquals(false, call(done -> Outbox.tagExists("#bob", done))[1]);
    }

    @Test
    public void tagsExistKeepsOnlyRegisteredTagsAndBadTagsThrowAtOnce() {
        start("#alice");
        // start registers #alice, while #nobody is never registered, so only #alice is kept.
        assertEquals(asList("#alice"), call(done -> Outbox.tagsExist(asList("#nobody", "#alice"), done))[1]);
        assertThrows(Util.BadlyFormedTagException.class, () -> Outbox.tagExists("alice", null));
        assertThrows(Util.BadlyFormedTagException.class, () -> Outbox.tagsExist(asList("#alice", "bob"), null));
    }

    @Test
    public void subscribedTagsResolveUnderTheirParentUntilUnsubscribed() {
        start("#alice");
        assertNull(call(done -> Outbox.subscribeTag("#bob", "#alice", done))[0]);
        // MessagingServer answers with Alice's own uid first and then the grouped ones, while the
        // test expects the callback to list only Bob's uid.
        assertEquals(asList(Outbox.hashIfTag("#bob")), call(done -> Outbox.resolveTag("#alice", done))[1]);
        assertNull(call(done -> Outbox.unsubscribeTag("#bob", "#alice", done))[0]);
        assertEquals(asList(), call(done -> Outbox.resolveTag("#alice", done))[1]);

        // With response removed from every received answer, resolveTag calls back with neither an
        // error nor uids.
        Hooks.afterReceive((p, o, next) -> { p.remove("response"); next.call(null, p, o); }, null);
        assertArrayEquals(new Object[]{null, null}, call(done -> Outbox.resolveTag("#alice", done)));
    }

    @Test
    public void startWithAliasRunsAsTheChildSendsAsTheParentAndHearsTheParentsTag() {
        setKeys(PBLC, PRVT);
        assertNull(call(done -> Outbox.startWithAlias("#phone", "#alice", done))[0]);
        String phone = Outbox.hashIfTag("#phone");
        await(() -> server.boundUids().contains(phone));
        List<Map<String, Object>> metas = new ArrayList<>();
        Outbox.attachInbox((pyld, meta, outbox) -> metas.add(meta), (pyld, meta) -> "#alice".equals(meta.get("to")));
        Outbox.put("#alice", map("n", "1"));
        await(() -> !metas.isEmpty());
        // from is the parent tag, while origin is the phone's uid, the uid its connection bound.
        assertEquals("#alice", metas.get(0).get("from"));
        assertEquals(phone, metas.get(0).get("origin"));
    }

    @Test
    public void pushRegistrationKeepsThePushIdWithItsDebugFlag() {
        String alice = start("#alice");
        assertNull(call(done -> Outbox.registerForPushNotifications("#alice", "push-1", true, done))[0]);
        // A true debug flag is sent as yes and false as no, and the second registration replaces
        // the first.
        assertEquals(map("pushid", "push-1", "debug", "yes"), server.pushes.get(alice));
        assertNull(call(done -> Outbox.registerForPushNotifications("#alice", "push-2", false, done))[0]);
        assertEquals(map("pushid", "push-2", "debug", "no"), server.pushes.get(alice));
    }

    @Test
    public void refusedRequestsReachTheCallbackAsOutboxExceptions() {
        start("#alice");
        Object[] refused = call(done -> Outbox.unregisterTag("#nobody", done));
        assertTrue(refused[0] instanceof Util.OutboxException);
        // MessagingServer's failure text for unit.del becomes the exception's message.
        assertEquals("Unknown uid: " + Outbox.hashIfTag("#nobody") + ".", ((Throwable) refused[0]).getMessage());
        Object[] resolved = call(done -> Outbox.resolveTag("#nobody", done));
        assertTrue(resolved[0] instanceof Util.OutboxException);
        // A refused resolve gives no uid list.
        assertNull(resolved[1]);
    }
}
