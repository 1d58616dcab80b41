// Stand-in for a wearable accessory (a device) in relay mode: joins the relay stand-in as the app's peer and links through it.
package com.samsung.accessory.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.solvalor.relay.RelayServer;

/**
 * Logs in to com.solvalor.relay.RelayServer (line format there) with the app's account and answers
 * the app's negotiation as the app's SAScsCoreConnectionNegotiator defines it: ic-rq / nc-rq get
 * ic-rs / nc-rs, an ic-rs / nc-rs gets ic-cnf / nc-cnf, and the side that receives a *-cnf opens the
 * link (CONNECT); a link the app opens (INCOMING) is accepted. With --connect it asks for the first
 * link itself (ic-rq) when it sees the app online. Over a new link (ic-*) it runs SAAccessoryStub as
 * the side the app asked (peer description and authentication as server, then the sessions), and
 * over a resumed one (nc-*) the same accessory's sessions go on; with --link echo it sends every
 * framed frame back. Options: --relay-host H --relay-port P (7080) --peer ID (default: the
 * accessory's peer id) --app-peer ID --guid G --instance A --token T --connect 1 --link stub|echo,
 * and SAAccessoryStub's options for its part.
 */
public class SARelayAccessory {
    private final Map<String, String> mOptions = new HashMap<>();
    private final String[] mArgs;
    private Socket mControl;
    private Socket mLink;
    private boolean mAsked;
    private boolean mResumed;
    private SAAccessoryStub mAccessory;
    private Thread mServer;

    public SARelayAccessory(String[] args) {
        // Over the relay the app asks for the link: the accessory starts the peer description
        mArgs = new String[args.length + 2];
        mArgs[0] = "--pd";
        mArgs[1] = "server";
        System.arraycopy(args, 0, mArgs, 2, args.length);
        mOptions.put("relay-host", "127.0.0.1");
        mOptions.put("relay-port", "7080");
        mOptions.put("instance", "app");
        mOptions.put("token", "token");
        mOptions.put("link", "stub");
        for (int i = 0; i + 1 < args.length; i += 2) {
            mOptions.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        mOptions.putIfAbsent("peer", new SAAccessoryStub(args).peerId());
    }

    public String peerId() {
        return opt("peer");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        SARelayAccessory accessory = new SARelayAccessory(args);
        accessory.login();
        // as a program it runs until the relay ends its login
        accessory.mServer.join();
    }

    private String opt(String key) {
        return mOptions.get(key);
    }

    private static void log(String line) {
        System.out.println("[relay accessory] " + line);
    }

    /** Goes online; the relay's lines are answered on a thread of their own. */
    public synchronized void login() throws IOException {
        Socket s = new Socket(InetAddress.getByName(opt("relay-host")), Integer.parseInt(opt("relay-port")));
        send(s, "LOGIN " + opt("peer") + " " + opt("guid") + " " + opt("instance") + " " + opt("token"));
        mControl = s;
        Thread t = new Thread(() -> serve(s), "relay-accessory");
        t.setDaemon(true);
        t.start();
        mServer = t;
    }

    /** Goes offline: the link ends and the app sees the peer's presence go. */
    public synchronized void logout() throws IOException {
        send(mControl, "LOGOUT");
        mControl.close();
        if (mLink != null) {
            mLink.close();
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            for (String line; (line = RelayServer.readLine(in)) != null; ) {
                String[] a = line.split(" ", 4);
                if (a[0].equals("OK") || a[0].equals("ERR")) {
                    log("login " + line);
                } else if ((a[0].equals("ONLINE") || (a[0].equals("PEER") && a[2].equals("1")))
                        && a[1].equals(opt("app-peer")) && opt("connect") != null && !mAsked) {
                    mAsked = true;
                    sms(s, a[1], "ic-rq");
                } else if (a[0].equals("SMS")) {
                    log("SMS " + a[3] + " from " + a[1]);
                    String text = a[3].trim();
                    mResumed = text.startsWith("nc-");
                    if (text.endsWith("-rq")) {
                        sms(s, a[1], text.replace("-rq", "-rs"));
                    } else if (text.endsWith("-rs")) {
                        sms(s, a[1], text.replace("-rs", "-cnf"));
                    } else if (text.endsWith("-cnf")) {
                        link("CONNECT " + opt("peer") + " " + a[1]);
                    }
                } else if (a[0].equals("INCOMING")) {
                    link("ACCEPT " + a[1]);
                }
            }
        } catch (IOException e) {
            log("relay link ended: " + e);
        }
    }

    private void sms(Socket s, String to, String text) throws IOException {
        send(s, "SMS " + to + " " + text);
    }

    private void link(String first) throws IOException {
        Socket d = new Socket(mControl.getInetAddress(), mControl.getPort());
        send(d, first);
        String reply = RelayServer.readLine(d.getInputStream());
        if (!"OK".equals(reply)) {
            log("link refused: " + reply);
            d.close();
            return;
        }
        synchronized (this) {
            mLink = d;
        }
        log("linked to the app");
        Thread t = new Thread(() -> {
            try {
                if ("echo".equals(opt("link"))) {
                    echo(new DataInputStream(d.getInputStream()), d.getOutputStream());
                } else if (mResumed && mAccessory != null) {
                    mAccessory.resume(d.getInputStream(), d.getOutputStream());
                } else {
                    mAccessory = new SAAccessoryStub(mArgs);
                    mAccessory.run(d.getInputStream(), d.getOutputStream());
                }
            } catch (IOException e) {
                log("link ended: " + e);
            }
        }, "relay-accessory-link");
        t.setDaemon(true);
        t.start();
    }

    /** Frames (2-byte big-endian length, then the bytes) go back as they came. */
    private static void echo(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int length = in.readUnsignedShort();
            byte[] frame = new byte[2 + length];
            frame[0] = (byte) (length >> 8);
            frame[1] = (byte) length;
            in.readFully(frame, 2, length);
            out.write(frame);
            out.flush();
        }
    }

    private static void send(Socket s, String line) throws IOException {
        synchronized (s) {
            RelayServer.reply(s, line);
        }
    }
}
