package shared.MobileVoip;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Event record: keeps the last MAX_EVENTS events in memory and logs each one. Usable from any
 * thread before the application starts; Add never throws.
 */
public class EventDbs
{
    public enum EventType { Application, Connectivity, Creation, P2P, Phone, User, VCCB, VoipOut }

    public static final EventDbs instance = new EventDbs();

    private static final int MAX_EVENTS = 1000;

    private static class Event {
        final long mTime;
        final EventType mType;
        final String mText;

        Event(long time, EventType type, String text) {
            mTime = time;
            mType = type;
            mText = text;
        }
    }

    private final ArrayDeque<Event> mEvents = new ArrayDeque<Event>();

    private EventDbs() {
    }

    public void Add(EventType type, String text) {
        try {
            synchronized (mEvents) {
                if (mEvents.size() >= MAX_EVENTS)
                    mEvents.removeFirst();
                mEvents.addLast(new Event(System.currentTimeMillis(), type, text));
            }
            Log.d("EventDbs", type + ": " + text);
        } catch (Throwable t) {
            // an event record must never disturb the caller
        }
    }
}
