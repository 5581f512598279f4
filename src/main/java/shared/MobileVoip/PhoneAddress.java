/*
 * Immutable wrapper of one phone number; toString returns the raw number, so it prints and
 * concatenates as the number itself.
 */
package shared.MobileVoip;

/**
 * The other party of an SMS.
 */
public class PhoneAddress
{
    private final String mPhoneNumber;

    public PhoneAddress(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String GetPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String toString() {
        return mPhoneNumber;
    }
}
