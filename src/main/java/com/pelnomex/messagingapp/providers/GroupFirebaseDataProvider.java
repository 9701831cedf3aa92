package com.pelnomex.messagingapp.providers;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Follows a group's live data in Firebase and reports it to one listener. The unread count is the
 * sum of the unseen counts of the user's chats in the group, read from the same inbox node and
 * child the inbox list uses (userChats/{groupId}/{userId}/{chatId}/tr/unseenMsgs, or
 * tr/userUnseenMsgs in broadcast groups).
 */
public class GroupFirebaseDataProvider {
    private static final String TAG = "GroupFirebaseDataProvider";

    private OnGroupDataChangeListener mListener;
    private DatabaseReference mUserChatsRef;
    private ValueEventListener mUnseenListener;

    public interface OnGroupDataChangeListener {
        void onGroupNotifCountChange(String groupId, int count);

        void onConferenceAttendedChange(String groupId, int conferenceAttended);

        void onGroupDAUCountChange(String groupId, int dauCount);

        void onGroupProgressChange(String groupId, int percentage);

        void onGroupTimeSpendChange(String groupId, int timeSpend);
    }

    public GroupFirebaseDataProvider(OnGroupDataChangeListener listener) {
        mListener = listener;
    }

    /**
     * Starts following the group's unread count. A group followed earlier is dropped first.
     */
    public void addGroup(final GroupModel group) {
        removeListeners();
        final String unseenPath = group.isBroadCastGroup() ? "tr/userUnseenMsgs" : "tr/unseenMsgs";
        mUserChatsRef = PelnomexUtils.firebaseForUserChats(group.getId(), PelnomexApp.userId());
        mUnseenListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                int count = 0;
                for (DataSnapshot chat : snapshot.getChildren()) {
                    Object unseen = chat.child(unseenPath).getValue();
                    // Counts are stored as numbers or as strings, as the inbox list reads them.
                    if (unseen != null) count += Integer.parseInt(unseen.toString());
                }
                if (mListener != null) mListener.onGroupNotifCountChange(group.getId(), count);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        mUserChatsRef.addValueEventListener(mUnseenListener);
    }

    public void removeListeners() {
        if (mUserChatsRef != null) {
            mUserChatsRef.removeEventListener(mUnseenListener);
            mUserChatsRef = null;
        }
    }
}
