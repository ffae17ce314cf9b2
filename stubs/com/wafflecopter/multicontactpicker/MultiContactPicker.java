// Replacement for MultiContactPicker, which the registry does not serve: launches the platform's contact picker
// (ACTION_PICK on Contacts, one contact) and reads the picked contact's id, name, photo, emails and phone numbers
// from the contacts provider.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

public class MultiContactPicker {
    // Of the picker last shown; obtainResult has only the result intent.
    private static Context context;

    public static List<ContactResult> obtainResult(Intent data) {
        List<ContactResult> results = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(data.getData(), new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String id = c.getString(0);
                List<RxContacts.PhoneNumber> phones = new ArrayList<>();
                for (String number : values(resolver, Phone.CONTENT_URI, Phone.NUMBER, id)) phones.add(new RxContacts.PhoneNumber(number));
                results.add(new ContactResult(id, c.getString(1), c.isNull(2) ? null : Uri.parse(c.getString(2)),
                        values(resolver, Email.CONTENT_URI, Email.ADDRESS, id), phones));
            }
        }
        return results;
    }

    private static List<String> values(ContentResolver resolver, Uri uri, String column, String contactId) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[]{column}, ContactsContract.Data.CONTACT_ID + "=?", new String[]{contactId}, null)) {
            while (c != null && c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** The look and choice-mode options belong to the library's own list; the platform picker has its own. */
    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder theme(int theme) {
            return this;
        }

        public Builder searchIconColor(int color) {
            return this;
        }

        public Builder setChoiceMode(int choiceMode) {
            return this;
        }

        public Builder handleColor(int color) {
            return this;
        }

        public Builder bubbleColor(int color) {
            return this;
        }

        public Builder bubbleTextColor(int color) {
            return this;
        }

        public Builder setTitleText(String title) {
            return this;
        }

        public void showPickerForResult(int requestCode) {
            context = activity.getApplicationContext();
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), requestCode);
        }
    }
}
