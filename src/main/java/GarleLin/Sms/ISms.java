/*
 * Callback for the outcome of one SMS send, matched by iSystemReference, with SmsResult mapping
 * the engine's codes 0..3.
 */
package GarleLin.Sms;

import java.security.InvalidParameterException;

/**
 * SMS results from the engine (through CGarleLin).
 */
public interface ISms
{
	public enum SmsResult
	{
		Success(0), Failed(1), BalanceTooLow(2), InvalidNumber(3);

		private final int id;
		SmsResult(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * Any other id throws InvalidParameterException.
		 */
		public static SmsResult parse(int id)
		{
			for(SmsResult e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	void ISmsResult(int iSystemReference, SmsResult eSmsResult, String sOptionsResultString);
}
