/*
 * Loads a client's policy XML as bytes through a process-wide singleton bound to an application
 * context. getInstance must be called before readXml. readXml looks the resource up by name in
 * that context's own package, so it reads the policy of the app whose context came first.
 */
package com.samsung.android.sdk.accessorymanager;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the connection-manager policy XML an accessory manager client ships as its raw resource
 * "accessory_policy", for SAPolicyManager.
 */
public class SAPolicyReader {
    private static SAPolicyReader sInstance = null;
    private final Context mContext;

    private SAPolicyReader(Context context) {
        mContext = context;
    }

    public static synchronized SAPolicyReader getInstance(Context context) {
        if (sInstance == null) {
            // Only the first call's context is kept, as its application context; later calls
            // ignore their argument.
            sInstance = new SAPolicyReader(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @throws RuntimeException when the client has no policy
     */
    public byte[] readXml() {
        Resources res = mContext.getResources();
        // getIdentifier returns 0 when no raw resource has that name.
        int id = res.getIdentifier("accessory_policy", "raw", mContext.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("No policy XML in " + mContext.getPackageName());
        }
        try (InputStream in = res.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies 1 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
