// Replacement for Firebase Realtime Database's DatabaseException, which the registry does not serve.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
