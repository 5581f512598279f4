package GarleLin.WakeUp;

/**
 * Supplies the push registration id the engine uses to wake the device.
 */
public interface IWakeUp
{
	public static class WakeUpIdentifier
	{
		public String	sRegistrationId;

		@Override
		public String toString()
		{
			return "WakeUpIdentifier{" + sRegistrationId + "}";
		}
	}

	/** Fills cId; false when there is no id. */
	boolean IWakeUpGetWakeUpId(WakeUpIdentifier cId);
}
