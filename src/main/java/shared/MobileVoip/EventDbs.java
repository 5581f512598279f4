package shared.MobileVoip;

import android.util.Log;

/**
 * Event record: logs each event. Usable from any thread before the application starts; Add never throws.
 */
public class EventDbs
{
    public enum EventType { Application, Connectivity, Creation, P2P, Phone, User, VCCB, VoipOut }

    public static final EventDbs instance = new EventDbs();

    private EventDbs() {
    }

    public void Add(EventType type, String text) {
        try {
            Log.d("EventDbs", type + ": " + text);
        } catch (Throwable t) {
            // an event record must never disturb the caller
        }
    }
}
