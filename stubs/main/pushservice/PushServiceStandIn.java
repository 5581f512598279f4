// Stand-in for the push messaging service, which issues each app on each device a registration id: the
// service is not here, so the id of this app on this device is issued at once, worked out from the app's
// package name and the device's ANDROID_ID. No message is ever pushed.
package pushservice;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public final class PushServiceStandIn {
    private PushServiceStandIn() {
    }

    public static String registrationId(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((context.getPackageName() + "/" + device).getBytes()).toString();
    }
}
