package shared.MobileVoip;

import java.util.Date;

/**
 * Writes calls made through the app into the phone's call log.
 */
public interface CallLogger
{
    /**
     * type is a CallLog.Calls type (1 incoming, 2 outgoing, 3 missed); charge is in micro-cents and
     * duration in ms, both null when unknown.
     */
    void InsertCallLogCall(Date date, int type, String label, String number, String name, Long charge, Long duration);
}
