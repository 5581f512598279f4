package shared.MobileVoip;

import android.graphics.Bitmap;

/**
 * Contacts: the voip client contact list delivered by the account server, and the types of the
 * phone-contact lookup (ContactResolver).
 */
public interface ContactsControl
{
    /**
     * A phone contact whose number matches a looked-up number. Compared by identity.
     */
    class Match {
        public final String Id;
        public final String Name;
        public final String PhoneNumber;
        public final String TrimmedPhoneNumber;
        public Bitmap Picture;
        public final Bitmap LargePicture;

        public Match(String id, String name, String phoneNumber, String trimmedPhoneNumber, Bitmap picture, Bitmap largePicture) {
            Id = id;
            Name = name;
            PhoneNumber = phoneNumber;
            TrimmedPhoneNumber = trimmedPhoneNumber;
            Picture = picture;
            LargePicture = largePicture;
        }

        @Override
        public String toString() {
            return String.format("Match{Id=%s, Name=%s, PhoneNumber=%s}", Id, Name, PhoneNumber);
        }
    }

    /**
     * A running lookup; run() does the work on its own thread.
     */
    interface AsyncResolveRequest extends Runnable {
        String GetPhoneNumber();
        void Cancel();
    }

    interface ContactReceiver {
        /**
         * Called on the lookup thread; matches is null when nothing matched.
         */
        void ContactResolved(AsyncResolveRequest request, Match[] matches);
    }

    void ClearVoipClientContacts();

    void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType);
}
