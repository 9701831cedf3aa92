/*
 * Shows, in a full-screen dialog, which group members have seen a chat message or a shared file
 * and which have not. The factory used sets the mode: file mode reads one analytics snapshot from
 * Firebase, and chat-message mode asks ChatProvider for seen and unseen user ids. Each success
 * path fills seenUsers, unseenUsers and the two list types, then calls setupTabs, which builds the
 * tabs and the pager from them. A follow-up click in a member list opens a confirm dialog, and
 * confirming logs one event addressed to the unseen users. The host activity's loader shows while
 * loading and every result path hides it.
 */
package com.pelnomex.messagingapp.fragments.group.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.ChatActivity;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.adapters.PelnomexPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.FileOverviewFragment;
import com.pelnomex.messagingapp.model.chat.ChatData;
import com.pelnomex.messagingapp.model.chat.ChatMsgUsersInfo;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.group.LuTrendModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.ChatProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;

public class AnalyticsInfoFragment extends PelnomexBaseDialogFragment implements View.OnClickListener, ChatProvider.OnChatMsgUsersInfoResultListener, ValueEventListener, GroupMemberListFragment.OnFollowUpClickListener, FollowUpDialogFragment.FollowUpConfirmListener {
    private static final String ARG_CHAT_DATA = "chatData";
    private static final String ARG_IS_CHAT_FILE = "isChatFile";
    private static final String ARG_MSG_ID = "msgId";
    private static final String ARG_SEND_BY = "sendBy";
    private static final String ARG_INFO_TYPE = "infoType";
    private INFO_TYPE analyticsInfoType;
    private String msgId;
    private String sendBy;
    private TextView tvTitle;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PelnomexPagerAdapter pagerAdapter;
    private GroupMemberListFragment seenMembersFragment;
    private GroupMemberListFragment unseenMembersFragment;
    private FileOverviewFragment analyticFragment;
    private ChatMsgUsersInfo chatMsgUsersInfo;
    private ArrayList<UserModel> seenUsers;
    private ArrayList<UserModel> unseenUsers;
    private GroupMemberListFragment.LIST_TYPE memListTypeSeen;
    private GroupMemberListFragment.LIST_TYPE memListTypeUnseen;
    private DatabaseReference firebaseRef;
    private LuTrendModel luTrendModel = new LuTrendModel();
    private  boolean isChatFile = true;
    private ChatData chatData;

    public static AnalyticsInfoFragment newInstance(LPMeta lpMeta) {
        AnalyticsInfoFragment fragment = AnalyticsInfoFragment.newInstance(lpMeta.generateChatData());
        // getArguments returns the bundle the other factory just set, so this flag still reaches
        // onCreate. With it false, the title becomes the item's name instead of the
        // resource-trends string.
        fragment.getArguments().putBoolean(ARG_IS_CHAT_FILE, false);
        return fragment;
    }

    public static AnalyticsInfoFragment newInstance(ChatData chatData) {
        Bundle args = new Bundle();
        args.putString(ARG_CHAT_DATA, chatData.toJson());
        AnalyticsInfoFragment fragment = new AnalyticsInfoFragment();
        // The bundle is handed over by reference, so the put that follows still lands in the
        // fragment's arguments.
        fragment.setArguments(args);
        // The type travels in the arguments, so a fragment that the system re-creates keeps it.
        args.putSerializable(ARG_INFO_TYPE, INFO_TYPE.FILE);
        return fragment;
    }

    public static AnalyticsInfoFragment newInstance(String msgId, String sendById) {
        Bundle args = new Bundle();
        args.putString(ARG_MSG_ID, msgId);
        args.putString(ARG_SEND_BY, sendById);
        AnalyticsInfoFragment fragment = new AnalyticsInfoFragment();
        fragment.setArguments(args);
        args.putSerializable(ARG_INFO_TYPE, INFO_TYPE.CHAT_MSG);
        return fragment;
    }

    public AnalyticsInfoFragment() {
        // Required empty public constructor
    }

    public enum INFO_TYPE { FILE, CHAT_MSG }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        // Each factory writes this key, so the cast gets FILE or CHAT_MSG.
        analyticsInfoType = (INFO_TYPE) getArguments().getSerializable(ARG_INFO_TYPE);
        msgId = getArguments().getString(ARG_MSG_ID);
        sendBy = getArguments().getString(ARG_SEND_BY);
        // Defaults to true; only the LPMeta factory writes false.
        isChatFile = getArguments().getBoolean(ARG_IS_CHAT_FILE, true);
        // The empty-string default makes a missing key skip parsing. The chat-message factory
        // writes no chat data, so chatData stays null in that mode.
        if (!TextUtils.isEmpty(getArguments().getString(ARG_CHAT_DATA, ""))) {
            chatData = ChatData.fromJson(getArguments().getString(ARG_CHAT_DATA));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_msg_info, container, false);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        tvTitle = view.findViewById(R.id.tv_title);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);

        showLoader();
        switch (analyticsInfoType) {
            case CHAT_MSG:
                ChatProvider provider = new ChatProvider();
                // The answer arrives later in onChatMsgUsersInfoResultSuccess or
                // onChatMsgUsersInfoResultFailure, and either one hides the loader.
                provider.setOnChatMsgUsersInfoResultListener(this).loadChatMsgInfo(msgId, groupModel().getId(), sendBy);
                break;
            case FILE:
                // The analytics path is keyed by the current group's id and the item's nid, so
                // this mode needs chatData.
                firebaseRef = PelnomexUtils.firebaseForLuAnalytics(groupModel().getId(), chatData.getNid());
                // Read once: the tabs are built from this one snapshot.
                firebaseRef.addListenerForSingleValueEvent(this);
                tvTitle.setText(isChatFile ? getString(R.string.resource_trends) : chatData.getName());
                break;
        }
        return view;
    }

    @Override
    public void onClickedFollowUp() {
        // unseenUsers is filled before setupTabs creates the member lists that raise this click,
        // so the count here is always set.
        FollowUpDialogFragment.newInstance(chatData, this, unseenUsers.size()).show(getChildFragmentManager(), FollowUpDialogFragment.class.getSimpleName());
    }

    @Override
    public void onFollowUpConfirmed(ChatData data, String message) {
        // The unseen members' ids go out as the recipient list, and the pairs describe the file
        // being followed up.
        UsageHandler.eventFollowUp(UsageHandler.COMM_EVENT_TITLE.FOLLOW_UP, getUnseenUsersId(),
                new Pair<String, String>("followUpType", "fileFollowUp"),
                new Pair<String, String>("groupId", groupModel().getId()),
                new Pair<String, String>("message", message),
                new Pair<String, String>("luType", chatData.getType().toString()),
                new Pair<String, String>("luNid", chatData.getNid())
        );
        // The snackbar is anchored on the pager and reports the number of unseen users the
        // follow-up went to.
        Snackbar.make(viewPager, getString(R.string.followe_up_submitted, unseenUsers.size()), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onFollowUpCancelled(ChatData chatData) {

    }

    /**
     * Collects the unseen users' ids into a JSON array, keeping the list's order.
     */
    private JSONArray getUnseenUsersId() {
        JSONArray arr = new JSONArray();
        for (UserModel user : unseenUsers) {
            arr.put(user.getId());
        }
        return arr;
    }

    /**
     * Tabs and pager pages must line up by index: overview first when chatData exists, then seen,
     * then unseen. With 3 seen and 5 unseen, the counts 3 and 5 fill the two member-tab labels.
     * The two listeners at the end keep the tabs and the pager in step in both directions.
     */
    private void setupTabs() {
        if (chatData != null)
            tabLayout.addTab(tabLayout.newTab().setText(R.string.file_overview));

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.read_by_, seenUsers.size())));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.remaining_, unseenUsers.size())));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        if (chatData != null) {
            switch (analyticsInfoType) {
                case FILE:
                    // File mode passes the trend model read from the snapshot; the chat-message
                    // branch passes ids so the overview can load its own data.
                    analyticFragment = FileOverviewFragment.newInstance(luTrendModel);
                    break;
                case CHAT_MSG:
                    analyticFragment = FileOverviewFragment.newInstance(groupModel().getId(), chatData.getNid());
                    break;
            }
        }

        // The fragment passes itself as the follow-up listener, so clicks in either list come back
        // to onClickedFollowUp.
        seenMembersFragment = GroupMemberListFragment.newInstance(memListTypeSeen, seenUsers, null, this);
        unseenMembersFragment = GroupMemberListFragment.newInstance(memListTypeUnseen, unseenUsers, null, this);
        // The pager's page list must match the tabs added above, so this uses the same chatData
        // test.
        if (chatData != null) {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), analyticFragment, seenMembersFragment, unseenMembersFragment);
        } else {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), seenMembersFragment, unseenMembersFragment);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Gets the group from whichever of the two known host activities is showing this dialog, and
     * returns null for any other host.
     */
    private GroupModel groupModel() {
        if (getActivity() instanceof ChatActivity) {
            return ((ChatActivity) getActivity()).groupModel();
        } else if (getActivity() instanceof GroupHomeActivity) {
            return ((GroupHomeActivity) getActivity()).groupModel();
        }
        return null;
    }

    @Override
    public void onClick(View view) {
        // Only the close button is wired to this listener, so any click dismisses.
        dismiss();
    }

    @Override
    public void onChatMsgUsersInfoResultSuccess(ChatMsgUsersInfo chatMsgUsersInfo) {
        hideLoader();
        // The loader is hidden before this check so it never stays on screen when the result is
        // dropped.
        if (PelnomexApp.userModel() == null || getActivity() == null || getActivity().isFinishing())
            return;

        this.chatMsgUsersInfo = chatMsgUsersInfo;
        // getMembers maps the returned ids onto the group's member models.
        seenUsers = groupModel().getMembers(chatMsgUsersInfo.getSeenUsers());
        unseenUsers = groupModel().getMembers(chatMsgUsersInfo.getUnseenUsers());
        memListTypeSeen = GroupMemberListFragment.LIST_TYPE.CHAT_INFO_SEEN;
        memListTypeUnseen = GroupMemberListFragment.LIST_TYPE.CHAT_INFO_UNSEEN;

        setupTabs();

        // Each seen user's "rp" node is read once for its seen time. The reads complete
        // independently and in any order, and each one updates that member's row in the seen list.
        // A user who is no longer in the group is skipped.
        for (String userId : chatMsgUsersInfo.getSeenUsers()) {
            PelnomexUtils.firebaseForChatMsgUserInfo(userId, msgId).child("rp").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot.getValue() != null && snapshot.hasChild("seenTimestamp") && getActivity() != null && !getActivity().isFinishing()) {
                        long seenTimeStamp = (Long) snapshot.child("seenTimestamp").getValue();
                        UserModel userModel = groupModel().getMember(userId);
                        if (userModel == null)
                            return;
                        userModel.setMsgSeenAt(seenTimeStamp);
                        if (seenMembersFragment != null)
                            seenMembersFragment.updateMember(userId, userModel);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onChatMsgUsersInfoResultFailure(VolleyError error) {
        // On a network failure the user gets a toast and the dialog closes, since there is nothing
        // to show.
        hideLoader();
        error.printStackTrace();
        PelnomexUtils.showToast(R.string.unable_to_connect_server, true);
        dismiss();
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        hideLoader();
        // A read that arrives once the dialog has left its activity is dropped.
        if (getActivity() == null)
            return;
        if (snapshot.getValue() != null) {
            // An empty snapshot keeps the blank LuTrendModel from the field's initializer, so its
            // seen_by list is used as it is.
            luTrendModel = snapshot.getValue(LuTrendModel.class);
        }
        // Unseen means every member minus the seen ones, so removeAll depends on UserModel
        // equality. Example: members A, B and C with seen_by holding A gives seen [A] and unseen
        // [B, C].
        seenUsers = groupModel().getOnlyMembers(luTrendModel.getSeen_by());
        unseenUsers = groupModel().getOnlyMembers();
        unseenUsers.removeAll(seenUsers);

        memListTypeSeen = GroupMemberListFragment.LIST_TYPE.RES_SEEN;
        memListTypeUnseen = GroupMemberListFragment.LIST_TYPE.RES_UNSEEN;
        setupTabs();
    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {
        // A cancelled read only hides the loader; no tabs or pages are built.
        hideLoader();
    }

    /**
     * The host activity must extend PelnomexBaseActivity, or this cast throws.
     */
    private void showLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).showLoader();
        }
    }

    /**
     * Shares showLoader's requirement that the host extends PelnomexBaseActivity.
     */
    private void hideLoader() {
        if (getActivity() != null) {
            ((PelnomexBaseActivity) getActivity()).hideLoader();
        }
    }
}
