package io.cylano.outbox;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

class IOWrapper implements CompletedCallback, DataCallback {

    protected IOListener listener;
    protected AsyncSocket socket;
    // Counts connects and closes; a handshake that completes after a later one is left unused.
    protected volatile int attempts = 0;
    private static final boolean SSL = true;
    protected static SSLContext sslContext;
    protected static TrustManager[] trustManagers;

    static {
        // Trust managers come from the platform default keystore; a failure here aborts class
        // loading.
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            // The default algorithm should be available on all supported Android/JVM versions
            throw new RuntimeException(e);
        }
        try {
            tmf.init((KeyStore)null);
        } catch (KeyStoreException e) {
            // Passing null to init loads the default keystore
            throw new RuntimeException(e);
        }
        trustManagers = tmf.getTrustManagers();
        sslContext = AsyncSSLSocketWrapper.getDefaultSSLContext();
    }

    IOWrapper(IOListener l) {
        listener = l;
        socket = null;
    }

    void connect(String h, int p) {
        close();
        final int attempt = attempts;
        AsyncServer
            .getDefault()
            .connectSocket(h, p, new ConnectCallback() {
                public void onConnectCompleted(Exception ex, AsyncSocket as) {
                    // A failed connect returns without onDrop; the backoff chain that called
                    // open() schedules the next attempt.
                    if (ex != null || as == null) {
                        return;
                    }
                    // The handshake checks that the certificate names the host connected to.
                    SSLEngine engine = sslContext.createSSLEngine(h, p);
                    SSLParameters parameters = engine.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    engine.setSSLParameters(parameters);
                    AsyncSSLSocketWrapper.handshake(as, null, 0,
                        engine, trustManagers, null, true,
                        new AsyncSSLSocketWrapper.HandshakeCallback() {
                            public void onHandshakeCompleted(Exception e, final AsyncSSLSocket sslSocket) {
                                if (e == null) {
                                    // End and close both route to onCompleted, so onDrop can fire
                                    // twice per socket. Callbacks are set before socket is
                                    // published and onConnect runs.
                                    sslSocket.setEndCallback(IOWrapper.this);
                                    sslSocket.setClosedCallback(IOWrapper.this);
                                    sslSocket.setDataCallback(IOWrapper.this);
                                    PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_CONNECTION, "Socket connected.");
                                    // Posted like onInput and onDrop: a write made inside this
                                    // callback, within the handshake's own wrap, is dropped. The
                                    // socket is published on the main thread, where close() runs:
                                    // after a close() or connect() since, it is closed unused.
                                    Dispatch.runOnPreferedThread(new Runnable() {
                                        public void run() {
                                            if (attempt != attempts) {
                                                sslSocket.setEndCallback(null);
                                                sslSocket.setClosedCallback(null);
                                                sslSocket.close();
                                                return;
                                            }
                                            socket = sslSocket;
                                            listener.onConnect();
                                        }
                                    });
                                } else if (attempt == attempts) {
                                    close();
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Writes without a socket are dropped, not queued; Endpoint.put handles queuing.
     */
    void write(String s) {
        if (socket != null) {
            PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_CONNECTION, "Writing data to socket.");
            socket.write(ByteBuffer.wrap(s.getBytes()));
        }
    }

    void close() {
        attempts++;
        if (socket != null) {
            PPLog.log(PPLog.LOG_LEVEL_DEBUG, PPLog.LOG_CONTEXT_CONNECTION, "Closing socket.");
            // Callbacks are detached before closing so a locally closed socket does not trigger
            // onDrop and another reconnect.
            socket.setEndCallback(null);
            socket.setClosedCallback(null);
            socket.setDataCallback(null);
            socket.setWriteableCallback(null);
            socket.end();
            socket.close();
            socket = null;
        }
    }

    public void onDataAvailable(final DataEmitter emitter, ByteBufferList byteBufferList) {
        // Hand the received data to the listener on the main thread
        final String bytes = new String(byteBufferList.getAllByteArray());
        // Each chunk is converted and posted separately; framing across chunks is handled by
        // Endpoint.onInput. Data from a socket closed since it arrived is dropped, so a stopped
        // endpoint is not taken for online.
        Runnable r = new Runnable() {
            public void run() {
                if (emitter == socket)
                    listener.onInput(bytes);
            }
        };
        Dispatch.runOnPreferedThread(r);
    }

    /**
     * Called on end, close or error; the drop is handled on the main thread.
     */
    public void onCompleted(Exception ex) {
        Runnable r = new Runnable() {
            public void run() {
                listener.onDrop();
            }
        };
        Dispatch.runOnPreferedThread(r);
    }

}
