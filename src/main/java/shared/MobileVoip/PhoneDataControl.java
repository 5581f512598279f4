package shared.MobileVoip;

/**
 * Data of the phone itself: SIM and network codes, the stored SMS and contact matches.
 */
public interface PhoneDataControl
{
	/** Sent after an SMS is stored or its result changes. */
	final public static String BROADCASTID_SMS_UPDATE = "net.lantetia.dialer.BroadCastId.SMS_UPDATE";

	public enum ERoaming
	{
		not_roaming,
		roaming,
		no_mobile_network,
		no_valid_Operator
	}

	void SetSearchQuery(String query);

	String GetSearchQuery();

	/**
	 * @return the contact of a number as far as known; an unknown number is looked up and
	 *         AVATAR_LOADED is sent when found
	 */
	ContactsControl.Match GetMatch(String phoneNumber);

	ContactsControl.Match GetCachedMatch(String phoneNumber);

	/**
	 * @return the SIM's mobile country code, -1 if unknown
	 */
	int getMobileCountryCode();

	/**
	 * @return the mobile country code of the current network, -1 if unknown
	 */
	int getMobileCountryCodeOperator();

	/**
	 * @return the SIM's mobile network code, -1 if unknown
	 */
	int getMobileOperatorCode();

	ERoaming IsRoaming();

	void insertSms(SmsStorage.Sms sms);

	void updateSmsResult(SmsStorage.Sms sms);
}
