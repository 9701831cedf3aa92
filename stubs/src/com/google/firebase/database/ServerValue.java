// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database, not served by the
// registry): the TIMESTAMP placeholder is replaced by System.currentTimeMillis() when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
