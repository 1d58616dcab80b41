/*
 * Drives the file-transfer service end to end under Robolectric. Each test boots SAHost, binds the
 * framework and SAFTService, and starts an SAAccessoryStub accessory on a thread of its own that
 * attaches with the file-transfer service. Commands go in as JSON strings through ISAFTManager.
 * Results come back through a ResultReceiver into a queue that next() drains by result code while
 * pumping SAHost. The tests check sent and received file contents against the accessory's folder,
 * cancels from either side, and the error codes for a dropped link and a setup timeout; client()
 * and accessory() run before any send, since send() reads the id that accessory() stores.
 */
package com.samsung.accessory.safiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;
import com.samsung.accessory.api.SAFrameworkAccessory;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.safiletransfer.core.ISAFTManager;
import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.accessory.server.SACapabilityManager;
import com.samsung.accessory.stub.SAAccessoryStub;
import com.samsung.accessory.stub.SAServicePeer;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.discovery.core.SAAccessoryManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * File transfer as a client app runs it: SAFTService bound by its action, the stand-in accessory
 * attached over Wi-Fi with its /system/filetransfer agent, files sent, received and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class SAFTTransferTest {
    /**
     * Runs each accessory's blocking run loop on its own thread; a test may start several, and
     * shutdownNow in stop() interrupts them all.
     */
    private final ExecutorService mAccessories = Executors.newCachedThreadPool();
    /**
     * Each entry is {result code, EXTRA_DATA JSON string}; it is a blocking queue because results
     * can be posted from threads other than the test thread.
     */
    private final LinkedBlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    /**
     * With a null Handler, send() calls onReceiveResult directly on the posting thread, so this
     * only queues the event for next() to read on the test thread.
     */
    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            mEvents.add(new Object[] {resultCode, data.getString(SAFTManager.EXTRA_DATA)});
        }
    };
    /**
     * Set by client(); every command in the tests goes through it, so client() must run before the
     * first command.
     */
    private ISAFTManager mFT;
    private File mFolder;
    private SAAccessoryStub mStub;
    /**
     * Set by accessory() to the id of the accessory it found attached; send() puts it into each
     * command as AccessoryId.
     */
    private long mAccessoryId;
    /** The agent id of the app's file-transfer consumer. */
    private String mConsumerAgent;

    @Before
    public void start() throws Exception {
        // the SDK's framework connection and the FT manager end with the process: earlier tests' are gone
        java.lang.reflect.Field sdk = SAAgentV2.class.getDeclaredField("sConnection");
        sdk.setAccessible(true);
        ((android.content.ServiceConnection) sdk.get(null)).onServiceDisconnected(null);
        java.lang.reflect.Field manager = SAFTManager.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        // A null sManager makes SAFTManager create a new manager for this test's application.
        manager.set(null, null);
        // Reports external storage as 100000 blocks, all of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ((WifiManager) SAHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // SAHost must be booted before bind(); the framework is bound here, before client() binds
        // SAFTService.
        SAHost.boot();
        SAHost.bind("com.samsung.accessory.api.ISAFrameworkManager");
        // Handed to every accessory as --ft-folder: files the accessory receives land here under
        // their file name, and offered.bin is written here for it to offer.
        mFolder = Files.createTempDirectory("ftpeer").toFile();
    }

    /** A client binds SAFTService and registers its callback. */
    private void client() throws Exception {
        mFT = ISAFTManager.Stub.asInterface(SAHost.bind("com.samsung.accessory.ISAFTManager"));
        // The registration must succeed; the OpCode 1 send in sendFile has no receiver of its own
        // and gets its completion through this one.
        assertTrue(mFT.registerCallbackFacilitator(1, mReceiver));
    }

    @After
    public void stop() {
        // shutdownNow interrupts the accessory threads, and SAHost.stop ends the host so start()
        // can boot it again.
        mAccessories.shutdownNow();
        SAHost.stop();
    }

    /** Starts the stand-in accessory with a file-transfer agent and waits until it is attached. */
    private void accessory(String local, String... options) {
        // The friendly name carries the local address, so each call with a new address gives an
        // accessory that the attach loop below can tell apart from earlier ones.
        List<String> args = new ArrayList<>(Arrays.asList("--name", "FT " + local, "--local", local, "--wait", "10",
                "--hold", "60", "--services", "/system/filetransfer", "--ft-folder", mFolder.getPath()));
        // Extra options such as --role, --ft-cancel-at or --ft-silent follow the defaults.
        args.addAll(Arrays.asList(options));
        mStub = new SAAccessoryStub(args.toArray(new String[0]));
        // The lambda uses a local copy: reading mStub inside the task could see the accessory of a
        // later accessory() call if the task starts late.
        SAAccessoryStub stub = mStub;
        mAccessories.submit(() -> stub.run());
        // Waits up to 10 s, pumping 50 ms between checks, for an accessory of this name whose
        // service list is not empty. Attachment counts only once its services are known.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (SAFrameworkAccessory acc : SAAccessoryManager.getInstance().getConnectedAccessories(255)) {
                if (("FT " + local).equals(acc.getFriendlyName()) && !acc.getService().isEmpty()) {
                    mAccessoryId = acc.getId();
                    return;
                }
            }
            SAHost.pump(50);
        }
        fail("accessory not attached");
    }

    /**
     * Builds a send command for src. For example, send(4, a 300000-byte first.bin) gives OpCode 4
     * with SourcePath, DestinationPath "/dest/first.bin", PeerId "1", ContainerId "client" and the
     * AccessoryId, plus FileSize 300000, FileName "first.bin" and an empty FileURI, which only
     * OpCode 4 carries.
     */
    private String send(int opCode, File src) throws Exception {
        JSONObject params = new JSONObject().put("SourcePath", src.getPath()).put("DestinationPath", "/dest/" + src.getName())
                .put("PeerId", "1").put("ContainerId", "client").put("AccessoryId", mAccessoryId);
        if (opCode == 4) {
            params.put("FileSize", src.length()).put("FileName", src.getName()).put("FileURI", "");
        }
        return new JSONObject().put("OpCode", opCode).put("Parameters", params).toString();
    }

    private static File file(String name, int size) throws Exception {
        // Each file gets its own temp directory so it keeps the exact name asked for, which the
        // accessory then uses in its folder.
        File file = new File(Files.createTempDirectory("ftsrc").toFile(), name);
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: two files of one size hold the same
        // bytes.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The next event of the given code (others before it are counted in skipped), as its JSON. */
    private JSONObject next(int code, int[] skipped) throws Exception {
        // Polls for up to 15 s, pumping SAHost 20 ms whenever the queue is empty. Events of other
        // codes are dropped, and counted in skipped[code] when skipped is given, so skipped must
        // be longer than every code that can arrive first (the tests pass new int[5]).
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object[] event = mEvents.poll();
            if (event == null) {
                SAHost.pump(20);
            } else if ((int) event[0] == code) {
                return new JSONObject((String) event[1]);
            } else if (skipped != null) {
                skipped[(int) event[0]]++;
            }
        }
        // Reached only on timeout, failing the test with the code that never came.
        throw new AssertionError("no event " + code);
    }

    /** A file sent with OpCode 4 and one with OpCode 1 arrive whole, with progress reports and completion. */
    @Test
    public void sendFile() throws Exception {
        client();
        accessory("127.0.0.51", "--role", "consumer");
        File first = file("first.bin", 300000);
        File second = file("second.txt", 70000);
        // sendCommandV2 returns the transaction id at once; the transfer's events arrive later
        // through the receiver.
        int id = mFT.sendCommandV2(send(4, first), mReceiver).getInt("transactionId");
        int[] skipped = new int[5];
        JSONObject complete = next(SAFTManager.RESULT_COMPLETE, skipped);
        assertEquals(id, complete.getInt("id"));
        // More than one progress event before completion shows the 300000 bytes moved in several
        // steps.
        assertTrue(skipped[SAFTManager.RESULT_PROGRESS] > 1);
        // The accessory writes the file into mFolder under its own name, not under the
        // DestinationPath given in the command.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(mFolder, "first.bin").toPath()));
        // OpCode 1 goes through sendCommand without a receiver of its own; its completion still
        // comes through the receiver that client() registered.
        int id2 = mFT.sendCommand(send(1, second)).getInt("transactionId");
        assertEquals(id2, next(SAFTManager.RESULT_COMPLETE, null).getInt("id"));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(mFolder, "second.txt").toPath()));
    }

    /** The accessory's connection to the app's file-transfer consumer, once it is up. */
    private SAServicePeer.Connection connectToConsumer() throws Exception {
        SAFrameworkServiceDescription sd = null;
        // Polls up to 10 s for the local service the app registered for FTConsumerImpl; its
        // component id, trimmed, is the agent id the accessory connects to.
        for (long end = System.currentTimeMillis() + 10000; sd == null && System.currentTimeMillis() < end; SAHost.pump(20)) {
            sd = SACapabilityManager.getInstance().getLocalService(SAHost.app().getPackageName(), FTConsumerImpl.class.getName());
        }
        String agent = sd.getComponentId().trim();
        // Opens the accessory's side of /system/filetransfer to that agent. Offers can be made
        // only once fileTransfer() is set, which the next loop waits for.
        SAServicePeer.Connection c = mStub.servicePeer().connect("/system/filetransfer", Integer.parseInt(agent), 100, 101);
        for (long end = System.currentTimeMillis() + 10000; c.fileTransfer() == null && System.currentTimeMillis() < end; ) {
            SAHost.pump(20);
        }
        assertTrue(c.isConnected());
        // Kept for offer(), which names the consumer agent each time.
        mConsumerAgent = agent;
        return c;
    }

    /**
     * The accessory connects to the app's consumer before any client came; a file it offers then
     * reaches the client as a file request; accepted (OpCode 5) it is
     * written whole to the path given, with progress and completion; rejected (OpCode 2) the
     * accessory hears the user's reason (9); accepted to a file that cannot be opened, it fails and
     * the next offer is asked again.
     */
    @Test
    public void receiveFile() throws Exception {
        accessory("127.0.0.52", "--role", "provider");
        File offered = new File(mFolder, "offered.bin");
        // 200000 random bytes are copied into the accessory's folder under the name it offers.
        Files.write(offered.toPath(), Files.readAllBytes(file("x", 200000).toPath()));
        // Connected before client() binds, so the consumer takes the connection with no client
        // present.
        SAServicePeer.Connection c = connectToConsumer();
        client();
        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        JSONObject request = next(SAFTManager.RESULT_FILE_REQUEST, null);
        assertEquals("offered.bin", request.getString("fileName"));
        assertEquals(200000, request.getLong("fileSize"));
        File dest = new File(Files.createTempDirectory("ftdest").toFile(), "got.bin");
        // The answer names the request by its id and gives the path to write to.
        JSONObject answer = new JSONObject().put("id", request.getInt("id")).put("path", dest.getPath()).put("accepted", true);
        // OpCode 5 with accepted true answers the request, and receiveStatus 0 is returned at
        // once. The file then arrives with progress and completion.
        assertEquals(0, mFT.sendCommand(new JSONObject().put("OpCode", 5).put("Parameters", answer).toString())
                .getInt("receiveStatus"));
        int[] skipped = new int[5];
        JSONObject complete = next(SAFTManager.RESULT_COMPLETE, skipped);
        assertEquals(request.getInt("id"), complete.getInt("id"));
        assertTrue(skipped[SAFTManager.RESULT_PROGRESS] > 1);
        assertArrayEquals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(dest.toPath()));

        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        request = next(SAFTManager.RESULT_FILE_REQUEST, null);
        // The second offer gets a new request id; this time the answer declines with OpCode 2 and
        // accepted false.
        answer = new JSONObject().put("id", request.getInt("id")).put("path", dest.getPath() + "2").put("accepted", false);
        assertEquals(0, mFT.sendCommand(new JSONObject().put("OpCode", 2).put("Parameters", answer).toString())
                .getInt("receiveStatus"));
        // The client is told 9. The loop below waits up to 5 s until the accessory records the
        // refusal it received, which is also 9.
        assertEquals(9, next(SAFTManager.RESULT_ERROR, null).getInt("errorCode"));
        for (long end = System.currentTimeMillis() + 5000; c.fileTransfer().refusal() < 0 && System.currentTimeMillis() < end; ) {
            SAHost.pump(20);
        }
        assertEquals(9, c.fileTransfer().refusal());

        // An accept whose file cannot be opened fails (1) and leaves the consumer free for the next offer
        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        request = next(SAFTManager.RESULT_FILE_REQUEST, null);
        answer = new JSONObject().put("id", request.getInt("id")).put("path", "file://" + dest.getParent() + "/missing/got.bin")
                .put("accepted", true);
        mFT.sendCommand(new JSONObject().put("OpCode", 5).put("Parameters", answer).toString());
        // The failure ends that request with 1, and the following offer still reaches the client
        // as a new request.
        assertEquals(1, next(SAFTManager.RESULT_ERROR, null).getInt("errorCode"));
        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        assertEquals("offered.bin", next(SAFTManager.RESULT_FILE_REQUEST, null).getString("fileName"));
    }

    private static String command(int opCode, String key, Object value) throws Exception {
        // command(3, "TransactionId", id) gives {"OpCode":3,"Parameters":{"TransactionId":id}}.
        return new JSONObject().put("OpCode", opCode).put("Parameters", new JSONObject().put(key, value)).toString();
    }

    /**
     * The client cancels a file being sent (OpCode 3), then every transfer of its agent (OpCode 6:
     * the one sending and the one queued), then a file being received (OpCode 3): each ends with
     * the user's reason 9 and the accessory keeps no whole file.
     */
    @Test
    public void cancelFromClient() throws Exception {
        client();
        accessory("127.0.0.53", "--role", "consumer");
        // 3000000 bytes keep the send running long enough for the cancel to arrive after the first
        // progress event.
        File big = file("big.bin", 3000000);
        int id = mFT.sendCommandV2(send(4, big), mReceiver).getInt("transactionId");
        // Waiting for the first progress event makes sure the cancel meets a transfer already
        // moving.
        assertEquals(id, next(SAFTManager.RESULT_PROGRESS, null).getInt("id"));
        mFT.sendCommand(command(3, "TransactionId", id));
        JSONObject error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(id, error.getInt("id"));
        assertEquals(9, error.getInt("errorCode"));
        // The accessory keeps only part of the file.
        assertTrue(new File(mFolder, "big.bin").length() < big.length());

        int sending = mFT.sendCommandV2(send(4, big), mReceiver).getInt("transactionId");
        // The second send is queued behind the first, which is still sending.
        int queued = mFT.sendCommandV2(send(4, file("queued.bin", 1000)), mReceiver).getInt("transactionId");
        assertEquals(sending, next(SAFTManager.RESULT_PROGRESS, null).getInt("id"));
        // Cancel-all for AgentId "client", the ContainerId that every send() uses.
        assertEquals(0, mFT.sendCommand(command(6, "AgentId", "client")).getInt("receiveStatus"));
        // The queued transfer is reported in one RESULT_MULTIPLE_ERROR whose id is an array,
        // before the sending one gets its own RESULT_ERROR; both carry 9.
        JSONObject all = next(SAFTManager.RESULT_MULTIPLE_ERROR, null);
        assertEquals(queued, all.getJSONArray("id").getInt(0));
        assertEquals(9, all.getInt("errorCode"));
        error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(sending, error.getInt("id"));
        assertEquals(9, error.getInt("errorCode"));
        // The queued file never reached the accessory.
        assertTrue(!new File(mFolder, "queued.bin").exists());

        File offered = new File(mFolder, "offered.bin");
        // The accessory offers the 3000000-byte file, so the received transfer also lasts long
        // enough to cancel.
        Files.copy(big.toPath(), offered.toPath());
        SAServicePeer.Connection c = connectToConsumer();
        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        int received = next(SAFTManager.RESULT_FILE_REQUEST, null).getInt("id");
        File dest = new File(Files.createTempDirectory("ftdest").toFile(), "got.bin");
        // OpCode 2 with accepted true accepts the request.
        mFT.sendCommand(new JSONObject().put("OpCode", 2).put("Parameters", new JSONObject().put("id", received)
                .put("path", dest.getPath()).put("accepted", true)).toString());
        assertEquals(received, next(SAFTManager.RESULT_PROGRESS, null).getInt("id"));
        mFT.sendCommand(command(3, "TransactionId", received));
        error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(received, error.getInt("id"));
        assertEquals(9, error.getInt("errorCode"));
        // The cancelled receive leaves no partial file at the destination.
        assertTrue(!dest.exists());
    }

    /**
     * The accessory cancels a file it receives and one it sends once 100000 bytes moved: the
     * client hears its reason 9, and the partly received file is removed.
     */
    @Test
    public void cancelFromAccessory() throws Exception {
        client();
        // --ft-cancel-at 100000 makes the accessory cancel a transfer once 100000 bytes have
        // moved, both for the file it receives and the one it sends.
        accessory("127.0.0.54", "--role", "consumer", "--ft-cancel-at", "100000");
        File big = file("big.bin", 1000000);
        // No cancel command is sent: the error comes from the accessory's own cancel.
        int id = mFT.sendCommandV2(send(4, big), mReceiver).getInt("transactionId");
        JSONObject error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(id, error.getInt("id"));
        assertEquals(9, error.getInt("errorCode"));

        Files.copy(big.toPath(), new File(mFolder, "offered.bin").toPath());
        SAServicePeer.Connection c = connectToConsumer();
        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        int received = next(SAFTManager.RESULT_FILE_REQUEST, null).getInt("id");
        File dest = new File(Files.createTempDirectory("ftdest").toFile(), "got.bin");
        mFT.sendCommand(new JSONObject().put("OpCode", 2).put("Parameters", new JSONObject().put("id", received)
                .put("path", dest.getPath()).put("accepted", true)).toString());
        error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(received, error.getInt("id"));
        assertEquals(9, error.getInt("errorCode"));
        // dest's folder is a fresh temp directory, so an empty listing shows the partial got.bin
        // was removed.
        assertEquals(0, dest.getParentFile().list().length);
    }

    /**
     * A link lost while a file is sent (5, or 1 if a write fails first) and while one is received gives 5; an
     * accessory that never answers the setup request gives 4 (timeout) once the Wi-Fi setup time
     * (30 s) has passed.
     */
    @Test
    public void connectionLostAndTimeout() throws Exception {
        client();
        accessory("127.0.0.55", "--role", "consumer");
        File big = file("big.bin", 3000000);
        int id = mFT.sendCommandV2(send(4, big), mReceiver).getInt("transactionId");
        // The link is dropped only once the send is moving.
        assertEquals(id, next(SAFTManager.RESULT_PROGRESS, null).getInt("id"));
        // mStub is this accessory; the next accessory() call replaces it with a new one at another
        // address.
        mStub.drop();
        JSONObject error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(id, error.getInt("id"));
        // the sender's next write may fail (1) before the connection loss (5) is reported
        assertTrue(error.toString(), error.getInt("errorCode") == 5 || error.getInt("errorCode") == 1);

        accessory("127.0.0.56", "--role", "provider");
        Files.copy(big.toPath(), new File(mFolder, "offered.bin").toPath());
        SAServicePeer.Connection c = connectToConsumer();
        c.fileTransfer().offer("offered.bin", mConsumerAgent);
        int received = next(SAFTManager.RESULT_FILE_REQUEST, null).getInt("id");
        File dest = new File(Files.createTempDirectory("ftdest").toFile(), "got.bin");
        mFT.sendCommand(new JSONObject().put("OpCode", 2).put("Parameters", new JSONObject().put("id", received)
                .put("path", dest.getPath()).put("accepted", true)).toString());
        assertEquals(received, next(SAFTManager.RESULT_PROGRESS, null).getInt("id"));
        // A drop during a receive reports 5 only, with no write-failure alternative.
        mStub.drop();
        error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(received, error.getInt("id"));
        assertEquals(5, error.getInt("errorCode"));

        // --ft-silent 1 makes the accessory take the setup request without answering it.
        accessory("127.0.0.57", "--role", "consumer", "--ft-silent", "1");
        id = mFT.sendCommandV2(send(4, file("small.bin", 1000)), mReceiver).getInt("transactionId");
        // Waits up to 10 s until the accessory's file-transfer connection exists and has received
        // something, so the setup request is out before the clock is moved; c is reassigned here.
        for (long end = System.currentTimeMillis() + 10000; (c = mStub.servicePeer().connection("/system/filetransfer")) == null
                || c.received().isEmpty(); ) {
            assertTrue(System.currentTimeMillis() < end);
            SAHost.pump(20);
        }
        // Advances the main looper's clock by 31 s, one second past the 30 s Wi-Fi setup time, so
        // the pending timeout fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        error = next(SAFTManager.RESULT_ERROR, null);
        assertEquals(id, error.getInt("id"));
        assertEquals(4, error.getInt("errorCode"));
    }
}
