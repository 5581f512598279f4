package shared.MobileVoip;

/**
 * Character and part counts of an SMS text, filled by CommunicationControl.SmsInfo.
 */
public class SmsInfo
{
    public int MaxCharacterCount;
    public int CurrentPartCount;
    public int CurrentCharacterCount;
    public int VirtualCharacterCountForCurrentPartCount;
}
