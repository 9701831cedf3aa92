// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not served by the
// registry): a path in the in-memory tree. Writes take effect at once; listeners hear of them on the main thread.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] sLastRandChars = new int[12];
    private static long sLastPushTime;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, false, 0);
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (key.isEmpty())
                continue;
            if (joined.length() > 0)
                joined.append('/');
            joined.append(key);
        }
        return joined.toString();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mDb, join(mPath, pathString));
    }

    // Keys as Firebase makes them: 8 characters of time, then 12 random ones that are incremented when two
    // keys are made in the same millisecond, so later keys always sort after earlier ones.
    public DatabaseReference push() {
        char[] key = new char[20];
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            boolean sameTime = now == sLastPushTime;
            sLastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
                now /= 64;
            }
            if (!sameTime) {
                for (int i = 0; i < 12; i++)
                    sLastRandChars[i] = RANDOM.nextInt(64);
            } else {
                int i = 11;
                while (i >= 0 && sLastRandChars[i] == 63) {
                    sLastRandChars[i] = 0;
                    i--;
                }
                sLastRandChars[i]++;
            }
            for (int i = 0; i < 12; i++)
                key[8 + i] = PUSH_CHARS.charAt(sLastRandChars[i]);
        }
        return child(new String(key));
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        if (mPath.isEmpty())
            return null;
        int slash = mPath.lastIndexOf('/');
        return new DatabaseReference(mDb, slash < 0 ? "" : mPath.substring(0, slash));
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    // Model objects go through their public getters and fields (honouring @Exclude); null removes the node.
    public void setValue(Object value) {
        Map<String, Object> update = new HashMap<>();
        update.put(mPath, value);
        mDb.write(update);
    }

    // Keys may be paths below this reference; all of them are written before any listener is told.
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> paths = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet())
            paths.put(join(mPath, entry.getKey()), entry.getValue());
        mDb.write(paths);
    }
}
