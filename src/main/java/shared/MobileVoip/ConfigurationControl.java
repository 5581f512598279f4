package shared.MobileVoip;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

/**
 * The engine's configuration storage plus the application's own settings.
 */
public interface ConfigurationControl extends IConfigurationStorage
{
	public static class Country
	{
		public String Name;

		public Country(String name)
		{
			Name = name;
		}
	}

	boolean GetGeneralSetting(String key, boolean defaultValue);

	void SetGeneralSetting(String key, boolean value);

	String GetGeneralSetting(String key, String defaultValue);

	void SetGeneralSetting(String key, String value);

	/**
	 * The application's display name.
	 */
	String GetHelloName();

	/**
	 * @return the country of an ISO 3166 code, null if unknown
	 */
	Country GetCountry(String isoCountryCode);
}
