/*
 * Eager singleton that scans /proc/cpuinfo in its constructor and caches two CPU feature flags, so
 * later queries do not read the file again.
 */
package GarleLin.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU features, read once from the "Features" line of /proc/cpuinfo; false when that line is not found.
 */
public class CDeviceInfo
{
	private static final CDeviceInfo		m_cInstance		=	new CDeviceInfo();

	private boolean							m_bNeon;
	private boolean							m_bVfp;

	private CDeviceInfo()
	{
		try
		{
			BufferedReader cReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try
			{
				String sLine;
				while((sLine = cReader.readLine()) != null)
				{
					// Skips lines until the first "Features" line that has a colon; the break
					// after it means only that one line is parsed.
					if(!sLine.startsWith("Features") || sLine.indexOf(':') < 0)
						continue;
					for(String sFeature : sLine.substring(sLine.indexOf(':') + 1).trim().split("\\s+"))
					{
						// Covers both ARM spellings: "neon" and "vfp…" on 32-bit kernels, "asimd"
						// and "fp" on 64-bit ones.
						m_bNeon |= sFeature.equals("neon") || sFeature.equals("asimd");
						m_bVfp |= sFeature.startsWith("vfp") || sFeature.equals("fp");
					}
					break;
				}
			}
			finally
			{
				cReader.close();
			}
		}
		catch(Exception e)
		{
		}
	}

	public static CDeviceInfo getInstance()
	{
		return m_cInstance;
	}

	public boolean HasNeonSupport()
	{
		return m_bNeon;
	}

	public boolean HasVfpSupport()
	{
		return m_bVfp;
	}
}
