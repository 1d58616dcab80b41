// Stand-in for the native relay library (libSAP_sconeW_masi): its Java half, to which stubs/native hands SecLibJNI's natives.
package com.solvalor.relay;

import com.solvalor.seclib.ConnInfo;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibJNI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One core per process, logged in to RelayServer (wire format there) at the address the settings
 * scs.relay.host (default: loopback) and scs.relay.port (default: the config's service port) name.
 * Each native takes SecLibJNI's object first. Notifications reach SecLibJNI's private up-calls on
 * one backend thread, in order. Results: 0 or more on success; -21 relay unreachable, -22 no
 * answer, -8 token refused, -99 not logged in, -1 unknown connection; recv -3 timeout, -4 closed,
 * -5 i/o error.
 */
public final class RelayCore {

    private static final int LOGIN_TIMEOUT_MS = 10000;

    private static final Object LOCK = new Object();
    private static final ExecutorService sUpcalls = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "relay-core");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, PeerInfo> sPeers = new ConcurrentHashMap<>();
    private static final Map<Integer, Socket> sConns = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextConnId = new AtomicInteger();

    private static Socket sControl;
    private static volatile boolean sLoggedIn;
    private static SecLibJNI sJni;
    private static CoreConfig sConfig;

    private RelayCore() {
    }

    static int initializeCorei(SecLibJNI self, CoreConfig config) {
        terminateCore_exi(self);
        String host = System.getProperty("scs.relay.host");
        int port = Integer.getInteger("scs.relay.port", config.service_port);
        Socket s;
        String reply;
        try {
            s = new Socket(host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), port);
        } catch (IOException e) {
            return -21;
        }
        sConfig = config;
        try {
            s.setSoTimeout(LOGIN_TIMEOUT_MS);
            RelayServer.reply(s, "LOGIN " + config.peer_id + " " + config.guid + " " + config.instance_id
                    + " " + config.token);
            while ((reply = RelayServer.readLine(s.getInputStream())) != null && reply.startsWith("ONLINE ")) {
                String[] a = reply.split(" ");
                sPeers.put(a[1], peer(a[1], 1, a[2]));
            }
            s.setSoTimeout(0);
        } catch (IOException e) {
            RelayServer.close(s);
            return -22;
        }
        if (!"OK".equals(reply)) {
            RelayServer.close(s);
            sPeers.clear();
            return reply == null ? -22 : Integer.parseInt(reply.substring(4));
        }
        synchronized (LOCK) {
            sControl = s;
            sJni = self;
            sLoggedIn = true;
        }
        RelayServer.spawn(() -> readControl(s));
        return 0;
    }

    static int initializeCoreCachedi(SecLibJNI self, CoreConfig config) {
        return initializeCorei(self, config);
    }

    static int terminateCore_exi(SecLibJNI self) {
        Socket s;
        synchronized (LOCK) {
            s = sControl;
            sControl = null;
            sLoggedIn = false;
        }
        if (s != null) {
            send(s, "LOGOUT");
            RelayServer.close(s);
        }
        for (Integer id : sConns.keySet()) {
            closei(self, id, 0);
        }
        sPeers.clear();
        return 0;
    }

    static int networkChangedi(SecLibJNI self, char networkType) {
        return sendControl("NET " + (int) networkType);
    }

    static int sendKeepAlivei(SecLibJNI self, String groupId, int size, int flag, int msgId, int interval, int retry) {
        return sendControl("PING");
    }

    static int getStatusi(SecLibJNI self) {
        return sLoggedIn ? 1 : 0;
    }

    static boolean getIsLoggedini(SecLibJNI self) {
        return sLoggedIn;
    }

    static int getGroupListi(SecLibJNI self, Vector<String> groups) {
        if (sLoggedIn) {
            groups.add(sConfig.group_id);
        }
        return 0;
    }

    static int getGroupPeerListi(SecLibJNI self, String groupId, Vector<PeerInfo> peers) {
        for (PeerInfo p : sPeers.values()) {
            peers.add(copy(p));
        }
        return peers.size();
    }

    static int getPeerInfoi(SecLibJNI self, String groupId, String instanceId, String peerId, PeerInfo out) {
        PeerInfo p = sPeers.get(peerId);
        if (!sLoggedIn || p == null) {
            return -1;
        }
        out.peer_id = p.peer_id;
        out.group_id = p.group_id;
        out.instance_id = p.instance_id;
        out.peer_status = p.peer_status;
        return 0;
    }

    static int sendSMS_exi(SecLibJNI self, String groupId, String targetAppId, String peerId, String text, int length) {
        return sendControl("SMS " + peerId + " " + text.substring(0, Math.min(length, text.length())));
    }

    static int connecti(SecLibJNI self, String groupId, String targetAppId, String peerId, ConnInfo connInfo) {
        if (!sLoggedIn) {
            return -99;
        }
        Socket s = null;
        try {
            s = openData("CONNECT " + sConfig.peer_id + " " + peerId);
            String reply = RelayServer.readLine(s.getInputStream());
            if (!"OK".equals(reply)) {
                RelayServer.close(s);
                return reply == null ? -6 : Integer.parseInt(reply.substring(4));
            }
        } catch (IOException e) {
            if (s != null) {
                RelayServer.close(s);
            }
            return -6;
        }
        connInfo.conn_id = addConnection(s);
        connInfo.remote_peer_id = peerId;
        return connInfo.conn_id;
    }

    static int closei(SecLibJNI self, int connId, int channelType) {
        Socket s = sConns.remove(connId);
        if (s == null) {
            return -1;
        }
        RelayServer.close(s);
        return 0;
    }

    static int sendi(SecLibJNI self, int connId, byte[] data, int length, boolean encrypt, int timeout) {
        return write(connId, data, 0, length);
    }

    /** As SAScsCore calls it: the buffer's length, then start and count of the bytes to send. */
    static int sendoffseti(SecLibJNI self, int connId, byte[] data, int dataLength, int start, int count,
                           boolean encrypt, int timeout) {
        return write(connId, data, start, count);
    }

    static int recvi(SecLibJNI self, int connId, byte[] buffer, int maxLength, int timeout) {
        Socket s = sConns.get(connId);
        if (s == null) {
            return -1;
        }
        try {
            s.setSoTimeout(timeout);
            int n = s.getInputStream().read(buffer, 0, Math.min(maxLength, buffer.length));
            return n < 0 ? -4 : n;
        } catch (SocketTimeoutException e) {
            return -3;
        } catch (IOException e) {
            return s.isClosed() ? -4 : -5;
        }
    }

    private static int write(int connId, byte[] data, int start, int count) {
        Socket s = sConns.get(connId);
        if (s == null) {
            return -1;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(data, start, count);
            out.flush();
            return count;
        } catch (IOException e) {
            return -4;
        }
    }

    private static int addConnection(Socket s) {
        int id = sNextConnId.incrementAndGet();
        sConns.put(id, s);
        return id;
    }

    private static Socket openData(String first) throws IOException {
        Socket s = new Socket(sControl.getInetAddress(), sControl.getPort());
        RelayServer.reply(s, first);
        return s;
    }

    private static int sendControl(String line) {
        Socket s = sControl;
        return s != null && sLoggedIn && send(s, line) ? 0 : -99;
    }

    private static boolean send(Socket s, String line) {
        synchronized (s) {
            try {
                RelayServer.reply(s, line);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static void readControl(Socket s) {
        try {
            InputStream in = s.getInputStream();
            for (String line; (line = RelayServer.readLine(in)) != null; ) {
                String[] a = line.split(" ", 4);
                switch (a[0]) {
                    case "PEER":
                        PeerInfo p = peer(a[1], Integer.parseInt(a[2]), a[3]);
                        sPeers.put(a[1], p);
                        upcall("groupPeerStatusNotify", new Class<?>[] {PeerInfo.class}, copy(p));
                        break;
                    case "SMS":
                        upcall("smsNotifyEx", new Class<?>[] {String.class, String.class, String.class, String.class,
                                int.class}, a[1], sConfig.group_id, a[2], a[3], a[3].length());
                        break;
                    case "INCOMING":
                        Socket d = openData("ACCEPT " + a[1]);
                        if ("OK".equals(RelayServer.readLine(d.getInputStream()))) {
                            upcall("peerConnNotify", new Class<?>[] {PeerInfo.class, int.class, char.class},
                                    peer(a[2], 1, a[3]), addConnection(d), (char) 0);
                        } else {
                            RelayServer.close(d);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // link lost
        }
        boolean lost;
        synchronized (LOCK) {
            lost = sControl == s;
            if (lost) {
                sControl = null;
                sLoggedIn = false;
            }
        }
        if (lost) {
            sPeers.clear();
            upcall("presDisconnNotify", new Class<?>[] {int.class}, -4);
        }
    }

    private static PeerInfo peer(String id, int status, String instance) {
        PeerInfo p = new PeerInfo();
        p.peer_id = id;
        p.peer_status = (short) status;
        p.instance_id = instance;
        p.group_id = sConfig.group_id;
        return p;
    }

    private static PeerInfo copy(PeerInfo p) {
        return peer(p.peer_id, p.peer_status, p.instance_id);
    }

    private static void upcall(String name, Class<?>[] types, Object... args) {
        SecLibJNI jni = sJni;
        sUpcalls.execute(() -> {
            try {
                Method m = SecLibJNI.class.getDeclaredMethod(name, types);
                m.setAccessible(true);
                m.invoke(jni, args);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        });
    }
}
