// Stand-in for Firebase Auth's PhoneAuthCredential, which the registry does not serve.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId, smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
