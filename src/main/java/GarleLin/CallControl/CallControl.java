package GarleLin.CallControl;

/**
 * Call requests into the native engine; answers come through CGarleLin's Callcontrol callbacks.
 */
public class CallControl
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final CallControl		m_cInstance		=	new CallControl();

	private CallControl()
	{
	}

	public static CallControl getInstance()
	{
		return m_cInstance;
	}

	/** Writes the call's reference into aiReference[0]; returns 0 or a VCCBError id. */
	public native int StartCall(int[] aiReference, String sPhoneNumber);
	public native int SendDtmf(int iReference, String sDtmf);
	public native int EndCall(int iReference);
	public native boolean IsVoipCallAllowed();
}
