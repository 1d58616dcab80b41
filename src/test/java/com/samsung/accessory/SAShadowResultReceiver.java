package com.samsung.accessory;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: ResultReceiver.send as Android runs it. Robolectric's own shadow calls
 * onReceiveResult on the object it is given, so a receiver that went through a Parcel (as
 * SAGenericAdapter hands one to the framework) never reached the original.
 */
@Implements(ResultReceiver.class)
public class SAShadowResultReceiver {
    @RealObject
    private ResultReceiver mReal;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Shadow.directlyOn(mReal, ResultReceiver.class, "send", ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Bundle.class, resultData));
    }
}
