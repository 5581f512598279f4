package shared.Web;

/**
 * Result of a CWebRequest GET, made on the request thread while holding CLock. iResult is the
 * HTTP status, or -1 with no data when the request failed; sUrl is the scheme and host that
 * answered last, or the requested URL on failure.
 */
public interface IWebRequest
{
	void IWebRequestResult(int iClientReference, int iResult, byte[] abResult, int iResultSize, String sUrl);
}
