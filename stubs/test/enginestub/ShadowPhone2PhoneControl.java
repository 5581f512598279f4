package enginestub;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.SideState;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: call-back (phone to phone). The A leg is called, rings and
 * connects, then the B leg; an invalid number ends it with InvalidNumber, too little balance with BalanceTooLow.
 */
@Implements(Phone2PhoneControl.class)
public class ShadowPhone2PhoneControl
{
	static final int	CALLING = SideState.Calling.getId(), RINGING = SideState.Ringing.getId(), CONNECTED = SideState.Connected.getId();

	@Implementation
	protected int StartCall(int[] aiReference, final String sANumber, final String sBNumber)
	{
		final Engine e = Engine.get();
		e.record("Phone2PhoneStartCall", sANumber, sBNumber);
		if(!e.loggedOn)
			return 1001;
		if(e.callBack != null)
			return 1002;
		final Engine.Call c = e.callBack = new Engine.Call(e.newRef(aiReference), sBNumber);
		c.aNr = sANumber;
		e.post(0, () -> {
			if(c != e.callBack)
				return;
			if(!Engine.valid(sANumber) || !Engine.valid(sBNumber))
			{
				e.callBack = null;
				Engine.cgl().Phone2PhoneControlCallEnd(c.ref, EndCause.InvalidNumber.getId(), (Engine.valid(sANumber) ? EndLocation.BSide : EndLocation.ASide).getId());
			}
			else if(e.balance() < 2 * Engine.SETUP + Engine.tariff(sANumber) + c.tariff)
			{
				e.callBack = null;
				Engine.cgl().Phone2PhoneControlCallEnd(c.ref, EndCause.BalanceTooLow.getId(), EndLocation.Network.getId());
			}
			else
				update(c, CALLING, 0);
		});
		e.post(Engine.RINGING_MS, () -> update(c, RINGING, 0));
		e.post(Engine.CONNECTED_MS, () -> update(c, CONNECTED, CALLING));
		e.post(Engine.CONNECTED_MS + Engine.RINGING_MS, () -> update(c, CONNECTED, RINGING));
		e.post(2 * Engine.CONNECTED_MS, () -> update(c, CONNECTED, CONNECTED));
		return 0;
	}

	@Implementation
	protected int EndCall(int iReference)
	{
		final Engine e = Engine.get();
		final Engine.Call c = e.callBack;
		if(c == null || c.ref != iReference)
			return 1002;
		e.callBack = null;
		final long now = SystemClock.uptimeMillis();
		e.post(0, () -> charge(e, c, now));
		return 0;
	}

	@Implementation
	protected IPhone2PhoneControl.CallInformation GetInformation(int iReference)
	{
		Engine.Call c = Engine.get().callBack;
		if(c == null || c.ref != iReference)
			return null;
		long t = Engine.tariff(c.aNr);
		return new IPhone2PhoneControl.CallInformation(c.aNr, c.aState, secs(c.aAt), c.aState == CONNECTED, Engine.SETUP, t, Engine.INTERVAL,
				c.nr, c.bState, secs(c.connectedAt), c.bState == CONNECTED, Engine.SETUP, c.tariff, Engine.INTERVAL);
	}

	@Implementation
	protected boolean IsPhone2PhoneAllowed()
	{
		return true;
	}

	static int secs(long lSince)
	{
		return lSince < 0 ? 0 : (int) ((SystemClock.uptimeMillis() - lSince) / 1000);
	}

	/** Moves the legs to the given states and reports them. */
	static void update(Engine.Call c, int iAState, int iBState)
	{
		if(c != Engine.get().callBack)
			return;
		if(iAState == CONNECTED && c.aAt < 0)
			c.aAt = SystemClock.uptimeMillis();
		if(iBState == CONNECTED && c.connectedAt < 0)
			c.connectedAt = SystemClock.uptimeMillis();
		c.aState = iAState;
		c.bState = iBState;
		long t = Engine.tariff(c.aNr);
		Engine.cgl().Phone2PhoneControlCallUpdate(c.ref, c.aNr, c.aState, secs(c.aAt), c.aState == CONNECTED, Engine.SETUP, t, Engine.INTERVAL,
				c.nr, c.bState, secs(c.connectedAt), c.bState == CONNECTED, Engine.SETUP, c.tariff, Engine.INTERVAL);
	}

	/** Charges both legs for their connected time. */
	static void charge(Engine e, Engine.Call c, long lNow)
	{
		long lTotal = Engine.cost(c.aAt, lNow, Engine.tariff(c.aNr)) + Engine.cost(c.connectedAt, lNow, c.tariff);
		if(lTotal > 0)
			e.spend(lTotal);
	}
}
