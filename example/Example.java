import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.cylano.outbox.Outbox;
import io.cylano.outbox.stubs.MessagingServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: starts the stand-in messaging server (stubs/), starts Outbox with a tag against it on
 * localhost, attaches an inbox and puts a message to its own tag, then prints what came back.
 * Robolectric is the Android host. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String pblc = "examplePublicKey0123456789abcdef";
        String prvt = "examplePrivateKey123456789abcdef";
        MessagingServer server = new MessagingServer(Collections.singletonMap(pblc, prvt));

        Map<String, Object> opts = new HashMap<>();
        opts.put("host", "localhost");
        opts.put("port", server.port());
        Outbox.setAPIKeys(pblc, prvt, opts);
        Outbox.startWithTag("#example", (ex, args) -> System.out.println("Started, error: " + ex));

        final Object[] received = new Object[1];
        Outbox.attachInbox((pyld, meta, outbox) -> {
            System.out.println("Came back: " + pyld + " from " + meta.get("from") + " to " + meta.get("to"));
            received[0] = pyld;
        }, (pyld, meta) -> "#example".equals(meta.get("to")));
        Map<String, Object> pyld = new HashMap<>();
        pyld.put("text", "Hello, outbox!");
        Outbox.put("#example", pyld);

        // Robolectric's main looper is paused: run what the sockets posted until the answer is in.
        for (int i = 0; i < 1000 && received[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Outbox.resign();
        server.close();
        if (received[0] == null) throw new AssertionError("Nothing came back.");
    }
}
