/*
 * Keeps app settings and engine storage together in the private SharedPreferences file
 * "configuration". Plain settings live under "general." names, and the device number under
 * "uniquenr". The engine's settings, account, proxy list and well-known addresses go through store
 * and load. Those two encrypt with a key derived from the engine's key and save the result as
 * Base64 text. Every write uses commit, so it reaches disk before the call returns.
 */
package shared.MobileVoip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the settings in the SharedPreferences file "configuration", so they outlive the process.
 * What the engine stores comes with a key and is kept encrypted with it.
 */
public class AppConfigurationControl implements ConfigurationControl
{
	private Context mContext;
	private ApplicationType mApplicationType;
	private String mHelloName;
	private SharedPreferences mPreferences;

	public AppConfigurationControl(Context context, ApplicationType applicationType, String helloName)
	{
		mContext = context;
		mApplicationType = applicationType;
		mHelloName = helloName;
		// MODE_PRIVATE limits the file to this app's user id.
		mPreferences = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
	}

	// application settings

	@Override
	public boolean GetGeneralSetting(String key, boolean defaultValue)
	{
		// The "general." prefix keeps these names apart from the engine entries in the same file.
		// SharedPreferences throws ClassCastException if the name holds a string, not a boolean.
		return mPreferences.getBoolean("general." + key, defaultValue);
	}

	@Override
	public void SetGeneralSetting(String key, boolean value)
	{
		// commit writes synchronously, so the value is on disk before the call returns.
		mPreferences.edit().putBoolean("general." + key, value).commit();
	}

	@Override
	public String GetGeneralSetting(String key, String defaultValue)
	{
		return mPreferences.getString("general." + key, defaultValue);
	}

	@Override
	public void SetGeneralSetting(String key, String value)
	{
		mPreferences.edit().putString("general." + key, value).commit();
	}

	@Override
	public String GetHelloName()
	{
		return mHelloName;
	}

	@Override
	public Country GetCountry(String isoCountryCode)
	{
		// Upper-casing with Locale.US makes "de" match "DE" whatever the device locale. Null or
		// unknown codes give null.
		if (isoCountryCode == null || !Arrays.asList(Locale.getISOCountries()).contains(isoCountryCode.toUpperCase(Locale.US)))
		{
			return null;
		}
		// The name is always English, for example "DE" gives "Germany".
		return new Country(new Locale("", isoCountryCode.toUpperCase(Locale.US)).getDisplayCountry(Locale.ENGLISH));
	}

	// engine storage

	@Override
	public int IConfigurationStorageGetMsTimestamp()
	{
		// Time since boot, unaffected by wall-clock changes. The int cast keeps the low 32 bits,
		// so after about 24.8 days of uptime the value turns negative.
		return (int) SystemClock.elapsedRealtime();
	}

	@Override
	public Language IConfigurationStorageGetLanguage()
	{
		// Any language not listed, including an unset one, falls to English.
		String language = Locale.getDefault().getLanguage();
		if (language.equals("nl"))
			return Language.Dutch;
		if (language.equals("de"))
			return Language.German;
		if (language.equals("fr"))
			return Language.French;
		if (language.equals("es"))
			return Language.Spanish;
		if (language.equals("it"))
			return Language.Italian;
		return Language.English;
	}

	/**
	 * The version comes from the package's versionName ("major.minor") and versionCode (build).
	 */
	@Override
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo cInfo)
	{
		cInfo.eApplicationType = mApplicationType;
		cInfo.ePlatform = Platform.Android;
		cInfo.sApplicationDescription = mHelloName;
		try
		{
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// For example, "3.12.1" gives major 3 and minor 12, and the third part is ignored. A
			// null name becomes "" and gives 0 for both.
			String[] version = (info.versionName == null ? "" : info.versionName).split("\\.");
			cInfo.iMajor = version.length > 0 && version[0].length() > 0 ? Integer.parseInt(version[0]) : 0;
			// With "3.1-beta", parseInt throws here: iMajor is already 3, while iMinor and iBuild
			// keep whatever cInfo held.
			cInfo.iMinor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
			cInfo.iBuild = info.versionCode;
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageGetApplicationInfo - %s", e);
		}
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting)
	{
		String value = load(barrEncryptionKey, "setting." + cSetting.sKey);
		if (value == null)
		{
			return false;
		}
		// Set only when an entry exists and decrypts.
		cSetting.sValue = value;
		return true;
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting)
	{
		store(barrEncryptionKey, "setting." + cSetting.sKey, cSetting.sValue);
	}

	/**
	 * A random number made on first use, the same ever after.
	 */
	@Override
	public synchronized boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr)
	{
		// synchronized, so concurrent first calls on this instance create one number, not two.
		String number = mPreferences.getString("uniquenr", null);
		if (number == null)
		{
			number = UUID.randomUUID().toString();
			mPreferences.edit().putString("uniquenr", number).commit();
		}
		cUniqueNr.sNumber = number;
		return true;
	}

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
	{
		try
		{
			String value = load(barrEncryptionKey, "account");
			if (value == null)
			{
				return false;
			}
			// A missing "user" or "password" throws JSONException, which ends in false.
			JSONObject account = new JSONObject(value);
			cAccount.sUserName = account.getString("user");
			cAccount.sPassword = account.getString("password");
			return true;
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageGetUserAccount - %s", e);
			return false;
		}
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount)
	{
		try
		{
			JSONObject account = new JSONObject();
			// Nulls become "", because JSONObject.put with null removes the key and the later
			// getString would then fail.
			account.put("user", cAccount.sUserName == null ? "" : cAccount.sUserName);
			account.put("password", cAccount.sPassword == null ? "" : cAccount.sPassword);
			// Returns store's result, false on any encrypt or commit failure.
			return store(barrEncryptionKey, "account", account.toString());
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageStoreUserAccount - %s", e);
			return false;
		}
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> acAddresses)
	{
		try
		{
			String value = load(barrEncryptionKey, "proxy");
			if (value == null)
			{
				return false;
			}
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				CProxyAddress address = new CProxyAddress();
				address.sIpAddress = item.getString("ip");
				address.sSslServiceName = item.getString("ssl");
				address.iPortNr = item.getInt("port");
				// Items are appended as parsed, so a bad item in the middle returns false with the
				// earlier ones already in acAddresses.
				acAddresses.add(address);
			}
			return true;
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray - %s", e);
			return false;
		}
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] acAddresses)
	{
		try
		{
			JSONArray array = new JSONArray();
			for (CProxyAddress address : acAddresses)
			{
				array.put(new JSONObject().put("ip", address.sIpAddress == null ? "" : address.sIpAddress)
						.put("ssl", address.sSslServiceName == null ? "" : address.sSslServiceName).put("port", address.iPortNr));
			}
			// A failed store is only traced inside store.
			store(barrEncryptionKey, "proxy", array.toString());
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray - %s", e);
		}
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<CWellKnownAddress> acAddresses)
	{
		try
		{
			// Each server name has its own entry, "wellknown." plus the name.
			String value = load(barrEncryptionKey, "wellknown." + sServerName);
			if (value == null)
			{
				return false;
			}
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject item = array.getJSONObject(i);
				CWellKnownAddress address = new CWellKnownAddress();
				address.sIpAddress = item.getString("ip");
				address.iPortNr = item.getInt("port");
				acAddresses.add(address);
			}
			return true;
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray - %s", e);
			return false;
		}
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, CWellKnownAddress[] acAddresses)
	{
		try
		{
			JSONArray array = new JSONArray();
			for (CWellKnownAddress address : acAddresses)
			{
				array.put(new JSONObject().put("ip", address.sIpAddress == null ? "" : address.sIpAddress).put("port", address.iPortNr));
			}
			store(barrEncryptionKey, "wellknown." + sServerName, array.toString());
		}
		catch (Exception e)
		{
			Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray - %s", e);
		}
	}

	// encrypted values: AES with the first 16 bytes of SHA-256 of the engine's key

	private Cipher cipher(int mode, byte[] barrEncryptionKey) throws Exception
	{
		// SHA-256 gives 32 bytes; keeping the first 16 gives an AES-128 key from an engine key of
		// any length.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(barrEncryptionKey == null ? new byte[0] : barrEncryptionKey), 16);
		// PKCS5 padding rounds up to whole 16-byte blocks: a 20-byte value becomes 32 bytes, which
		// is 44 Base64 characters.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/**
	 * A null value removes the entry.
	 */
	private boolean store(byte[] barrEncryptionKey, String name, String value)
	{
		try
		{
			if (value == null)
			{
				// The entry is removed rather than stored, so load then returns null.
				return mPreferences.edit().remove(name).commit();
			}
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, barrEncryptionKey).doFinal(value.getBytes("UTF-8"));
			// NO_WRAP keeps the text on one line; load decodes with the same flag.
			return mPreferences.edit().putString(name, Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit();
		}
		catch (Exception e)
		{
			Debug.Trace(this, "store %s - %s", name, e);
			return false;
		}
	}

	/**
	 * @return null when nothing is stored or it was stored under another key
	 */
	private String load(byte[] barrEncryptionKey, String name)
	{
		String stored = mPreferences.getString(name, null);
		if (stored == null)
		{
			return null;
		}
		try
		{
			// Bad Base64 or a padding failure on decrypt is caught below and returns null, just as
			// for a missing entry.
			return new String(cipher(Cipher.DECRYPT_MODE, barrEncryptionKey).doFinal(Base64.decode(stored, Base64.NO_WRAP)), "UTF-8");
		}
		catch (Exception e)
		{
			Debug.Trace(this, "load %s - %s", name, e);
			return null;
		}
	}
}
