package GarleLin.Phone2PhoneControl;

/**
 * Call-back (phone to phone) requests into the native engine; answers come through CGarleLin's Phone2PhoneControl callbacks.
 */
public class Phone2PhoneControl
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final Phone2PhoneControl	m_cInstance		=	new Phone2PhoneControl();

	private Phone2PhoneControl()
	{
	}

	public static Phone2PhoneControl getInstance()
	{
		return m_cInstance;
	}

	/** Writes the call's reference into aiReference[0]; returns 0 or a VCCBError id. */
	public native int StartCall(int[] aiReference, String sANumber, String sBNumber);
	public native int EndCall(int iReference);
	/** The call's current state, or null for an unknown reference. */
	public native IPhone2PhoneControl.CallInformation GetInformation(int iReference);
	public native boolean IsPhone2PhoneAllowed();
}
