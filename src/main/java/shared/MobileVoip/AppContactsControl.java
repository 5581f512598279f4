package shared.MobileVoip;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the voip client contacts the account server delivers while the user is logged on.
 */
public class AppContactsControl implements ContactsControl
{
    private static class VoipClientContact {
        final String mFirstName;
        final String mMiddleName;
        final String mLastName;
        final String mCompanyName;
        final String[] mPhoneNumbers;
        final int[] mPhoneNumberTypes;

        VoipClientContact(String firstName, String middleName, String lastName, String companyName, String[] phoneNumbers, int[] phoneNumberTypes) {
            mFirstName = firstName;
            mMiddleName = middleName;
            mLastName = lastName;
            mCompanyName = companyName;
            mPhoneNumbers = phoneNumbers;
            mPhoneNumberTypes = phoneNumberTypes;
        }
    }

    private final ArrayList<VoipClientContact> mVoipClientContacts = new ArrayList<VoipClientContact>();

    @Override
    public void ClearVoipClientContacts() {
        synchronized (mVoipClientContacts) {
            mVoipClientContacts.clear();
        }
    }

    @Override
    public void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {
        Debug.Trace(this, "AddVoipClientContact - %s %s %s (%s), %d numbers", sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount);
        VoipClientContact contact = new VoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName,
                Arrays.copyOf(arrPhoneNrArray, iPhoneNrArrayCount), Arrays.copyOf(arrPhoneNrType, iPhoneNrArrayCount));
        synchronized (mVoipClientContacts) {
            mVoipClientContacts.add(contact);
        }
    }
}
