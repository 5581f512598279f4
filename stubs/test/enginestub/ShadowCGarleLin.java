package enginestub;

import GarleLin.CGarleLin;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine libGarleLin: CGarleLin's natives (Init, Exit and the set...Result setters
 * through which the Java side hands values to the engine).
 */
@Implements(CGarleLin.class)
public class ShadowCGarleLin
{
	@Implementation
	protected int Init()
	{
		Engine.get().init();
		return 0;
	}

	@Implementation
	protected int Exit()
	{
		Engine.get().exit();
		return 0;
	}

	@Implementation
	protected void setConfigurationStorageGetApplicationInfoResult(int eApplicationType, int ePlatform, int iMajor, int iMinor, int iBuild, String sApplicationDescription)
	{
		Engine e = Engine.get();
		e.appType = eApplicationType;
		e.appDescription = Engine.nz(sApplicationDescription);
		e.record("ApplicationInfo", eApplicationType, ePlatform, iMajor + "." + iMinor + "." + iBuild, sApplicationDescription);
	}

	@Implementation
	protected void setConfigurationStorageSettingGetResult(String sValue)
	{
		Engine.get().setting = sValue;
	}

	@Implementation
	protected void setConfigurationStorageGetUniqueNrResult(String sNumber)
	{
		Engine.get().uniqueNr = sNumber;
		Engine.get().record("UniqueNr", sNumber);
	}

	@Implementation
	protected void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword)
	{
		Engine.get().storedAccount = new String[] { sUserName, sPassword };
	}

	@Implementation
	protected void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] arsSslServiceNames, String[] arsIpAddresses, int[] aiPortNrs, int iAddressArraySize)
	{
		Engine.get().record("ProxyIpAddressArray", Arrays.toString(arsSslServiceNames), Arrays.toString(arsIpAddresses), Arrays.toString(aiPortNrs), iAddressArraySize);
	}

	@Implementation
	protected void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] arsIpAddresses, int[] aiPortNrs, int iAddressArraySize)
	{
		Engine.get().record("WellKnownIpAddressArray", Arrays.toString(arsIpAddresses), Arrays.toString(aiPortNrs), iAddressArraySize);
	}

	@Implementation
	protected void setUserAccountGetLocationSyncResult(int eResult, double dLatitude, double dLongitude)
	{
		Engine.get().record("GetLocationSyncResult", eResult, dLatitude, dLongitude);
	}
}
