/*
 * Lists group members in a RecyclerView, with the data source, header text and row layout chosen
 * by a LIST_TYPE in the arguments. Contact and seen/unseen lists decode a Gson member list from
 * the arguments. The two inbox types register this fragment as a Firebase ChildEventListener and
 * build one row per chat node. mMembers and mKeys are parallel lists: addMember appends to both,
 * and updateMember finds a row by its key, so indexes must stay aligned. Row taps go to
 * OnMemberSelectedListener. The follow-up button, shown only for a non-empty RES_UNSEEN list, goes
 * to OnFollowUpClickListener.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GroupMemberListFragment extends GroupFragment implements ChildEventListener, View.OnClickListener {

    /**
     * Each constant selects a data source in onCreateView and a row layout and binding in
     * MemberAdapter. INBOX and EX_INBOX load from Firebase, and all the others load from the
     * argument list.
     */
    public enum LIST_TYPE {
        CONTACTS,
        INBOX,
        EX_INBOX,
        CHAT_INFO_SEEN,
        CHAT_INFO_UNSEEN,
        RES_SEEN,
        RES_UNSEEN,
        ADD_MEMBER_CONTACTS;
    }

    private RecyclerView recyclerView;
    private Button btnFollowUp;
    private TextView tvHeader, tvEmptyView;
    private MemberAdapter memberAdapter;
    private View viewMemList;
    /**
     * This default holds only until onCreateView reads PARAM_LIST_TYPE from the arguments.
     */
    private LIST_TYPE listType = LIST_TYPE.CONTACTS;
    /**
     * Set only by the two inbox loaders. A non-null value tells onDestroyView to detach the
     * listener and clear the rows.
     */
    private DatabaseReference inboxFbaseDbRef;
    /**
     * Row data in display order. It is index-aligned with mKeys wherever mKeys is filled.
     */
    private ArrayList<UserModel> mMembers = new ArrayList<>();
    /**
     * Row keys: chat ids for inbox lists and user ids for the seen lists. Contact and unseen lists
     * leave it empty.
     */
    private ArrayList<String> mKeys = new ArrayList<>();
    /**
     * Word inserted into the seen/unseen header and empty-state strings. It is "resource" by
     * default, and the chat-info cases switch it to "message".
     */
    private String msgOrResText;

    private OnMemberSelectedListener memberSelectedListener;
    private OnFollowUpClickListener followUpClickListener;

    public static GroupMemberListFragment newInstance(LIST_TYPE listType, ArrayList<UserModel> groupMembers, OnMemberSelectedListener listener, OnFollowUpClickListener followUpClickListener) {
        GroupMemberListFragment fragment = new GroupMemberListFragment();
        Bundle bundle = new Bundle();
        // Members are passed as a Gson JSON string, and the list type as a Serializable enum.
        bundle.putString("PARAM_GROUP_MEMBERS", PelnomexApp.gson().toJson(groupMembers));
        bundle.putSerializable("PARAM_LIST_TYPE", listType);
        fragment.setArguments(bundle);
        fragment.setMemberSelectedListener(listener);
        fragment.setFollowUpClickListener(followUpClickListener);
        return fragment;
    }

    private void setMemberSelectedListener(OnMemberSelectedListener listener) {
        this.memberSelectedListener = listener;
    }

    public void setFollowUpClickListener(OnFollowUpClickListener followUpClickListener) {
        this.followUpClickListener = followUpClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The TypeToken keeps the generic ArrayList<UserModel> type, so Gson builds UserModel
        // elements instead of plain maps.
        Type userModelType = new TypeToken<ArrayList<UserModel>>() {
        }.getType();

        // Default word; the CHAT_INFO cases below replace it before the screen text is built.
        msgOrResText = getString(R.string.resource);

        listType = (LIST_TYPE) getArguments().getSerializable("PARAM_LIST_TYPE");

        View rootView = inflater.inflate(R.layout.fragment_group_member_list, container, false);
        viewMemList = rootView.findViewById(R.id.rl_mem_list_block);
        btnFollowUp = rootView.findViewById(R.id.btn_follow_up);
        btnFollowUp.setOnClickListener(this);
        recyclerView = rootView.findViewById(R.id.rv_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        tvHeader = rootView.findViewById(R.id.tv_header);
        tvEmptyView = rootView.findViewById(R.id.tv_empty);

        switch (listType) {

            // ADD_MEMBER_CONTACTS and CONTACTS share this decode and set up no header or
            // empty-state text.
            case ADD_MEMBER_CONTACTS:
            case CONTACTS: {
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), userModelType);
            }
            break;


            case INBOX: {
                loadInbox();
            }
            break;

            case EX_INBOX: {
                loadExpertHelpInbox();
            }
            break;

            // No break here. CHAT_INFO_SEEN sets the word to "message" and falls into RES_SEEN,
            // which decodes the list, fills mKeys and sets up the seen screen.
            case CHAT_INFO_SEEN: {
                msgOrResText = getString(R.string.message);
            }

            case RES_SEEN: {
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), userModelType);
                for (UserModel userModel : mMembers) {
                    mKeys.add(userModel.getId());
                }
                updateScreenBasedOnMemberList(true);
            }
            break;

            // Unlike the seen cases, the unseen cases do not fill mKeys.
            case CHAT_INFO_UNSEEN: {
                msgOrResText = getString(R.string.message);
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), userModelType);
                updateScreenBasedOnMemberList(false);
            }
            break;

            case RES_UNSEEN: {
                mMembers = PelnomexApp.gson().fromJson(getArguments().getString("PARAM_GROUP_MEMBERS", ""), userModelType);
                updateScreenBasedOnMemberList(false);
                // The follow-up button stays hidden unless the unseen list has at least one
                // member.
                if(mMembers.size() > 0){
                    btnFollowUp.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
        // Created after the loads. Until it exists, addMember skips notifications, and the new
        // adapter then reads all of mMembers.
        memberAdapter = new MemberAdapter();
        recyclerView.setAdapter(memberAdapter);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_follow_up) {
            if(followUpClickListener != null){
                followUpClickListener.onClickedFollowUp();
            }
        }
    }

    public interface OnFollowUpClickListener {
        void onClickedFollowUp();
    }

    /**
     * Header and empty-state strings are formatted with msgOrResText, so that word must be set
     * before the call. Seen lists put the visibility-off icon above the empty text, and unseen
     * lists the plain visibility icon. With no members, the list block is hidden and the empty
     * text shown; otherwise the header is made visible.
     */
    void updateScreenBasedOnMemberList(boolean isSeenList) {

        if (isSeenList) {
            tvHeader.setText(getString(R.string.seen_member_header_info, msgOrResText));
            tvEmptyView.setText(getString(R.string.no_members_read_this_message, msgOrResText));
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_visibility_off_big);
            tvEmptyView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        } else {
            tvHeader.setText(getString(R.string.unseen_member_header_info, msgOrResText));
            tvEmptyView.setText(getString(R.string.all_members_read_this_message, msgOrResText));
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_visibility_big);
            tvEmptyView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        if (mMembers.size() <= 0) {
            viewMemList.setVisibility(View.GONE);
            tvEmptyView.setVisibility(View.VISIBLE);
        } else {
            tvHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Watches the current user's chats in the current group. Firebase calls onChildAdded once per
     * existing child and again for each later one.
     */
    private void loadInbox() {

        // get chat inbox
        inboxFbaseDbRef = PelnomexUtils.firebaseForUserChats(groupHomeActivity().groupMeta().getId(),
                PelnomexApp.userModel().getId());
        // Removed in onDestroyView.
        inboxFbaseDbRef.addChildEventListener(this);
    }

    /**
     * Same flow as loadInbox, but on the group's expert-help node, with no user id in the path.
     */
    private void loadExpertHelpInbox() {

        // get chat inbox
        inboxFbaseDbRef = PelnomexUtils.firebaseForExpertHelp(groupHomeActivity().groupMeta().getId());
        // This is removed in onDestroyView just as the chat inbox listener is, since both share
        // inboxFbaseDbRef.
        inboxFbaseDbRef.addChildEventListener(this);
    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, @Nullable String s) {
        // Added children append a row, and changed children replace the row with the same key.
        // Removals and moves are ignored, so a deleted chat stays listed until the view is
        // rebuilt.
        loadInboxMember(snapshot, true);
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, @Nullable String s) {
        loadInboxMember(snapshot, false);
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, @Nullable String s) {

    }

    @Override
    public void onCancelled(DatabaseError error) {

    }

    private void loadInboxMember(DataSnapshot snapshot, boolean isAdd) {

        // The snapshot key is the chat id, and the user id is derived from it.
        String chatId = snapshot.getKey();
        UserModel userModel = getUserForInbox(snapshot, chatId);
        // A chat whose user is not found among the group's members produces no row.
        if (userModel == null) {
            return;
        }

        if (isAdd) {
            addMember(chatId, userModel);
        } else {
            updateMember(chatId, userModel);
        }

    }

    private UserModel getUserForInbox(DataSnapshot snapshot, String chatId) {
        String uid = PelnomexUtils.getUserIdFromChatId(chatId);

        UserModel userModel = groupHomeActivity().groupModel().getMember(uid);
        if (userModel == null) {
            return null;
        }

        // time last at which last msg was sent
        if (snapshot.child("rp/lastMsgAt").getValue() != null) {
            // Firebase returns whole numbers as Long, so the cast holds when lastMsgAt is stored
            // as a number.
            long lastMsgAt = (long) snapshot.child("rp/lastMsgAt").getValue();
            userModel.setLastMsgAt(lastMsgAt);
        }

        String unseenMsgs = "tr/unseenMsgs";
        // Broadcast groups keep the count under tr/userUnseenMsgs instead of tr/unseenMsgs.
        if (groupHomeActivity().groupModel().isBroadCastGroup()) {
            unseenMsgs = "tr/userUnseenMsgs";
        }

        if (snapshot.child(unseenMsgs).getValue() != null) {
            // Parsing through toString accepts a count stored as a number or as a string. For
            // example, a stored 3 becomes "3" and then 3.
            int msgCount = Integer.parseInt(snapshot.child(unseenMsgs).getValue().toString());
            userModel.setUnseenMsgs(msgCount);
        }

        return userModel;
    }

    @Override
    public void onDestroyView() {

        // Stops Firebase callbacks with the view they fill, since those callbacks call
        // groupHomeActivity(). A new view registers again and gets every chat afresh, so the
        // rows are dropped here.
        if (inboxFbaseDbRef != null) {
            inboxFbaseDbRef.removeEventListener(this);
            mMembers.clear();
            mKeys.clear();
        }

        super.onDestroyView();
    }

    /**
     * Appends at the end, so the new row's index is size - 1, and its key lands at the same index
     * in mKeys.
     */
    public void addMember(String key, UserModel member) {
        mMembers.add(member);
        mKeys.add(key);
        if (memberAdapter != null) {
            memberAdapter.notifyItemInserted(mMembers.size() - 1);
        }
    }

    public void updateMember(String key, UserModel member) {
        // Depends on the key having been added through addMember, so that its mKeys index is also
        // its mMembers index.
        int index = mKeys.indexOf(key);
        mMembers.set(index, member);
        if (memberAdapter != null) {
            memberAdapter.notifyItemChanged(index);
        }
    }

    private class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvTitle, tvCaption, tvUnseenMsgs, tvAdminBadge;
        ImageView ivPicto;

        MemberViewHolder(View itemContainer) {
            super(itemContainer);
            tvTitle = itemContainer.findViewById(R.id.tv_title);
            tvCaption = itemContainer.findViewById(R.id.tv_sub_title);
            tvUnseenMsgs = itemContainer.findViewById(R.id.tv_unseen_msg);
            tvAdminBadge = itemContainer.findViewById(R.id.tv_badge);

            ivPicto = itemContainer.findViewById(R.id.iv_picto);

            // Zero padding and FIT_XY stretch the avatar to fill the picto view in either row
            // layout.
            ivPicto.setPadding(0, 0, 0, 0);
            ivPicto.setScaleType(ImageView.ScaleType.FIT_XY);

            // Rows are clickable only if a selection listener was set when the holder was created.
            if (memberSelectedListener != null) {
                itemContainer.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (memberSelectedListener != null) {
                // getAdapterPosition maps this holder to its current row in mMembers. The list
                // type is passed along so one listener can serve several lists.
                memberSelectedListener.onMemberSelected(mMembers.get(getAdapterPosition()), listType);
            }
        }
    }

    private boolean isTypeInboxList() {
        return listType == LIST_TYPE.INBOX || listType == LIST_TYPE.EX_INBOX;
    }

    private boolean isTypeSeenList() {
        return listType == LIST_TYPE.CHAT_INFO_SEEN;
    }

    private boolean isTypeUnseenList() {
        return listType == LIST_TYPE.CHAT_INFO_UNSEEN;
    }

    private boolean isAddMemberList() {
        return listType == LIST_TYPE.ADD_MEMBER_CONTACTS;
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

            View itemContainer = null;
            // Inbox lists and CHAT_INFO_SEEN use item_group_member. Every other type, RES_SEEN
            // included, uses item_les_plan.
            if (isTypeInboxList() || isTypeSeenList()) {
                itemContainer = layoutInflater.inflate(R.layout.item_group_member, parent, false);
            } else {
                itemContainer = layoutInflater.inflate(R.layout.item_les_plan, parent, false);
            }
            return new MemberViewHolder(itemContainer);
        }

        @Override
        public void onBindViewHolder(MemberViewHolder holder, int position) {
            UserModel user = mMembers.get(position);

            holder.ivPicto.setImageResource(user.getProfileAvatarResource());
            holder.tvTitle.setText(user.getName());

            if (isTypeInboxList()) {

                String lastSeenMsg = getString(R.string.last_msg_at);
                // The raw lastMsgAt long is passed straight into the last_msg_at format string.
                holder.tvCaption.setText(String.format(lastSeenMsg, user.getLastMsgAt()));
                // The unseen count shows only when it is positive. Otherwise it is set to GONE
                // explicitly, because holders are reused across rows.
                if (user.getUnseenMsgs() > 0) {
                    holder.tvUnseenMsgs.setText("" + user.getUnseenMsgs());
                    holder.tvUnseenMsgs.setVisibility(View.VISIBLE);
                } else {
                    holder.tvUnseenMsgs.setVisibility(View.GONE);
                }
            } else if (isTypeSeenList()) {
                if (!TextUtils.isEmpty(user.getMsgSeenAt())) {
                    holder.tvCaption.setVisibility(View.VISIBLE);
                    holder.tvCaption.setText(user.getMsgSeenAt());
                } else {
                    holder.tvCaption.setVisibility(View.GONE);
                }
            } else {

                // CHAT_INFO_UNSEEN rows never touch the admin badge, so it keeps the layout's own
                // visibility.
                if (!isTypeUnseenList()) {
                    holder.tvAdminBadge.setVisibility(user.isAdmin() ? View.VISIBLE : View.GONE);
                }

                // Only add-member rows for users with a name show the login id as a caption. All
                // other rows in this branch hide the caption.
                if (isAddMemberList() && user.haveName()) {
                    holder.tvCaption.setText(user.getLoginId());
                    holder.tvCaption.setVisibility(View.VISIBLE);
                } else {
                    holder.tvCaption.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }
    }

    public interface OnMemberSelectedListener {
        void onMemberSelected(UserModel userModel, LIST_TYPE listType);
    }
}
