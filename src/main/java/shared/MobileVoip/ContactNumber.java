/*
 * Mutable pair of display name and phone number; the no-argument constructor leaves both fields
 * null.
 */
package shared.MobileVoip;

/**
 * One SMS recipient.
 */
public class ContactNumber
{
    public String PhoneNumber;
    public String Name;

    public ContactNumber() {
    }

    public ContactNumber(String name, String phoneNumber) {
        Name = name;
        PhoneNumber = phoneNumber;
    }
}
