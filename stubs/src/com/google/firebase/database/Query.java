// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served by the registry):
// a location in the in-memory tree with its ordering and limit, and the listener calls.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase mDb;
    final String mPath;
    final boolean mOrderByKey;
    final int mLimitToLast;

    Query(FirebaseDatabase db, String path, boolean orderByKey, int limitToLast) {
        mDb = db;
        mPath = path;
        mOrderByKey = orderByKey;
        mLimitToLast = limitToLast;
    }

    // Children are kept in key order, so ordering by key changes nothing but the query's identity.
    public Query orderByKey() {
        return new Query(mDb, mPath, true, mLimitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(mDb, mPath, mOrderByKey, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDb, mPath);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDb.addListener(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDb.addListener(this, null, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDb.readOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        mDb.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDb.removeListener(this, listener);
    }

    boolean isDefault() {
        return !mOrderByKey && mLimitToLast == 0;
    }

    boolean sameSpec(Query other) {
        return mOrderByKey == other.mOrderByKey && mLimitToLast == other.mLimitToLast;
    }
}
