package com.pelnomex.messagingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.group.ChatListFragment;
import com.pelnomex.messagingapp.fragments.group.GroupHomeFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.GrpMeta;
import com.pelnomex.messagingapp.model.group.LPNode;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.providers.GroupFirebaseDataProvider;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Home of one group: hosts GroupHomeFragment and holds the group with its lesson plans, members
 * and the user's join date, loaded when the screen opens. The group is the app-wide selection, or
 * the one in PARAM_GROUP_DATA_JSON, or, from a notification, the one the groupId extra names.
 */
public class GroupHomeActivity extends PelnomexBaseActivity implements GroupProvider.SingleGroupResultListener,
        GroupProvider.LesPlansResultListener, GroupProvider.MemberProfileResultListener,
        GroupProvider.LoadUserJoinInfoResultListener, ChatListFragment.OnChatTypeSelectedListener {
    private static final String TAG = GroupHomeActivity.class.getSimpleName();

    private GroupModel mGroupModel;
    private OnLesPlanLoadedListener mOnLesPlanLoadedListener;
    private GroupFirebaseDataProvider mGroupDataProvider;

    public interface OnLesPlanLoadedListener {
        void onLessonPlansLoaded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the group loaded earlier is the app-wide selection.
        if (savedInstanceState == null && getIntent().hasExtra("groupId")) {
            showLoader();
            new GroupProvider()
                    .setSingleGroupResultListener(this)
                    .loadSingleGroup(PelnomexApp.userId(), getIntent().getStringExtra("groupId"));
        } else {
            if (savedInstanceState == null && getIntent().hasExtra("PARAM_GROUP_DATA_JSON")) {
                mGroupModel = GroupModel.fromJson(getIntent().getStringExtra("PARAM_GROUP_DATA_JSON"));
            } else {
                mGroupModel = PelnomexApp.getSelectedGroupModel();
            }
            loadGroupHome();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) followGroupData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGroupDataProvider != null) mGroupDataProvider.removeListeners();
    }

    private void loadGroupHome() {
        PelnomexApp.setSelectedGroupModel(mGroupModel);
        new GroupProvider().setLesPlansResultListener(this).loadLessonPlans(mGroupModel.getId());
        new GroupProvider().setLoadUserJoinInfoResultListener(this).loadUserJoinInfo(mGroupModel.getId());
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            showLoader();
        }
        new GroupProvider().setMemberProfileResultListener(this).loadGroupMembers(mGroupModel.getId(), true);
    }

    /**
     * Adds GroupHomeFragment once the members are known, because the inbox lists show only chats
     * with members.
     */
    private void showGroupHome() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            hideLoader();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new GroupHomeFragment())
                    .commitNowAllowingStateLoss();
            // While paused, onResume starts it.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) followGroupData();
        }
    }

    /**
     * Feeds the group's unread count to GroupHomeFragment while the screen is visible, once its
     * tabs exist.
     */
    private void followGroupData() {
        if (mGroupDataProvider == null) {
            mGroupDataProvider = new GroupFirebaseDataProvider(
                    (GroupHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        }
        mGroupDataProvider.addGroup(mGroupModel);
    }

    @Override
    public void onSingleGroupResultSuccess(GroupModel group) {
        hideLoader();
        mGroupModel = group;
        loadGroupHome();
    }

    @Override
    public void onSingleGroupResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
        PelnomexUtils.showToast(R.string.load_data_error, true);
        finish();
    }

    @Override
    public void onLesPlansResultSuccess(String lpId, ArrayList<LPNode> nodes, HashMap<String, String> pageIndexMapping) {
        mGroupModel.setLesPlanId(lpId);
        mGroupModel.setPageIndexMapping(pageIndexMapping);
        mGroupModel.setLessonPlanNodes(nodes);
        if (mOnLesPlanLoadedListener != null) mOnLesPlanLoadedListener.onLessonPlansLoaded();
    }

    @Override
    public void onLesPlansResultError(VolleyError error) {
        error.printStackTrace();
    }

    @Override
    public void onMemberProfileResultSuccess(HashMap<String, UserModel> members) {
        // Members are marked as admins from the group's admin ids, as ChatActivity does.
        for (UserModel member : members.values()) {
            member.setAdmin(Arrays.asList(mGroupModel.getAdmins()).contains(member.getId()));
        }
        mGroupModel.setMembers(members);
        showGroupHome();
    }

    @Override
    public void onMemberProfileResultError(VolleyError error) {
        error.printStackTrace();
        showGroupHome();
    }

    @Override
    public void onLoadUserJoinInfoResultSuccess(long joinAt) {
        mGroupModel.setUserJoinOn(joinAt);
    }

    @Override
    public void onLoadUserJoinInfoResultError(VolleyError error) {
        error.printStackTrace();
    }

    @Override
    public void onChatSelected(Bundle chatExtras) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtras(chatExtras);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public GroupModel groupModel() {
        return mGroupModel;
    }

    public GrpMeta groupMeta() {
        return mGroupModel.getMeta();
    }

    public boolean isHaveResouces() {
        return mGroupModel.isHaveResouces();
    }

    public boolean isHaveChat() {
        // Every group has its chat.
        return true;
    }

    public ArrayList<LPNode> getLessonPlans() {
        return mGroupModel.getLessonPlanNodes();
    }

    public void setOnLesPlanLoadedListener(OnLesPlanLoadedListener listener) {
        mOnLesPlanLoadedListener = listener;
    }
}
