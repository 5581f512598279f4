package GarleLin;

/**
 * Thrown by an engine request that cannot give its result; iError is a VCCBError id.
 */
public class VCCBException extends Exception
{
	public VCCBException(int iError)
	{
		super("VCCBError " + iError);
	}
}
