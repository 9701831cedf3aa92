// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not served by the
// registry): one in-memory tree per process and the listeners registered on it. Every write notifies the
// listeners of its path, its ancestors and its descendants whose data changed; listeners are always called on
// the main thread, whichever thread wrote. getReference().setValue(null) clears the whole tree and drops every
// registration (the backend stand-in does this before each test).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private final TreeMap<String, Object> mRoot = Mapper.newMap();
    private final ArrayList<Registration> mRegistrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseDatabase();
        return sInstance;
    }

    /**
     * The flag is ignored and the tree stays in memory only. No exception comes from calling this
     * late, unlike the library, which throws once the instance is already in use.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.join("", path));
    }

    /**
     * There is no connection to drop or restore, so goOnline and goOffline leave reads, writes and
     * events exactly as they were.
     */
    public void goOnline() {
    }

    public void goOffline() {
    }

    // ---------- tree ----------

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    // Applies every path -> value pair of the update, then raises the events.
    synchronized void write(Map<String, Object> update) {
        // Clearing the root here also deactivates and drops every listener without any event. In
        // the library the listeners stay registered and are told that the data is gone.
        if (update.size() == 1 && update.containsKey("") && update.get("") == null) {
            mRoot.clear();
            for (Registration registration : mRegistrations)
                registration.active = false;
            mRegistrations.clear();
            return;
        }
        for (Map.Entry<String, Object> entry : update.entrySet())
            put(mRoot, split(entry.getKey()), 0, Mapper.toNode(entry.getValue()));

        for (Registration registration : new ArrayList<>(mRegistrations)) {
            if (!isRelated(registration.query.mPath, update.keySet()))
                continue;
            Object now = view(registration.query);
            if (now == null ? registration.last != null : !now.equals(registration.last))
                dispatch(registration, now);
        }
    }

    synchronized void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration registration = new Registration(query, valueListener, childListener);
        mRegistrations.add(registration);
        dispatch(registration, view(query));
    }

    synchronized void readOnce(Query query, ValueEventListener listener) {
        dispatch(new Registration(query, listener, null), view(query));
    }

    // A plain reference removes the listener whatever the query it was added with, as Firebase does.
    synchronized void removeListener(Query query, Object listener) {
        Iterator<Registration> it = mRegistrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.query.mPath.equals(query.mPath)
                    && (listener.equals(registration.valueListener) || listener.equals(registration.childListener))
                    && (query.isDefault() || query.sameSpec(registration.query))) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    // Sets (or, for null, removes) the node at path below map; returns whether map is left empty.
    @SuppressWarnings("unchecked")
    private static boolean put(TreeMap<String, Object> map, String[] path, int index, Object node) {
        if (index == path.length) {
            map.clear();
            if (node instanceof TreeMap)
                map.putAll((TreeMap<String, Object>) node);
        } else if (index == path.length - 1) {
            if (node == null)
                map.remove(path[index]);
            else
                map.put(path[index], node);
        } else {
            Object child = map.get(path[index]);
            if (!(child instanceof TreeMap)) {
                if (node == null)
                    return map.isEmpty();
                child = Mapper.newMap();
                map.put(path[index], child);
            }
            if (put((TreeMap<String, Object>) child, path, index + 1, node))
                map.remove(path[index]);
        }
        return map.isEmpty();
    }

    private static boolean isRelated(String path, Iterable<String> written) {
        for (String other : written) {
            if (path.isEmpty() || other.isEmpty() || path.equals(other)
                    || path.startsWith(other + "/") || other.startsWith(path + "/"))
                return true;
        }
        return false;
    }

    // A copy of the data the query sees: the node at its path, cut to its last children for limitToLast.
    @SuppressWarnings("unchecked")
    private Object view(Query query) {
        // The offset here is always zero. The library reports the estimated skew between the
        // device clock and the server.
        if (query.mPath.equals(".info/serverTimeOffset"))
            return 0L;
        Object node = mRoot;
        for (String key : split(query.mPath)) {
            node = node instanceof TreeMap ? ((TreeMap<String, Object>) node).get(key) : null;
        }
        node = Mapper.copy(node);
        if (query.mLimitToLast > 0 && node instanceof TreeMap) {
            TreeMap<String, Object> children = (TreeMap<String, Object>) node;
            while (children.size() > query.mLimitToLast)
                children.pollFirstEntry();
        }
        return node;
    }

    // Posts the events for the change from the registration's last data to now.
    @SuppressWarnings("unchecked")
    private void dispatch(final Registration registration, final Object now) {
        final Object before = registration.last;
        registration.last = now;
        final DatabaseReference ref = registration.query.getRef();
        if (registration.valueListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (registration.active)
                        registration.valueListener.onDataChange(new DataSnapshot(ref, now));
                }
            });
            return;
        }
        final TreeMap<String, Object> old = before instanceof TreeMap ? (TreeMap<String, Object>) before : Mapper.newMap();
        final TreeMap<String, Object> current = now instanceof TreeMap ? (TreeMap<String, Object>) now : Mapper.newMap();
        post(new Runnable() {
            @Override
            public void run() {
                // Only removed, added and changed are raised here. onChildMoved is never called,
                // and nowhere in this stub is onCancelled called, though the library may call
                // both.
                ChildEventListener listener = registration.childListener;
                for (String key : old.keySet()) {
                    if (registration.active && !current.containsKey(key))
                        listener.onChildRemoved(new DataSnapshot(ref.child(key), old.get(key)));
                }
                for (String key : current.keySet()) {
                    if (!registration.active)
                        return;
                    DataSnapshot snapshot = new DataSnapshot(ref.child(key), current.get(key));
                    if (!old.containsKey(key))
                        listener.onChildAdded(snapshot, current.lowerKey(key));
                    else if (!old.get(key).equals(current.get(key)))
                        listener.onChildChanged(snapshot, current.lowerKey(key));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
