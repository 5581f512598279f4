package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Date;

/**
 * Inserts into CallLog.Calls; the label marks the entries as the app's. The log has no column for
 * the charge.
 */
public class AppCallLogger implements CallLogger
{
    private Context mContext;

    public AppCallLogger(Context context) {
        mContext = context;
    }

    @Override
    public void InsertCallLogCall(Date date, int type, String label, String number, String name, Long charge, Long duration) {
        Debug.Trace(this, "InsertCallLogCall - type=%d, number=%s, name=%s, charge=%s, duration=%s", type, number, name, charge, duration);

        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, date.getTime());
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM); // custom type: the label is shown
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, label);
        values.put(CallLog.Calls.DURATION, duration == null ? 0L : duration.longValue() / 1000);
        try {
            mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        } catch (RuntimeException e) {
            // no permission or no call log provider
            Log.e("MobileVoip", "InsertCallLogCall", e);
        }
    }
}
