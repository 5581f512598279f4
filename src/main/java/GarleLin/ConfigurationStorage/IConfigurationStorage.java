/*
 * Callbacks through which the engine keeps settings, the user account, a unique number and lists
 * of proxy and well-known server addresses in platform storage, plus the holder classes those
 * calls fill. Each call that touches settings, the account or an address list also carries
 * barrEncryptionKey. The enums convert to and from the integer ids the engine uses.
 */
package GarleLin.ConfigurationStorage;

import java.security.InvalidParameterException;
import java.util.List;

/**
 * Persistent settings and account data the engine asks for (through CGarleLin).
 */
public interface IConfigurationStorage
{
	public enum ApplicationType
	{
		/**
		 * Ids run 0..5 in declaration order, so parse(3) returns the fourth constant.
		 */
		MobileVoip(0), Scydo(1), ScydoTest(2), SipGo(3), YourDialer(4), SoftDialer(5);

		private final int id;
		ApplicationType(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * Linear scan over values(). An unknown id such as 6 throws InvalidParameterException
		 * rather than returning null, so callers may pass only ids from this list.
		 */
		public static ApplicationType parse(int id)
		{
			for(ApplicationType e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public enum Platform
	{
		Unknown(0), Android(1);

		private final int id;
		Platform(int id) { this.id = id; }
		public int getId() { return id; }

		public static Platform parse(int id)
		{
			for(Platform e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public enum Language
	{
		English(0), Dutch(1), German(2), French(3), Spanish(4), Italian(5);

		private final int id;
		Language(int id) { this.id = id; }
		public int getId() { return id; }

		public static Language parse(int id)
		{
			for(Language e : values())
				if(e.id == id)
					return e;
			throw new InvalidParameterException();
		}
	}

	public static class CApplicationInfo
	{
		public ApplicationType	eApplicationType;
		/**
		 * Defaults to Android and an empty description, so toString prints neither as null;
		 * eApplicationType has no default and prints "null" until it is set.
		 */
		public Platform			ePlatform					=	Platform.Android;
		public int				iMajor;
		public int				iMinor;
		public int				iBuild;
		public String			sApplicationDescription		=	"";

		@Override
		public String toString()
		{
			// With Android and version 2, 1, 40 this formats as "<type> Android 2.1.40
			// <description>", separated by single spaces.
			return String.format("%s %s %d.%d.%d %s", eApplicationType, ePlatform, iMajor, iMinor, iBuild, sApplicationDescription);
		}
	}

	public static class CSetting
	{
		public String	sKey;
		public String	sValue;
	}

	public static class CUniqueNr
	{
		public String	sNumber;
	}

	public static class CAccount
	{
		public String	sUserName;
		public String	sPassword;
	}

	public static class CProxyAddress
	{
		public String	sSslServiceName;
		public String	sIpAddress;
		public int		iPortNr;
	}

	public static class CWellKnownAddress
	{
		public String	sIpAddress;
		public int		iPortNr;
	}

	/**
	 * An int of milliseconds covers about 24.8 days (2^31 ms) before it wraps.
	 */
	int IConfigurationStorageGetMsTimestamp();
	Language IConfigurationStorageGetLanguage();
	/** Fills cInfo. */
	void IConfigurationStorageGetApplicationInfo(CApplicationInfo cInfo);
	/** Fills cSetting.sValue for cSetting.sKey; false when not stored. */
	boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting);
	void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting);
	/**
	 * No encryption key is passed here, unlike the setting, account and address calls.
	 */
	boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr);
	boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount);
	boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount);
	/** Appends the stored addresses to acAddresses. */
	boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> acAddresses);
	void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] acAddresses);
	/** Appends the stored addresses for sServerName to acAddresses. */
	boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<CWellKnownAddress> acAddresses);
	void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, CWellKnownAddress[] acAddresses);
}
