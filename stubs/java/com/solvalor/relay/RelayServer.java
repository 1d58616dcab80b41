// Stand-in for the relay server (SCS) of the remote path: a small loopback TCP server, own wire format.
package com.solvalor.relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Peers log in with their account on a control connection and see the presence of the other peers
 * of the same account (guid); the server relays text messages ("SMS") between them and pairs
 * connections, whose bytes it pipes both ways. Lines are UTF-8 and end with '\n':
 * <pre>
 * control  C: LOGIN peerId guid instanceId token   S: OK | ERR code (-8: token refused)
 *          S: ONLINE peerId instanceId             (a peer online at login, before OK)
 *          S: PEER peerId 1|0 instanceId           (presence change)
 *          C: SMS toPeerId text                    S (to the peer): SMS fromPeerId fromInstanceId text
 *          C: NET type                             (network changed: presence announced again)
 *          C: PING                                 S: PONG  (keep-alive; a silent peer is dropped)
 *          C: LOGOUT
 *          S: INCOMING key fromPeerId fromInstanceId
 * data     C: CONNECT fromPeerId toPeerId          S: OK | ERR code (-2 peer offline, -6 no answer)
 *          C: ACCEPT key                           S: OK | ERR -1; after OK raw bytes both ways
 * </pre>
 * Start: java -cp ... com.solvalor.relay.RelayServer [port (7080)] [refused token ...]
 */
public class RelayServer {

    static final int KEEP_ALIVE_LIMIT_MS = 1500 * 1000;
    private static final int ACCEPT_TIMEOUT_SECONDS = 10;

    private final ServerSocket mServer;
    private final Map<String, Peer> mPeers = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Socket>> mPending = new ConcurrentHashMap<>();
    private final Set<String> mRefusedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mNextKey = new AtomicInteger();

    private static class Peer {
        final String id, guid, instance;
        final Socket socket;

        Peer(String id, String guid, String instance, Socket socket) {
            this.id = id;
            this.guid = guid;
            this.instance = instance;
            this.socket = socket;
        }

        synchronized void send(String line) {
            try {
                reply(socket, line);
            } catch (IOException e) {
                close(socket);
            }
        }
    }

    public RelayServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** The account sign-in stand-in accepts every token but these. */
    public void refuseToken(String token) {
        mRefusedTokens.add(token);
    }

    public RelayServer start() {
        spawn(() -> {
            try {
                while (true) {
                    Socket s = mServer.accept();
                    spawn(() -> serve(s));
                }
            } catch (IOException e) {
                // server closed
            }
        });
        return this;
    }

    public void stop() {
        close(mServer);
        for (Peer p : mPeers.values()) {
            close(p.socket);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        RelayServer server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7080);
        for (int i = 1; i < args.length; i++) {
            server.refuseToken(args[i]);
        }
        server.start();
        System.out.println("relay listening on " + server.mServer.getLocalSocketAddress());
        // its threads are daemons: it serves until the process is stopped
        Thread.currentThread().join();
    }

    private void serve(Socket s) {
        try {
            String[] a = readLine(s.getInputStream()).split(" ", 5);
            switch (a[0]) {
                case "LOGIN":
                    login(s, a);
                    break;
                case "CONNECT":
                    connect(s, a[1], a[2]);
                    break;
                case "ACCEPT":
                    CompletableFuture<Socket> pending = mPending.remove(a[1]);
                    if (pending == null || !pending.complete(s)) {
                        reply(s, "ERR -1");
                        close(s);
                    }
                    break;
                default:
                    close(s);
            }
        } catch (IOException | RuntimeException e) {
            close(s);
        }
    }

    private void login(Socket s, String[] a) throws IOException {
        if (a.length < 5 || a[4].isEmpty() || mRefusedTokens.contains(a[4])) {
            reply(s, "ERR -8");
            close(s);
            return;
        }
        Peer me = new Peer(a[1], a[2], a[3], s);
        for (Peer p : mPeers.values()) {
            if (!p.id.equals(me.id) && p.guid.equals(me.guid)) {
                me.send("ONLINE " + p.id + " " + p.instance);
            }
        }
        Peer old = mPeers.put(me.id, me);
        if (old != null) {
            close(old.socket);
        }
        me.send("OK");
        announce(me, 1);
        s.setSoTimeout(KEEP_ALIVE_LIMIT_MS);
        InputStream in = s.getInputStream();
        try {
            for (String line; (line = readLine(in)) != null; ) {
                String[] c = line.split(" ", 3);
                if (c[0].equals("SMS") && c.length == 3) {
                    Peer to = mPeers.get(c[1]);
                    if (to != null && to.guid.equals(me.guid)) {
                        to.send("SMS " + me.id + " " + me.instance + " " + c[2]);
                    }
                } else if (c[0].equals("PING")) {
                    me.send("PONG");
                } else if (c[0].equals("NET")) {
                    announce(me, 1);
                } else if (c[0].equals("LOGOUT")) {
                    break;
                }
            }
        } catch (IOException e) {
            // link lost or keep-alive missed
        } finally {
            close(s);
            if (mPeers.remove(me.id, me)) {
                announce(me, 0);
            }
        }
    }

    private void announce(Peer me, int status) {
        for (Peer p : mPeers.values()) {
            if (p != me && p.guid.equals(me.guid)) {
                p.send("PEER " + me.id + " " + status + " " + me.instance);
            }
        }
    }

    private void connect(Socket s, String from, String to) throws IOException {
        Peer caller = mPeers.get(from);
        Peer callee = mPeers.get(to);
        if (caller == null || callee == null || !callee.guid.equals(caller.guid)) {
            reply(s, "ERR -2");
            close(s);
            return;
        }
        String key = String.valueOf(mNextKey.incrementAndGet());
        CompletableFuture<Socket> pending = new CompletableFuture<>();
        mPending.put(key, pending);
        callee.send("INCOMING " + key + " " + caller.id + " " + caller.instance);
        Socket other;
        try {
            other = pending.get(ACCEPT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            mPending.remove(key);
            reply(s, "ERR -6");
            close(s);
            return;
        }
        reply(other, "OK");
        reply(s, "OK");
        spawn(() -> pipe(s, other));
        pipe(other, s);
    }

    /** Copies until either side ends, then closes both, so the other side reads the end. */
    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    public static void reply(Socket s, String line) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads one line byte by byte, so that no byte after it is taken from the stream. */
    public static String readLine(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("UTF-8");
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    static void spawn(Runnable r) {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }
}
