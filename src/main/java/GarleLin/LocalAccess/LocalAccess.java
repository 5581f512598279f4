package GarleLin.LocalAccess;

/**
 * Local access requests into the native engine; answers come through CGarleLin's LocalAccess callbacks.
 */
public class LocalAccess
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final LocalAccess		m_cInstance		=	new LocalAccess();

	private LocalAccess()
	{
	}

	public static LocalAccess getInstance()
	{
		return m_cInstance;
	}

	/** Writes the reference into aiReference[0]; returns 0, 9000, 9001 or a VCCBError id. */
	public native int RequestLocalAccessNumber(int[] aiReference, String sToNumber, int iMobileCountryCode, int iSimOperatorCode);
	public native void CancelRequest(int iReference);
	public native String GetOwnNumber();
	public native void SetOwnNumber(String sNumber);
	public native boolean GetWizardCompleted();
	public native void SetWizardCompleted();
	public native String GetSIMIsoCountryCode();
	public native String GetCallIsoCountryCode();
	public native void SetCallImsiCountryCode(int iCountryCode);
	public native void SetSIMImsiCountryCode(int iCountryCode);
	public native void SetSIMImsiOperatorCode(int iOperatorCode);
	public native boolean IsLocalAccessAllowed();
}
