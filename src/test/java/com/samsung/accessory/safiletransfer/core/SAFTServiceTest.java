/*
 * Exercises SAFTService through its bound ISAFTManager binder with no accessory attached: the
 * errors a send or an answer yields, the service's foreground state around a transfer, and the log
 * dump broadcast. setUp resets the process-wide SAFTManager, binds the framework and the service,
 * and registers a callback. next() returns whatever event the per-command receiver queues first.
 */
package com.samsung.accessory.safiletransfer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.samsung.accessory.SAHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * File transfer through the bound ISAFTManager binder, as a client app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SAFTServiceTest {
    private ISAFTManager mFT;
    private final LinkedBlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    /**
     * Passed to sendCommandV2, so the transfer's events come here even though setUp registered a
     * different receiver.
     */
    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            mEvents.add(new Object[] {resultCode, data.getString(SAFTManager.EXTRA_DATA)});
        }
    };

    @Before
    public void setUp() throws Exception {
        // the manager is process-wide: each test's application gets its own
        java.lang.reflect.Field manager = SAFTManager.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        manager.set(null, null);
        SAHost.bind("com.samsung.accessory.api.ISAFrameworkManagerV2");
        mFT = ISAFTManager.Stub.asInterface(SAHost.bind("com.samsung.accessory.ISAFTManager"));
        // The receiver registered here is never read; the test only requires the registration to
        // succeed.
        assertTrue(mFT.registerCallbackFacilitator(1, new ResultReceiver(null)));
    }

    @After
    public void tearDown() {
        SAHost.stop();
    }

    /**
     * Uses a fixed PeerId "peer" and ContainerId "agent", with the accessory id given by the
     * caller; FileSize, FileName and FileURI go only into OpCode 4.
     */
    private static String send(int opCode, String src, long accessoryId) throws Exception {
        JSONObject params = new JSONObject().put("SourcePath", src).put("DestinationPath", "/dest/" + new File(src).getName())
                .put("PeerId", "peer").put("ContainerId", "agent").put("AccessoryId", accessoryId);
        if (opCode == 4) {
            params.put("FileSize", new File(src).length()).put("FileName", new File(src).getName()).put("FileURI", "");
        }
        return new JSONObject().put("OpCode", opCode).put("Parameters", params).toString();
    }

    private static File file(int size) throws Exception {
        File file = File.createTempFile("ftsrc", ".txt");
        // Zero bytes of the given size; here only the file's existence and length are used.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static String command(int opCode, JSONObject params) throws Exception {
        return new JSONObject().put("OpCode", opCode).put("Parameters", params).toString();
    }

    private Object[] next() throws Exception {
        // Up to 500 polls with 20 ms of pumping each, about 10 s, returning the first event of any
        // code.
        for (int i = 0; i < 500; i++) {
            Object[] event = mEvents.poll();
            if (event != null) {
                return event;
            }
            SAHost.pump(20);
        }
        throw new AssertionError("no event");
    }

    /**
     * A missing source file gives 6 at once (OpCode 1); an accessory without the file-transfer
     * service gives -1 (no peer, OpCode 4). SAFTService is in the foreground while the transfer runs, and leaves it after.
     * Cancel all (OpCode 6) of an agent with no transfer and an answer (OpCode 2) to no file
     * request give 13.
     */
    @Test
    public void sendErrors() throws Exception {
        // OpCode 1 with a missing source reports 6 in the returned Bundle itself, with no event.
        Bundle missing = mFT.sendCommand(send(1, "/no/such/file.txt", 1));
        assertEquals(6, missing.getInt("errorCode"));
        // Accessory id 99 has no file-transfer service, so the error -1 arrives as an event for
        // the returned transaction id.
        int id = mFT.sendCommandV2(send(4, file(1000).getPath(), 99), mReceiver).getInt("transactionId");
        Object[] event = next();
        assertEquals(SAFTManager.RESULT_ERROR, event[0]);
        JSONObject error = new JSONObject((String) event[1]);
        assertEquals(id, error.getInt("id"));
        assertEquals(-1, error.getInt("errorCode"));
        // Up to 200 rounds until the service exists, has shown a foreground notification and has
        // left the foreground again. The shadow keeps the last notification id after the stop,
        // which the asserts below read.
        for (int i = 0; i < 200 && (SAHost.created(SAFTService.class.getName()) == null
                || shadowOf(SAHost.created(SAFTService.class.getName())).getLastForegroundNotificationId() == 0
                || !shadowOf(SAHost.created(SAFTService.class.getName())).isForegroundStopped()); i++) {
            SAHost.pump(20);
        }
        ShadowService service = shadowOf(SAHost.created(SAFTService.class.getName()));
        assertEquals(101, service.getLastForegroundNotificationId());
        assertTrue(service.isForegroundStopped());
        // 13 comes back both for a cancel-all whose agent has no transfer and for an answer to
        // request id 77, which was never made.
        assertEquals(13, mFT.sendCommand(command(6, new JSONObject().put("AgentId", "other"))).getInt("receiveStatus"));
        assertEquals(13, mFT.sendCommand(command(2, new JSONObject().put("id", 77).put("path", "/x").put("accepted", true)))
                .getInt("receiveStatus"));
    }

    /** The log dump broadcast copies the log to the dump folder, also after the clients unbound and bound again. */
    @Test
    public void logDump() throws Exception {
        // The action the service is bound by; an unbind with it ends that client's binding.
        Intent bind = new Intent("com.samsung.accessory.ISAFTManager");
        // A binding of another action got no receiver, so its unbind leaves the receiver alone
        SAHost.created(SAFTService.class.getName()).onUnbind(new Intent("other"));
        // Unbinding with the service's own action and then binding again checks that the broadcast
        // is still handled after a rebind.
        SAHost.created(SAFTService.class.getName()).onUnbind(bind);
        SAHost.bind("com.samsung.accessory.ISAFTManager");
        shadowOf(SAHost.app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The log the service copies, under the app's files folder.
        File log = new File(SAHost.app().getFilesDir(), "Android/SASPLog/dumpState-SASP.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "log line".getBytes());
        File dump = new File(SAHost.app().getExternalFilesDir(null), "log/dumpState-SASP.log");
        // Deletes any earlier dump, so only this broadcast's copy can pass.
        dump.delete();
        SAHost.app().sendBroadcast(new Intent("com.samsung.android.gearlog_sm_request"));
        // Polls up to 100 rounds until the dump holds at least the 8 bytes of "log line".
        for (int i = 0; i < 100 && dump.length() < "log line".length(); i++) {
            SAHost.pump(20);
        }
        assertTrue(new String(Files.readAllBytes(dump.toPath())).contains("log line"));
    }
}
