// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served by the
// registry): an unchanging copy of the data at a location when an event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mNode;

    DataSnapshot(DatabaseReference ref, Object node) {
        mRef = ref;
        mNode = node;
    }

    // Long or Double for numbers, String, Boolean, HashMap, ArrayList for index-keyed children, or null.
    public Object getValue() {
        return Mapper.plain(mNode);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(mNode, valueType);
    }

    @SuppressWarnings("unchecked")
    public DataSnapshot child(String path) {
        DatabaseReference ref = mRef.child(path);
        Object node = mNode;
        for (String key : ref.mPath.substring(mRef.mPath.length()).split("/")) {
            if (!key.isEmpty())
                node = node instanceof TreeMap ? ((TreeMap<String, Object>) node).get(key) : null;
        }
        return new DataSnapshot(ref, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return mNode != null;
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (mNode instanceof TreeMap) {
            for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) mNode).entrySet())
                children.add(new DataSnapshot(mRef.child(entry.getKey()), entry.getValue()));
        }
        return children;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }
}
