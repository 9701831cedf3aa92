// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not served by the
// registry). The in-memory tree never cancels a listener, so none is made.
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
