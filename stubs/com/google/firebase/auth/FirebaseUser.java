// Stand-in for Firebase Auth's FirebaseUser, which the registry does not serve: a user signed in
// by phone number. A number's uid is derived from it, unless the number was moved to another
// account with updatePhoneNumber.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String phone;

    FirebaseUser(String phone) {
        this.phone = phone;
    }

    public String getUid() {
        return FirebaseAuth.prefs().getString("uid_" + phone,
                UUID.nameUUIDFromBytes(phone.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
    }

    /** Phone sign-in gives no profile, so these are null. */
    public String getDisplayName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    /** Moves this account (its uid) to the credential's number, which it then signs in with. */
    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        String newPhone = FirebaseAuth.phoneOf(credential);
        if (newPhone == null) return FirebaseAuth.invalidCode();
        FirebaseAuth.prefs().edit().remove("uid_" + phone).putString("uid_" + newPhone, getUid()).putString("phone", newPhone).apply();
        return Tasks.forResult(null);
    }
}
