// Stands in for the Firebase work the organisation's backend does (issue 5): seeding the tree, marking chat messages
// delivered, the userChats/expertHelp inbox nodes, seen counts, luAnalytics, attempt mirrors and admin aggregates.
// It goes through the normal Firebase API of the stand-in in stubs/src only.
package backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the derived nodes of the org's Firebase tree in step with what the app writes. A value listener on the org
 * root (called on the main thread, as the stand-in calls every listener) caches the tree for the HTTP threads and
 * writes what changed: messageStatus 1 on new messages, noOfSeen (info/{groupId}/{msgId}/tr/noOfSeen and the
 * message's own noOfSeen) from the seenTimestamp nodes, and the inbox nodes userChats/{groupId}/{userId}/{chatId}
 * (direct chats and the group chat ch_{groupId}) and expertHelp/{groupId}/ex_{userId}, each {rp:{lastMsgAt},
 * tr:{unseenMsgs, userUnseenMsgs}}.
 */
class FirebaseDuties {

    private static DatabaseReference sRootRef;
    private static ValueEventListener sListener;
    private static volatile Map<String, Object> sTree = new HashMap<>();

    /**
     * Clears the whole tree, writes the seed under the org, applies the derived nodes at once and (re)attaches the
     * listener.
     */
    static void reset(String orgId, JSONObject seed) {
        if (sRootRef != null) {
            sRootRef.removeEventListener(sListener);
        }
        FirebaseDatabase.getInstance().getReference().setValue(null);
        @SuppressWarnings("unchecked")
        Map<String, Object> tree = (Map<String, Object>) toFirebase(seed);
        sRootRef = FirebaseDatabase.getInstance().getReference(orgId);
        sRootRef.setValue(tree);
        sTree = tree;
        Map<String, Object> updates = derive(tree);
        if (!updates.isEmpty()) {
            sRootRef.updateChildren(updates);
        }
        sListener = new ValueEventListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onDataChange(DataSnapshot snapshot) {
                Object value = snapshot.getValue();
                Map<String, Object> tree = value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
                sTree = tree;
                Map<String, Object> updates = derive(tree);
                if (!updates.isEmpty()) {
                    snapshot.getRef().updateChildren(updates);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        sRootRef.addValueEventListener(sListener);
    }

    /**
     * The org's tree as last seen by the listener (plain maps, lists and values).
     */
    static Map<String, Object> tree() {
        return sTree;
    }

    /**
     * Writes values at paths below the org (JSON values are turned into maps and lists).
     */
    static void update(Map<String, Object> pathValues) {
        Map<String, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> e : pathValues.entrySet()) {
            updates.put(e.getKey(), toFirebase(e.getValue()));
        }
        sRootRef.updateChildren(updates);
    }

    static void set(String path, Object value) {
        sRootRef.child(path).setValue(toFirebase(value));
    }

    // ********* DERIVED NODES ********** //

    private static Map<String, Object> derive(Map<String, Object> tree) {
        Map<String, Object> updates = new LinkedHashMap<>();
        Object chatMessages = tree.get("chatMessages");
        if (!(chatMessages instanceof Map)) {
            return updates;
        }
        for (Map.Entry<?, ?> groupEntry : ((Map<?, ?>) chatMessages).entrySet()) {
            String groupId = String.valueOf(groupEntry.getKey());
            if (!(groupEntry.getValue() instanceof Map)) {
                continue;
            }
            List<String> admins = BackendServer.groupAdmins(groupId);
            for (Map.Entry<?, ?> chatEntry : ((Map<?, ?>) groupEntry.getValue()).entrySet()) {
                String chatId = String.valueOf(chatEntry.getKey());
                if (chatEntry.getValue() instanceof Map) {
                    deriveChat(tree, groupId, chatId, (Map<?, ?>) chatEntry.getValue(), admins, updates);
                }
            }
        }
        return updates;
    }

    private static void deriveChat(Map<String, Object> tree, String groupId, String chatId, Map<?, ?> messages,
                                   List<String> admins, Map<String, Object> updates) {
        List<String> participants = participants(groupId, chatId);
        String exOwner = chatId.startsWith("ex_") ? chatId.substring(3) : null;
        long lastMsgAt = 0;
        Map<String, Long> unseen = new HashMap<>();
        for (String user : participants) {
            unseen.put(user, 0L);
        }
        long unseenByAdmins = 0;
        for (Map.Entry<?, ?> msgEntry : messages.entrySet()) {
            String msgId = String.valueOf(msgEntry.getKey());
            if (!(msgEntry.getValue() instanceof Map)) {
                continue;
            }
            Map<?, ?> msg = (Map<?, ?>) msgEntry.getValue();
            String by = (String) msg.get("by");
            if (by == null || msg.get("type") == null) {
                continue;
            }
            String msgPath = "chatMessages/" + groupId + "/" + chatId + "/" + msgId;
            if (asLong(msg.get("messageStatus")) != 1) {
                updates.put(msgPath + "/messageStatus", 1L);
            }
            lastMsgAt = Math.max(lastMsgAt, asLong(msg.get("timestamp")));
            List<String> audience = msg.get("visibleTo") != null ? values(msg.get("visibleTo")) : participants;
            long seenCount = 0;
            boolean seenByAdmin = false;
            for (String user : audience) {
                if (user.equals(by)) {
                    continue;
                }
                boolean seen = get(tree, "info/" + user + "/" + msgId + "/rp/seenTimestamp") != null;
                if (seen) {
                    seenCount++;
                    seenByAdmin |= admins.contains(user);
                } else if (unseen.containsKey(user)) {
                    unseen.put(user, unseen.get(user) + 1);
                }
            }
            if (by.equals(exOwner) && !seenByAdmin) {
                unseenByAdmins++;
            }
            String seenPath = "info/" + groupId + "/" + msgId + "/tr/noOfSeen";
            if (asLong(get(tree, seenPath)) != seenCount) {
                updates.put(seenPath, seenCount);
            }
            if (asLong(msg.get("noOfSeen")) != seenCount) {
                updates.put(msgPath + "/noOfSeen", seenCount);
            }
        }
        if (exOwner != null) {
            putInbox(tree, "expertHelp/" + groupId + "/" + chatId, lastMsgAt, unseenByAdmins, updates);
        } else {
            for (String user : participants) {
                putInbox(tree, "userChats/" + groupId + "/" + user + "/" + chatId, lastMsgAt, unseen.get(user), updates);
            }
        }
    }

    private static void putInbox(Map<String, Object> tree, String path, long lastMsgAt, long unseen,
                                 Map<String, Object> updates) {
        if (asLong(get(tree, path + "/rp/lastMsgAt")) != lastMsgAt) {
            updates.put(path + "/rp/lastMsgAt", lastMsgAt);
        }
        if (get(tree, path + "/tr/unseenMsgs") == null || asLong(get(tree, path + "/tr/unseenMsgs")) != unseen) {
            updates.put(path + "/tr/unseenMsgs", unseen);
        }
        if (get(tree, path + "/tr/userUnseenMsgs") == null || asLong(get(tree, path + "/tr/userUnseenMsgs")) != unseen) {
            updates.put(path + "/tr/userUnseenMsgs", unseen);
        }
    }

    /**
     * Group chat ch_{groupId}: the group's users; expert help ex_{userId}: the user and the group's admins; direct
     * chat ch_{usrA}_{usrB}: the two users.
     */
    static List<String> participants(String groupId, String chatId) {
        if (chatId.equals("ch_" + groupId)) {
            return BackendServer.groupUsers(groupId);
        }
        List<String> users = new ArrayList<>();
        if (chatId.startsWith("ex_")) {
            users.add(chatId.substring(3));
            for (String admin : BackendServer.groupAdmins(groupId)) {
                if (!users.contains(admin)) {
                    users.add(admin);
                }
            }
            return users;
        }
        Collections.addAll(users, chatId.substring(3).split("_"));
        return users;
    }

    // ********* PLAIN VALUE HELPERS ********** //

    /**
     * The value at a slash path in a tree of maps and lists, or null.
     */
    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(key);
            } else if (node instanceof List) {
                try {
                    int index = Integer.parseInt(key);
                    node = index < ((List<?>) node).size() ? ((List<?>) node).get(index) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return node;
    }

    /**
     * Whether some map in the tree holds the value under the key (e.g. a chat attachment's nid).
     */
    static boolean mentions(Object node, String key, String value) {
        Iterable<?> children = node instanceof Map ? ((Map<?, ?>) node).values() : node instanceof List ? (List<?>) node : null;
        if (children == null) {
            return false;
        }
        if (node instanceof Map && value.equals(((Map<?, ?>) node).get(key))) {
            return true;
        }
        for (Object child : children) {
            if (mentions(child, key, value)) {
                return true;
            }
        }
        return false;
    }

    static long asLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * A list's items or a map's values as strings (Firebase may hand an array back either way).
     */
    static List<String> values(Object node) {
        List<String> list = new ArrayList<>();
        Iterable<?> items = node instanceof Map ? ((Map<?, ?>) node).values() : node instanceof List ? (List<?>) node : null;
        if (items != null) {
            for (Object item : items) {
                if (item != null) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }

    /**
     * org.json values as the maps, lists, Longs, Doubles, Strings and Booleans Firebase stores.
     */
    static Object toFirebase(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject json = (JSONObject) value;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = toFirebase(json.opt(key));
                if (child != null) {
                    map.put(key, child);
                }
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray json = (JSONArray) value;
            for (int i = 0; i < json.length(); i++) {
                list.add(toFirebase(json.opt(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }
}
