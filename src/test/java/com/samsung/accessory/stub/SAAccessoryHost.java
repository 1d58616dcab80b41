package com.samsung.accessory.stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The accessory stand-in as its own program, run (as SAAppHost runs the app) where android.util.Log
 * works, since the project's frame codecs it calls log through it. Its options come in
 * -Dsa.accessory="--name Gear S --product SM-R800 ..." (with --relay-port, on the relay server); the test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SAAccessoryHost {
    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>();
        for (String option : System.getProperty("sa.accessory", "").trim().split("\\s+(?=--)")) {
            int space = option.indexOf(' ');
            if (space > 0) {
                args.add(option.substring(0, space));
                args.add(option.substring(space + 1).trim());
            }
        }
        if (args.contains("--relay-port")) {
            // the accessory as a peer on the relay server
            SARelayAccessory.main(args.toArray(new String[0]));
            return;
        }
        System.out.println("SAAccessoryHost: exit status " + new SAAccessoryStub(args.toArray(new String[0])).run());
    }
}
