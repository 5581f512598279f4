// Stand-in for the push messaging client's com.google.android.gcm.GCMRegistrar: the messaging
// service is not here, so the registration id of this app on this device is issued at once, worked
// out from the app's package name and the device's ANDROID_ID. No message is ever pushed.
package com.google.android.gcm;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((context.getPackageName() + "/" + device).getBytes()).toString();
    }
}
