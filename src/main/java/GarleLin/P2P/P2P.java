package GarleLin.P2P;

/**
 * Peer-to-peer session requests into the native engine; answers come through CGarleLin's P2P callbacks.
 */
public class P2P
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final P2P				m_cInstance		=	new P2P();

	private P2P()
	{
	}

	public static P2P getInstance()
	{
		return m_cInstance;
	}

	/** Writes the session's reference into aiReference[0]; returns 0 or a VCCBError id. */
	public native int StartCallSession(int[] aiReference, String sBNumber, String sInformation);
	public native int EndSession(int iReference, String sInformation);
	public native int AcceptSession(int iReference, String sInformation);
	public native int RejectSession(int iReference, String sInformation);

	public int EndSession(int iReference, IP2P.CallResult eCallResult, String sInformation)
	{
		return EndSession(iReference, eCallResult.getId(), sInformation);
	}

	private native int EndSession(int iReference, int iCallResult, String sInformation);
}
