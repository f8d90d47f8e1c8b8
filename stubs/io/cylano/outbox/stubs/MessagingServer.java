/*
 * STAND-IN for the cloud messaging server, which can't be had here. It serves the server's side of
 * ../shared/protocol.md on its own code, not through the library's Util or MapJuggle, so that a
 * fault in the client's format shows: TLS with the self-signed localhost key beside this file, the
 * cloud route (framed packets: bind, probe, fetch with tickets, routing to bound uids and their
 * groups with the myseq/yourseq swap) and the REST route (chunked answers to the unit.* and
 * gcm.register actions). It holds only the key pairs it is given and what it has been sent.
 * Tests and the example start it in-process on a free port of localhost.
 */
package io.cylano.outbox.stubs;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class MessagingServer {
    static final Gson GSON = new Gson();

    final Map<String, String> keys;
    final SSLServerSocket server;
    final List<Socket> sockets = new ArrayList<>();
    /** Registered uids (unit.add). */
    public final Set<String> units = new HashSet<>();
    /** parent uid to the uids grouped under it (unit.group). */
    public final Map<String, Set<String>> groups = new HashMap<>();
    /** uid to the pushid and debug flag of its gcm.register. */
    public final Map<String, Map<String, Object>> pushes = new HashMap<>();
    /** uid to the cloud connections bound to it. */
    final Map<String, List<Cloud>> bound = new HashMap<>();
    /** Every message delivered or due, per recipient: {uid, ticket, message}, in ticket order. */
    public final List<Object[]> logged = new ArrayList<>();
    long tickets = 0;

    /** keys maps each accepted public key to its private key. */
    public MessagingServer(Map<String, String> keys) throws Exception {
        this.keys = keys;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    synchronized (this) {
                        sockets.add(socket);
                    }
                    Thread serve = new Thread(() -> serve(socket));
                    serve.setDaemon(true);
                    serve.start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes every client's socket, as a server that goes away does; new ones are accepted. */
    public synchronized void drop() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        bound.clear();
    }

    public void close() throws IOException {
        server.close();
        drop();
    }

    /** The uids bound to a cloud connection now. */
    public synchronized Set<String> boundUids() {
        Set<String> uids = new HashSet<>();
        for (Map.Entry<String, List<Cloud>> entry : bound.entrySet()) {
            if (!entry.getValue().isEmpty()) uids.add(entry.getKey());
        }
        return uids;
    }

    void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String line = readLine(in);
            if (line.startsWith("GET /tcp/")) {
                while (!readLine(in).isEmpty()) {
                }
                Cloud cloud = new Cloud(out);
                try {
                    while (true) {
                        if (in.read() != '0') return;
                        String packet = read(in, unpack(read(in, 4)));
                        synchronized (this) {
                            onFrame(cloud, packet);
                        }
                    }
                } finally {
                    synchronized (this) {
                        if (cloud.uid != null) bound.getOrDefault(cloud.uid, new ArrayList<>()).remove(cloud);
                    }
                }
            }
            // The REST route keeps its connection open for further requests.
            while (line.startsWith("GET /packet/")) {
                while (!readLine(in).isEmpty()) {
                }
                String packet = line.substring(12, line.indexOf("?format=packet"));
                String body;
                synchronized (this) {
                    body = onRequest(packet);
                }
                String answer = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Type: text/plain\r\n\r\n"
                        + Integer.toHexString(body.length()) + "\r\n" + body + "\r\n0\r\n\r\n";
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                line = readLine(in);
            }
        } catch (IOException | RuntimeException gone) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One client's cloud connection: the uid it bound and the public key it signs with. */
    class Cloud {
        final OutputStream out;
        String uid, pblc;

        Cloud(OutputStream out) {
            this.out = out;
        }

        void send(String body) {
            String frame = "0" + pack(body.length()) + body;
            try {
                synchronized (out) {
                    out.write(frame.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            } catch (IOException gone) {
            }
        }

        void send(Map<String, Object> message) {
            send(sign(encode(message), pblc, keys.get(pblc)));
        }
    }

    void onFrame(Cloud cloud, String packet) {
        String pblc = authenticate(packet);
        if (pblc == null) {
            cloud.send(encode(map("error", "bad access")));
            return;
        }
        cloud.pblc = pblc;
        Map<String, Object> message = decode(packet.substring(86));
        Object action = message.get("action");
        if (message.containsKey("target")) {
            route(cloud.uid, message);
        } else if ("bind".equals(action)) {
            cloud.uid = (String) message.get("uid");
            bound.computeIfAbsent(cloud.uid, uid -> new ArrayList<>()).add(cloud);
            cloud.send(map("origin", "system", "action", "bind", "result", "success", "uid", cloud.uid));
        } else if ("probe".equals(action) || "fetch".equals(action)) {
            cloud.send(map("origin", "system", "action", action, "result", "success", "myseq", message.get("myseq")));
            Object ticket = message.get("ticket");
            if ("fetch".equals(action) && ticket != null) {
                long after = Long.parseLong((String) ticket);
                for (Object[] entry : logged) {
                    if (entry[0].equals(cloud.uid) && after < (Long) entry[1]) cloud.send((Map<String, Object>) entry[2]);
                }
            }
        } else {
            cloud.send(map("origin", "cloud", "result", "failure", "response", "Unknown action: " + action + ".", "myseq", message.get("myseq")));
        }
    }

    /** Delivers to the target and to every uid grouped under it, logging each copy under a ticket. */
    void route(String origin, Map<String, Object> message) {
        String target = (String) message.get("target");
        Set<String> uids = new LinkedHashSet<>();
        uids.add(target);
        uids.addAll(groups.getOrDefault(target, new HashSet<>()));
        for (String uid : uids) {
            Map<String, Object> copy = new HashMap<>(message);
            Object mine = copy.remove("myseq"), yours = copy.remove("yourseq");
            if (yours != null) copy.put("myseq", yours);
            if (mine != null) copy.put("yourseq", mine);
            copy.put("origin", origin);
            long ticket = ++tickets;
            copy.put("ticket", Long.toString(ticket));
            logged.add(new Object[]{uid, ticket, copy});
            for (Cloud cloud : bound.getOrDefault(uid, new ArrayList<>())) cloud.send(copy);
        }
    }

    String onRequest(String packet) {
        String pblc = authenticate(packet);
        if (pblc == null) return encode(map("error", "bad access"));
        Map<String, Object> request = decode(packet.substring(86));
        Object action = request.get("action");
        String uid = (String) request.get("uid");
        String parent = (String) request.get("parent");
        Object response = null;
        String failure = null;
        if ("unit.add".equals(action)) {
            units.add(uid);
        } else if ("unit.del".equals(action)) {
            if (!units.remove(uid)) failure = "Unknown uid: " + uid + ".";
        } else if ("unit.group".equals(action)) {
            groups.computeIfAbsent(parent, p -> new LinkedHashSet<>()).add(uid);
        } else if ("unit.break".equals(action)) {
            if (!groups.getOrDefault(parent, new HashSet<>()).remove(uid)) failure = "Not grouped: " + uid + " under " + parent + ".";
        } else if ("unit.resolve".equals(action)) {
            if (units.contains(uid) || groups.containsKey(uid)) {
                List<String> uids = new ArrayList<>();
                uids.add(uid);
                uids.addAll(groups.getOrDefault(uid, new HashSet<>()));
                response = map("uids", uids);
            } else {
                failure = "Unknown uid: " + uid + ".";
            }
        } else if ("unit.exist".equals(action)) {
            List<String> uids = new ArrayList<>();
            for (Object each : (List<?>) request.get("uids")) {
                if (units.contains(each)) uids.add((String) each);
            }
            response = map("uids", uids);
        } else if ("gcm.register".equals(action)) {
            if (units.contains(uid)) pushes.put(uid, map("pushid", request.get("pushid"), "debug", request.get("debug")));
            else failure = "Unknown uid: " + uid + ".";
        } else {
            failure = "Unknown action: " + action + ".";
        }
        Map<String, Object> answer = map("result", failure == null ? "success" : "failure", "myseq", request.get("myseq"));
        if (failure != null || response != null) answer.put("response", failure != null ? failure : response);
        return sign(encode(answer), pblc, keys.get(pblc));
    }

    /** The packet's public key when its HMAC, over all from index 41 on, is right; else null. */
    String authenticate(String packet) {
        if (packet.length() < 87 || packet.charAt(0) != '1') return null;
        String pblc = packet.substring(41, 73);
        String prvt = keys.get(pblc);
        return prvt != null && packet.substring(1, 41).equals(hmac(packet.substring(41), prvt)) ? pblc : null;
    }

    static String sign(String body, String pblc, String prvt) {
        String signed = pblc + System.currentTimeMillis() + body;
        return "1" + hmac(signed, prvt) + signed;
    }

    static String encode(Map<String, Object> message) {
        String base64 = Base64.getEncoder().encodeToString(GSON.toJson(message).getBytes(StandardCharsets.UTF_8));
        return "2" + base64.replace('+', '-').replace('/', '_').replace('=', '.');
    }

    static Map<String, Object> decode(String body) {
        String base64 = body.substring(1).replace('-', '+').replace('_', '/').replace('.', '=');
        return GSON.fromJson(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8), Map.class);
    }

    static String hmac(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Four letters 'a' to 'p', one per nibble of the 16-bit length. */
    static String pack(int length) {
        char[] letters = new char[4];
        for (int i = 0; i < 4; i++) letters[i] = (char) ('a' + ((length >> (12 - 4 * i)) & 0xf));
        return new String(letters);
    }

    static int unpack(String letters) {
        int length = 0;
        for (int i = 0; i < 4; i++) length = (length << 4) | (letters.charAt(i) - 'a');
        return length;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static String read(InputStream in, int count) throws IOException {
        byte[] bytes = in.readNBytes(count);
        if (bytes.length < count) throw new IOException("closed");
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
