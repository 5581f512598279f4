package shared.Connections;

/**
 * Result of a CDns query, made on the lookup thread while holding CLock.
 */
public interface IDns
{
	void IDnsError(int iSystemReference, String sHostName, String sError);
	void IDnsSucces(int iSystemReference, String sHostName, String sIpAddress);
}
