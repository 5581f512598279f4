/*
 * Persists sent SMS messages in a SQLite table and reads them back per number. Insert writes a row
 * and stores the generated row id in the Sms. UpdateResult later needs that id to rewrite only the
 * result column. GetSms rebuilds Sms objects from the rows. Enums are stored by name() and
 * restored with valueOf, so renaming a Result or Direction constant makes existing rows fail to
 * load. Every method is synchronized on the instance.
 */
package shared.MobileVoip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The sent SMS messages and their results, kept in the database "sms.db". Instances on the same
 * context share the data; each call opens and closes the database.
 */
public class SmsStorage
{
    public static class Sms
    {
        public enum Result { sendRequestSuccess, sendRequestFailed, sendResponseSuccess, sendResponseFailed }

        public enum Direction { outgoing }

        /** Row id; -1 until inserted. */
        public long mId = -1;
        public PhoneAddress mAddress;
        public Date mDate;
        public String mText;
        public Result mResult;
        public Direction mDirection;

        public Sms(PhoneAddress address, Date date, String text, Result result, Direction direction) {
            mAddress = address;
            mDate = date;
            mText = text;
            mResult = result;
            mDirection = direction;
        }
    }

    private static final String TABLE = "sms";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1; onUpgrade does nothing, so raising this number leaves the old
            // table as it is.
            super(context, "sms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // address holds the number string and date the epoch milliseconds from Date.getTime;
            // result and direction hold enum names.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, text TEXT, result TEXT, direction TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private final Helper mHelper;

    public SmsStorage(Context context) {
        mHelper = new Helper(context);
    }

    /**
     * Stores the message and sets its mId.
     */
    public synchronized void Insert(Sms sms) {
        ContentValues values = new ContentValues();
        values.put("address", sms.mAddress.GetPhoneNumber());
        values.put("date", sms.mDate.getTime());
        values.put("text", sms.mText);
        values.put("result", sms.mResult.name());
        values.put("direction", sms.mDirection.name());
        try {
            // SQLiteDatabase.insert returns -1 on error, so in that case mId stays -1, the same as
            // an Sms that was never inserted.
            sms.mId = mHelper.getWritableDatabase().insert(TABLE, null, values);
        } finally {
            mHelper.close();
        }
    }

    public synchronized void UpdateResult(Sms sms) {
        ContentValues values = new ContentValues();
        values.put("result", sms.mResult.name());
        try {
            // Matches by mId, so an Sms still at -1 updates no row.
            mHelper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { Long.toString(sms.mId) });
        } finally {
            mHelper.close();
        }
    }

    /**
     * The messages to one number, oldest first.
     */
    public synchronized ArrayList<Sms> GetSms(PhoneAddress address) {
        ArrayList<Sms> result = new ArrayList<Sms>();
        Cursor c = null;
        try {
            // Ordered by date and then by row id, so messages with the same timestamp keep their
            // insertion order.
            c = mHelper.getReadableDatabase().query(TABLE, new String[] { "_id", "address", "date", "text", "result", "direction" },
                    "address = ?", new String[] { address.GetPhoneNumber() }, null, null, "date, _id");
            while (c.moveToNext()) {
                // Columns are read by position in the projection above: 0 _id, 1 address, 2 date,
                // 3 text, 4 result, 5 direction.
                Sms sms = new Sms(new PhoneAddress(c.getString(1)), new Date(c.getLong(2)), c.getString(3),
                        Sms.Result.valueOf(c.getString(4)), Sms.Direction.valueOf(c.getString(5)));
                sms.mId = c.getLong(0);
                result.add(sms);
            }
        } finally {
            if (c != null)
                c.close();
            mHelper.close();
        }
        return result;
    }
}
