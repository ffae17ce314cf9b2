// Replacement for MultiContactPicker's ContactResult, which the registry does not serve: one picked contact.
package com.wafflecopter.multicontactpicker;

import android.net.Uri;

import java.util.List;

public class ContactResult {
    private final String contactID;
    private final String displayName;
    private final Uri photo;
    private final List<String> emails;
    private final List<RxContacts.PhoneNumber> phoneNumbers;

    ContactResult(String contactID, String displayName, Uri photo, List<String> emails, List<RxContacts.PhoneNumber> phoneNumbers) {
        this.contactID = contactID;
        this.displayName = displayName;
        this.photo = photo;
        this.emails = emails;
        this.phoneNumbers = phoneNumbers;
    }

    public String getContactID() {
        return contactID;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The contact's photo, or null when it has none. */
    public Uri getPhoto() {
        return photo;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<RxContacts.PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }
}
