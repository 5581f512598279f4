/*
 * Runs one HTTP GET on a worker thread and reports the status code, body bytes and final scheme
 * and host to an IWebRequest callback. Get follows 301, 302 and 303 responses up to 20 times
 * before reporting. Each report is made while holding CLock's lock, and is skipped once Cancel has
 * cleared the callback. Any exception thrown by Get is reported as status -1 with null data and
 * the requested URL.
 */
package shared.Web.Private;

import GarleLin.CLock;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

import shared.MobileVoip.Debug;
import shared.Web.IWebRequest;

public class CWebRequestThread implements Runnable
{
	private int m_iClientReference;
	private IWebRequest m_itfWebRequest;
	private String m_sUrl;

	public CWebRequestThread(int iClientReference, IWebRequest itfWebRequest, String sUrl)
	{
		m_iClientReference = iClientReference;
		m_itfWebRequest = itfWebRequest;
		m_sUrl = sUrl;
	}

	/**
	 * Only drops the callback so a later result is ignored; a request already running keeps going
	 * to completion.
	 */
	public void Cancel()
	{
		m_itfWebRequest = null;
	}

	@Override
	public void run()
	{
		try
		{
			Get();
		}
		catch (Throwable t)
		{
			Log.e("MobileVoip", "", t);
			CLock.getInstance().myLock();
			try
			{
				if (m_itfWebRequest != null)
				{
					m_itfWebRequest.IWebRequestResult(m_iClientReference, -1, null, 0, m_sUrl);
				}
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
	}

	@SuppressLint("NewApi")
	public void Get() throws URISyntaxException, ClientProtocolException, IOException
	{
		boolean bRedirect;
		AndroidHttpClient client;
		int iStatusCode = 0;
		int iRedirects = 0;

		client = AndroidHttpClient.newInstance("Android");
		try
		{
			URI uri = new URI(m_sUrl);
			ByteArrayOutputStream bout;
			// follow redirects, at most 20, until a non-redirect response arrives
			do
			{
				Debug.Trace(this, "Get: %s", uri.toASCIIString());
				HttpResponse res = client.execute(new HttpGet(uri));

				// a response without a body (204, 304) has no entity
				InputStream data = res.getEntity() != null ? res.getEntity().getContent() : null;
				bout = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				// The whole body is buffered in memory in 1 KB chunks; a read returning 0 or -1
				// ends the loop.
				while (data != null && (len = data.read(buf)) > 0)
					bout.write(buf, 0, len);
				if (data != null)
					data.close();

				bRedirect = false;
				iStatusCode = res.getStatusLine().getStatusCode();
				if (iStatusCode == HttpStatus.SC_MOVED_TEMPORARILY || iStatusCode == HttpStatus.SC_MOVED_PERMANENTLY || iStatusCode == HttpStatus.SC_SEE_OTHER)
				{
					// The 21st redirect throws, which run turns into a -1 report.
					if (++iRedirects > 20)
						throw new ClientProtocolException("too many redirects");
					bRedirect = true;
					uri = uri.resolve(new URI(res.getHeaders("Location")[0].getValue()));
				}
			}
			while (bRedirect);

			CLock.getInstance().myLock();
			try
			{
				if (m_itfWebRequest != null)
					m_itfWebRequest.IWebRequestResult(m_iClientReference, iStatusCode, bout.toByteArray(), bout.size(), uri.toURL().getProtocol() + "://" + uri.toURL().getHost());
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		finally
		{
			// Closing here also runs when execute, reading or the callback throws.
			client.close();
		}
	}
}
