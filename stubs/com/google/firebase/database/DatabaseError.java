// Replacement for Firebase Realtime Database's DatabaseError, which the registry does not serve.
// The local tree never cancels a listener nor fails a write, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
