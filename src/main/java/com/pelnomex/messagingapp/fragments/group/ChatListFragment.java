/*
 * Builds the chat tab and hands every tap to an OnChatTypeSelectedListener as a Bundle made by
 * chatExtras. The group chat row is always present with its unread badge. Below it is either the
 * ask-question row, for a non-admin in a broadcast group, or a child GroupMemberListFragment of
 * type EX_INBOX or INBOX that reports taps through onMemberSelected. The unread count is kept in a
 * field, so a count that arrives before the view exists is shown once onCreateView finds the
 * badge.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.fragments.group.chat.GroupMemberListFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.UsageHandler;

import java.util.ArrayList;

/**
 * Chat tab of the group home. The group chat comes first. Below it, learning groups list the
 * user's direct chats (inbox); broadcast groups list the expert-help chats for admins, while a
 * member gets one entry to ask the experts a question. Every choice goes to the listener as the
 * extras ChatActivity reads.
 */
public class ChatListFragment extends GroupFragment implements View.OnClickListener, GroupMemberListFragment.OnMemberSelectedListener {
    private static final String TAG = "ChatListFragment";

    /**
     * When this is unset, taps still log their usage event but open nothing.
     */
    private OnChatTypeSelectedListener mChatTypeSelectedListener;
    private TextView tvUnseenCount;
    /**
     * Holds the latest count from onGroupNotifCountChange. It is zero until then, which keeps the
     * badge hidden.
     */
    private int mGroupNotifCount;

    public interface OnChatTypeSelectedListener {
        void onChatSelected(Bundle chatExtras);
    }

    public void setOnChatTypeSelectedListener(OnChatTypeSelectedListener listener) {
        mChatTypeSelectedListener = listener;
    }

    /**
     * The extras of a normal ChatActivity launch.
     */
    public static Bundle chatExtras(String groupId, String chatId, String toUserId, String title, int icon, boolean canMsg) {
        // PARAM_CHAT_TO_USER_ID is the recipient: the group id for the group chat, a member id for
        // a direct chat, or "expertHelp".
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_CHAT_TITLE", title);
        bundle.putInt("PARAM_CHAT_ICON", icon);
        bundle.putString("PARAM_GROUP_ID", groupId);
        bundle.putString("PARAM_CHAT_ID", chatId);
        bundle.putString("PARAM_CHAT_TO_USER_ID", toUserId);
        bundle.putBoolean("PARAM_CHAT_CAN_MSG", canMsg);
        return bundle;
    }

    /**
     * The group chat: in a broadcast group it is the admins' messages, which only admins write.
     */
    public static Bundle groupChatExtras(Context context, GroupModel group) {
        boolean isBroadcast = group.isBroadCastGroup();
        // The group's own id is passed as the recipient. For canMsg, a broadcast group with a
        // non-admin gives !true || false = false, and any group that is not broadcast gives true.
        return chatExtras(group.getId(), group.getChatId(), group.getId(),
                context.getString(isBroadcast ? R.string.messages : R.string.group_chat),
                isBroadcast ? R.drawable.picto_messages : R.drawable.picto_group_chat,
                !isBroadcast || group.isUserAdmin());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        GroupModel group = groupHomeActivity().groupModel();

        ImageView ivGroupChat = rootView.findViewById(R.id.iv_group_chat);
        TextView tvGroupChat = rootView.findViewById(R.id.tv_group_chat);
        ivGroupChat.setImageResource(group.isBroadCastGroup() ? R.drawable.picto_messages : R.drawable.picto_group_chat);
        tvGroupChat.setText(group.isBroadCastGroup() ? R.string.messages : R.string.group_chat);
        tvUnseenCount = rootView.findViewById(R.id.tv_group_unseen_msg);
        // Shows a count that came in before the badge view existed.
        showGroupNotifCount();
        rootView.findViewById(R.id.ll_group_chat).setOnClickListener(this);

        // Non-admin members of a broadcast group get no inbox, only the ask-question row.
        if (group.isBroadCastGroup() && !group.isUserAdmin()) {
            View askQuestion = rootView.findViewById(R.id.ll_ask_question);
            askQuestion.setVisibility(View.VISIBLE);
            askQuestion.setOnClickListener(this);
        } else {
            // A new list each time, because the list keeps its listener only in a field.
            GroupMemberListFragment.LIST_TYPE listType = group.isBroadCastGroup() ?
                    GroupMemberListFragment.LIST_TYPE.EX_INBOX : GroupMemberListFragment.LIST_TYPE.INBOX;
            // Using replace means a recreated view does not stack a second list in fl_inbox. The
            // child starts with an empty member list and reports member taps to this fragment.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fl_inbox, GroupMemberListFragment.newInstance(listType, new ArrayList<UserModel>(), this, null))
                    .commit();
        }
        return rootView;
    }

    /**
     * Unread count of the group, shown on the group chat entry.
     */
    public void onGroupNotifCountChange(int count) {
        mGroupNotifCount = count;
        showGroupNotifCount();
    }

    private void showGroupNotifCount() {
        // Before onCreateView the badge does not exist, so the count waits in mGroupNotifCount.
        if (tvUnseenCount == null) return;
        // For example, a count of 3 shows "3", while 0 hides the badge.
        tvUnseenCount.setVisibility(mGroupNotifCount > 0 ? View.VISIBLE : View.GONE);
        tvUnseenCount.setText(String.valueOf(mGroupNotifCount));
    }

    @Override
    public void onClick(View view) {
        GroupModel group = groupHomeActivity().groupModel();
        Bundle chatExtras;
        // Any other clicked view is the ask-question row, the only other view given this click
        // listener.
        if (view.getId() == R.id.ll_group_chat) {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.GROUP_CHAT, new Pair<>("groupId", group.getId()));
            chatExtras = groupChatExtras(getActivity(), group);
        } else {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.ASK_A_QUESTION, new Pair<>("groupId", group.getId()));
            // Uses the user's own expert chat id with the fixed recipient "expertHelp", and
            // messaging is always allowed.
            chatExtras = chatExtras(group.getId(), PelnomexApp.userModel().getExChatId(), "expertHelp",
                    getString(R.string.ask_question), R.drawable.picto_help, true);
        }
        if (mChatTypeSelectedListener != null) mChatTypeSelectedListener.onChatSelected(chatExtras);
    }

    @Override
    public void onMemberSelected(UserModel userModel, GroupMemberListFragment.LIST_TYPE listType) {
        GroupModel group = groupHomeActivity().groupModel();
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.INBOX_MEMBER, new Pair<>("groupId", group.getId()));
        // An expert-help chat is named after the member who asked and is written to "expertHelp".
        boolean isExpertHelp = listType == GroupMemberListFragment.LIST_TYPE.EX_INBOX;
        // For INBOX, both the chat id and the recipient come from the tapped member's own chat id
        // and user id.
        Bundle chatExtras = chatExtras(group.getId(),
                isExpertHelp ? userModel.getExChatId() : userModel.getChatId(),
                isExpertHelp ? "expertHelp" : userModel.getId(),
                userModel.getName(), userModel.getProfileAvatarResource(), true);
        if (mChatTypeSelectedListener != null) mChatTypeSelectedListener.onChatSelected(chatExtras);
    }
}
