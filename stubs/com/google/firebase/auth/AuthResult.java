// Stand-in for Firebase Auth's AuthResult, which the registry does not serve.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
