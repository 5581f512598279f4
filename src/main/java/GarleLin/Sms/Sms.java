package GarleLin.Sms;

/**
 * SMS requests into the native engine; the answer comes through CGarleLin.SmsResult.
 */
public class Sms
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final Sms				m_cInstance		=	new Sms();

	private Sms()
	{
	}

	public static Sms getInstance()
	{
		return m_cInstance;
	}

	/** Writes the reference into aiReference[0]; returns 0 or a VCCBError id. */
	public native int SendSms(int[] aiReference, String sPhoneNumber, String sText);
	/** Fills element 0 of each array for sText. */
	public native void SmsInfo(String sText, int[] aiMaxCharacterCount, int[] aiCurrentPartCount, int[] aiCurrentCharacterCount, int[] aiVirtualCharacterCountForCurrentPartCount);
	public native boolean IsSmsAllowed();
}
