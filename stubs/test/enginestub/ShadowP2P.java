package enginestub;

import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: P2P sessions. Outgoing: alerting, then accepted by a VoIP user
 * known to the server (Engine.addVoipUser), else error 5006; incoming ones come from Engine.incomingSession.
 */
@Implements(P2P.class)
public class ShadowP2P
{
	static final int	CALL	=	IP2P.SessionType.sessionTypeCall.getId();

	@Implementation
	protected int StartCallSession(int[] aiReference, final String sBNumber, String sInformation)
	{
		final Engine e = Engine.get();
		e.record("StartCallSession", sBNumber, sInformation);
		if(!e.loggedOn)
			return 1001;
		final Engine.Call c = new Engine.Call(e.newRef(aiReference), sBNumber);
		c.name = e.voipUsers.get(Engine.clean(sBNumber));
		e.sessions.put(c.ref, c);
		e.post(Engine.RINGING_MS, () -> {
			if(e.sessions.get(c.ref) != c)
				return;
			if(c.name == null)
			{
				e.sessions.remove(c.ref);
				Engine.cgl().P2PSessionError(c.ref, CALL, sBNumber, 5006, "User not found");
			}
			else
				Engine.cgl().P2PSessionAlerting(c.ref, CALL, sBNumber, "");
		});
		e.post(Engine.CONNECTED_MS, () -> {
			if(e.sessions.get(c.ref) != c)
				return;
			c.connectedAt = SystemClock.uptimeMillis();
			Engine.cgl().P2PSessionAccepted(c.ref, CALL, sBNumber, "");
			Engine.cgl().MediaStartMicrophoneAndSpeaker(16000, 16000, false);
		});
		return 0;
	}

	@Implementation
	protected int EndSession(int iReference, String sInformation)
	{
		Engine.get().record("EndSession", iReference, sInformation);
		// An incoming session is logged as remoteEnd logs it: accepted when connected, missed otherwise.
		Engine.Call c = Engine.get().sessions.get(iReference);
		return end(iReference, c == null || !c.incoming ? null : c.connectedAt >= 0 ? IP2P.SessionResult.Accepted : IP2P.SessionResult.Missed);
	}

	@Implementation
	protected int EndSession(int iReference, int iCallResult, String sInformation)
	{
		IP2P.CallResult eResult = IP2P.CallResult.parse(iCallResult);
		Engine.get().record("EndSession", iReference, eResult, sInformation);
		return end(iReference, eResult == IP2P.CallResult.callResultAnswered ? IP2P.SessionResult.Accepted
				: eResult == IP2P.CallResult.callResultRejected ? IP2P.SessionResult.Reject : IP2P.SessionResult.Missed);
	}

	@Implementation
	protected int AcceptSession(int iReference, String sInformation)
	{
		Engine e = Engine.get();
		e.record("AcceptSession", iReference, sInformation);
		Engine.Call c = e.sessions.get(iReference);
		if(c == null || !c.incoming || c.connectedAt >= 0)
			return 5001;
		c.connectedAt = SystemClock.uptimeMillis();
		e.post(0, () -> Engine.cgl().MediaStartMicrophoneAndSpeaker(16000, 16000, false));
		return 0;
	}

	@Implementation
	protected int RejectSession(int iReference, String sInformation)
	{
		Engine.get().record("RejectSession", iReference, sInformation);
		return end(iReference, IP2P.SessionResult.Reject);
	}

	/** Ends a session locally; eStatistics (for the call log) is sent when not null. */
	private static int end(int iReference, final IP2P.SessionResult eStatistics)
	{
		Engine e = Engine.get();
		final Engine.Call c = e.sessions.remove(iReference);
		if(c == null)
			return 5001;
		e.post(0, () -> {
			if(c.connectedAt >= 0)
				Engine.cgl().MediaStopMicrophoneAndSpeaker();
			if(eStatistics != null)
				Engine.cgl().P2PCallStatistics(CALL, c.nr, c.name, eStatistics.getId());
		});
		return 0;
	}

	/** The other party ends the session. */
	static void remoteEnd(Engine.Call c)
	{
		IP2P.SessionResult eResult = c.connectedAt >= 0 ? IP2P.SessionResult.Accepted : c.incoming ? IP2P.SessionResult.Missed : IP2P.SessionResult.Reject;
		if(c.connectedAt >= 0)
			Engine.cgl().MediaStopMicrophoneAndSpeaker();
		Engine.cgl().P2PEndSession(c.ref, CALL, c.nr, eResult.getId(), "");
		if(c.incoming)
			Engine.cgl().P2PCallStatistics(CALL, c.nr, c.name, eResult.getId());
	}
}
