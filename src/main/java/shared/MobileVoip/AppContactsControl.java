package shared.MobileVoip;

/**
 * The voip client contacts the account server delivers while the user is logged on: nothing reads
 * them yet; this traces them.
 */
public class AppContactsControl implements ContactsControl
{
    @Override
    public void ClearVoipClientContacts() {
        Debug.Trace(this, "ClearVoipClientContacts");
    }

    @Override
    public void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {
        Debug.Trace(this, "AddVoipClientContact - %s %s %s (%s), %d numbers", sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount);
    }
}
