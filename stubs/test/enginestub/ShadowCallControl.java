package enginestub;

import GarleLin.CallControl.CallControl;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: VoIP calls (CallControl). A call while logged off gives 1001;
 * a number with fewer than 3 digits ends with cause 8, a balance below setup + one interval with cause 7.
 */
@Implements(CallControl.class)
public class ShadowCallControl
{
	@Implementation
	protected int StartCall(int[] aiReference, final String sPhoneNumber)
	{
		final Engine e = Engine.get();
		e.record("StartCall", sPhoneNumber);
		if(!e.loggedOn)
			return 1001;
		if(e.voip != null)
			return 1002;
		final Engine.Call c = e.voip = new Engine.Call(e.newRef(aiReference), sPhoneNumber);
		e.post(Engine.RINGING_MS, () -> {
			if(c != e.voip)
				return;
			if(!Engine.valid(sPhoneNumber) || e.balance() < Engine.SETUP + c.tariff)
			{
				e.voip = null;
				finish(e, c, Engine.valid(sPhoneNumber) ? 7 : 8, SystemClock.uptimeMillis());
				return;
			}
			Engine.cgl().CallcontrolRinging(c.ref);
			Engine.cgl().CallControlCharge(c.ref, Engine.SETUP, c.tariff, Engine.INTERVAL);
		});
		e.post(Engine.CONNECTED_MS, () -> {
			if(c != e.voip)
				return;
			c.connectedAt = SystemClock.uptimeMillis();
			Engine.cgl().CallcontrolConnected(c.ref);
			Engine.cgl().MediaStartMicrophoneAndSpeaker(8000, 8000, false);
		});
		return 0;
	}

	@Implementation
	protected int SendDtmf(int iReference, String sDtmf)
	{
		Engine e = Engine.get();
		e.record("SendDtmf", iReference, sDtmf);
		return e.voip != null && e.voip.ref == iReference && e.voip.connectedAt >= 0 ? 0 : 1002;
	}

	@Implementation
	protected int EndCall(int iReference)
	{
		final Engine e = Engine.get();
		final Engine.Call c = e.voip;
		if(c == null || c.ref != iReference)
			return 1002;
		e.voip = null;
		final long now = SystemClock.uptimeMillis();
		e.post(0, () -> finish(e, c, -1, now));
		return 0;
	}

	@Implementation
	protected boolean IsVoipCallAllowed()
	{
		return true;
	}

	/** Media stop, End (unless ended locally, iEndCause -1), total charge of the connected time, new balance. */
	static void finish(Engine e, Engine.Call c, int iEndCause, long lNow)
	{
		if(c.connectedAt >= 0)
			Engine.cgl().MediaStopMicrophoneAndSpeaker();
		if(iEndCause >= 0)
			Engine.cgl().CallcontrolEnd(c.ref, iEndCause);
		long lTotal = Engine.cost(c.connectedAt, lNow, c.tariff);
		Engine.cgl().CallControlTotalCharge(c.ref, true, lTotal, c.connectedAt < 0 ? 0 : (int) (lNow - c.connectedAt));
		if(lTotal > 0)
			e.spend(lTotal);
	}
}
