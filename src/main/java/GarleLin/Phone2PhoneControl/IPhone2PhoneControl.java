/*
 * Callbacks for a call that joins two phone numbers, an A side and a B side, with state updates
 * and an end event. CallInformation turns a flat list of per-side numbers and flags into two
 * SideInfo objects. It maps each state id to a SideState and builds a ChargeInfo only when that
 * side's charge flag is set. Phone2PhoneControl.GetInformation returns the same type.
 */
package GarleLin.Phone2PhoneControl;

import java.security.InvalidParameterException;

/**
 * Call-back (phone to phone) events from the engine (through CGarleLin).
 */
public interface IPhone2PhoneControl
{
	public enum SideState
	{
		Idle(0), Calling(1), Ringing(2), Connected(3), Ended(4);

		private final int id;
		SideState(int id) { this.id = id; }
		public int getId() { return id; }

		public static SideState parse(int id)
		{
			for(SideState e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public enum EndCause
	{
		/**
		 * Ids 0..9 in order; parse throws InvalidParameterException for any other id.
		 */
		Normal(0), Busy(1), NoAnswer(2), NotFound(3), InvalidNumber(4), BalanceTooLow(5),
		ServiceNotAllowdForThisLabel(6), ExternalProtocolCause(7), SystemFailure(8), Unknown(9);

		private final int id;
		EndCause(int id) { this.id = id; }
		public int getId() { return id; }

		public static EndCause parse(int id)
		{
			for(EndCause e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public enum EndLocation
	{
		ASide(0), BSide(1), Network(2);

		private final int id;
		EndLocation(int id) { this.id = id; }
		public int getId() { return id; }

		public static EndLocation parse(int id)
		{
			for(EndLocation e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	/** Charges in millionths of the currency unit. */
	public static class ChargeInfo
	{
		public long		SetupCharge;
		public long		Tariff;
		public int		Interval;
	}

	public static class SideInfo
	{
		public String		Nr;
		public SideState	State;
		public int			ConnectedSecs;
		/** null when the charge is not known. */
		public ChargeInfo	Charge;

		/**
		 * Package-private, so only code in this package, such as CallInformation, builds a
		 * SideInfo. A state id outside 0..4 throws InvalidParameterException, which aborts the
		 * whole CallInformation construction.
		 */
		SideInfo(String sNr, int iState, int iConnectedSecs, boolean bChargeValid, long lSetup, long lTarif, int iInterval)
		{
			Nr = sNr;
			State = SideState.parse(iState);
			ConnectedSecs = iConnectedSecs;
			// When bChargeValid is false, the three charge arguments are dropped.
			if(bChargeValid)
			{
				Charge = new ChargeInfo();
				Charge.SetupCharge = lSetup;
				Charge.Tariff = lTarif;
				Charge.Interval = iInterval;
			}
		}
	}

	public static class CallInformation
	{
		public SideInfo		ASideInfo;
		public SideInfo		BSideInfo;

		/**
		 * Arguments come in two runs of seven, A side first and then B side, each run in
		 * SideInfo's parameter order.
		 */
		public CallInformation(String sANr, int iAState, int iAConnectedSecs, boolean bAChargeValid, long lASetup, long lATarif, int iAInterval, String sBNr, int iBState, int iBConnectedSecs, boolean bBChargeValid, long lBSetup, long lBTarif, int iBInterval)
		{
			ASideInfo = new SideInfo(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval);
			BSideInfo = new SideInfo(sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
		}
	}

	void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation callInformation);
	void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause endCause, EndLocation endLocation);
}
