package GarleLin.Test;

/**
 * Connection test requests into the native engine; answers come through CGarleLin's Test callbacks.
 */
public class Test
{
	static {
		System.loadLibrary("GarleLin");
	}

	private static final Test				m_cInstance		=	new Test();

	private Test()
	{
	}

	public static Test getInstance()
	{
		return m_cInstance;
	}

	/** Writes the test's reference into aiReference[0]; returns 0 or a VCCBError id. */
	public native int StartTest(int[] aiReference, String sEmailAddress);
	public native void Cancel(int iReference);
}
