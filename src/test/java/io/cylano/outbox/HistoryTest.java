/*
 * Tests history tickets, the activity lifecycle and token bookkeeping under Robolectric, against
 * MessagingServer. The history tests put messages, resign and resume, and drive the paused main
 * looper with await until an inbox list or the server's log reaches a given size. MessagingServer
 * gives each routed copy a rising ticket, and answers a fetch that carries a ticket with the
 * logged messages that came after it. The lifecycle tests start and stop a single activity through
 * a Robolectric controller.
 */
package io.cylano.outbox;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** History over fetch, Lifecycle, and the tickets that Tokens carry. */
public class HistoryTest extends Harness {

    @Test
    public void historySavesEachTicketAndFetchesWhatArrivedWhileAway() {
        List<Object[]> saved = new ArrayList<>();
        // History starts before start so its callback is in place for the first delivery; collect
        // stores each ticket it reports as the entry's second element.
        Outbox.startHistory(null, collect(saved));
        start("#alice");
        List<Map<String, Object>> got = inboxOfAlice();
        Outbox.put("#alice", map("n", "1"));
        await(() -> got.size() == 1);
        Outbox.resign();
        // While Alice is resigned these two puts go out on connections bound to Carol's uid, so
        // MessagingServer only logs the copies meant for Alice; waiting for three log entries
        // makes sure both are logged before resume.
        Outbox.put("#alice", map("n", "2"), as("#carol"));
        Outbox.put("#alice", map("n", "3"), as("#carol"));
        await(() -> server.logged.size() == 3);
        // The test expects resume to fetch messages 2 and 3, which were logged under later tickets
        // than message 1.
        Outbox.resume();
        await(() -> got.size() == 3);
        assertEquals(asList(map("n", "1"), map("n", "2"), map("n", "3")), got);
        // The tickets read 1, 2 and 3 because MessagingServer numbers every routed copy from one,
        // and these are the only three messages it has routed.
        assertEquals(asList("1", "2", "3"), asList(saved.get(0)[1], saved.get(1)[1], saved.get(2)[1]));
    }

    @Test
    public void theFirstFetchCarriesTheGivenTicketAndNoneAfterStopHistory() {
        List<Object> fetched = new ArrayList<>();
        // Records the ticket of every fetch request and passes the request on unchanged; the
        // filter keeps the hook off every other send.
        Hooks.beforeSend((p, o, next) -> {
            fetched.add(p.get("ticket"));
            next.call(null, p, o);
        }, (p, o) -> "fetch".equals(p.get("action")));
        List<Object[]> saved = new ArrayList<>();
        Outbox.startHistory("7", collect(saved));
        start("#alice");
        await(() -> fetched.size() == 1);
        assertEquals("7", fetched.get(0));
        List<Map<String, Object>> got = inboxOfAlice();
        Outbox.put("#alice", map("n", "1"));
        // Waiting for the saved ticket as well as the delivery makes sure message 1's ticket is
        // saved before history stops.
        await(() -> got.size() == 1 && saved.size() == 1);

        Outbox.stopHistory();
        Outbox.put("#alice", map("n", "2"));
        await(() -> got.size() == 2);
        Outbox.resign();
        Outbox.resume();
        await(() -> fetched.size() == 2);
        // After stopHistory, the fetch on resume is expected to carry no ticket, and message 2
        // must add no saved ticket.
        assertNull(fetched.get(1));
        assertEquals(1, saved.size());
    }

    @Test
    public void lifecycleResignsWhenTheLastActivityStopsAndResumesWhenOneStarts() {
        String alice = start("#alice");
        // create().start() makes this the only started activity, so stopping it leaves none
        // started, which the test expects to resign and unbind Alice.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        activity.stop();
        await(() -> server.boundUids().isEmpty());
        activity.start();
        await(() -> server.boundUids().contains(alice));

        Outbox.stopLifecycle();
        activity.stop();
        assertStillConnected();
    }

    @Test
    public void lifecycleFalseLeavesTheEndpointsToTheApp() {
        start("#alice", "lifecycle", false);
        Robolectric.buildActivity(Activity.class).create().start().stop();
        assertStillConnected();
    }

    /** A message put to oneself arrives only while the cloud connection is open. */
    void assertStillConnected() {
        List<Map<String, Object>> got = inboxOfAlice();
        Outbox.put("#alice", map("n", "1"));
        await(() -> got.size() == 1);
    }

    @Test
    public void tokensAcceptEachTokenOnceAndAConfirmationEndsTheResends() {
        // A token from alice is accepted by bob once only; bob's answer token, taken in by alice,
        // is expected to leave nothing to resend and to empty her queue.
        Tokens alice = new Tokens(), bob = new Tokens();
        String token = alice.output("m1");
        assertTrue(bob.input(token).ok);
        assertFalse(bob.input(token).ok);
        Tokens.InputResult answer = alice.input(bob.output("m2"));
        assertTrue(answer.ok);
        assertTrue(answer.resend.isEmpty());
        assertTrue(alice.getQueuedMessages().isEmpty());

        Tokens carol = new Tokens();
        // Sixty-four outputs fill carol's set of indexes, so the sixty-fifth throws and the set
        // shows 64 indexes in use.
        for (int i = 0; i < 64; i++) carol.output("m" + i);
        assertThrows(Util.OutboxException.class, () -> carol.output("m64"));
        assertEquals(64, carol.mine.getSetIndexes().size());

        Tickets tickets = new Tickets();
        // Indexes 3 and 63 must survive encode and a decode into a fresh Tickets.
        tickets.setIndex(3);
        tickets.setIndex(63);
        Tickets read = new Tickets();
        read.decode(tickets.encode());
        assertEquals(asList(3, 63), read.getSetIndexes());
    }
}
