/*
 * Callbacks that deliver the outcome of a local access number request: either the number to dial,
 * or an ELocalAccessResult with a description. ELocalAccessResult converts the engine's integer
 * result codes to constants and back.
 */
package GarleLin.LocalAccess;

import java.security.InvalidParameterException;

/**
 * Local access results from the engine (through CGarleLin).
 */
public interface ILocalAccess
{
	public enum ELocalAccessResult
	{
		/**
		 * Ids run 0..24 without gaps, in declaration order, so parse(13) yields LowBalance.
		 */
		Unknown(0), Unspecified(1), LoginFailed(2), GeoCallServerRespTimeout(3), QueryServerTimeout(4),
		DecodeError(5), DecodeErrorFromQs(6), EncodeErrorToQs(7), GeoCallServerNotAvailable(8), MissingIE(9),
		MissingMessageType(10), NoQueryServerAvailable(11), UnsupportedMessageType(12), LowBalance(13),
		DestinationNotSupported(14), InvalidNumber(15), GeoNumberNotRecognized(16), ServiceNotAllowdForThisLabel(17),
		NoGeoNumberForThisArea(18), AllGeoNumbersInUseForThisSource(19), MaxFreeCallsReached(20), MaxTariffReached(21),
		NotFree(22), Blocked(23), ConditionRed(24);

		private final int id;
		ELocalAccessResult(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * An id outside 0..24 throws InvalidParameterException instead of returning null.
		 */
		public static ELocalAccessResult parse(int id)
		{
			for(ELocalAccessResult e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription);
	void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse);
}
