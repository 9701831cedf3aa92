/*
 * Builds the group home screen: a tab bar and pager holding a resource list, a chat list, or both,
 * as reported by groupHomeActivity(). It receives selections from the resource list. Assessment or
 * survey PDF uploads are turned into a redirect URL by AssmtProvider and opened in a web view,
 * while other entries are filtered and passed to LesPlanContentActivity through a static list plus
 * bundle extras. That activity's result, under request code 4001, moves the list selection to the
 * node id it returns. Group notification counts drive an unread badge on the chat tab and are
 * forwarded to the chat list in broadcast groups.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.activities.LesPlanContentActivity;
import com.pelnomex.messagingapp.adapters.PelnomexPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.GroupFirebaseDataProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class GroupHomeFragment extends GroupFragment implements LesPlanListFragment.OnLesPlanSelectedListener, GroupFirebaseDataProvider.OnGroupDataChangeListener {
    private static final String TAG = "GroupHomeFragment";
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PelnomexPagerAdapter pagerAdapter;
    private LesPlanListFragment lesPlanListFragment;
    private ChatListFragment chatListFragment;

    private TextView tvTabNotifCount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_home, container, false);
        // Without a user model the bare layout is returned, so no tabs, pager or list fragments
        // are created and those fields stay null.
        if (PelnomexApp.userModel() == null) {
            return rootView;
        }
        setupTabs(rootView);

        // The title is set after the tabs are built and comes from the group meta name.
        groupHomeActivity().setTitle(groupHomeActivity().groupMeta().getName());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tabs are added resources first, then chat, the same order the adapter receives its
     * fragments, so a tab position equals its pager page.
     */
    private void setupTabs(View rootView) {
        tabLayout = rootView.findViewById(R.id.tab_layout);

        if (groupHomeActivity().isHaveResouces()) {
            // The resource tab label formats the group's resource count into the string resource.
            tabLayout.addTab(tabLayout.newTab().setText(String.format(getString(R.string.resources), groupModel().getResCount())));
            lesPlanListFragment = new LesPlanListFragment();
            lesPlanListFragment.setOnLesPlanSelectedListener(this);
        }

        if (groupHomeActivity().isHaveChat()) {
            // The chat tab uses a custom view inflated with no parent; its badge TextView is kept
            // for onGroupNotifCountChange.
            final View chatTabView = View.inflate(getActivity(), R.layout.tab_chat, null);
            tvTabNotifCount = chatTabView.findViewById(R.id.tv_unseen_msg);
            // Broadcast groups label this tab help desk instead of chat; onTabSelected compares
            // the tab text against both strings.
            tabLayout.addTab(tabLayout.newTab().setCustomView(chatTabView).setText(groupModel().isBroadCastGroup() ? R.string.help_desk : R.string.chat));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            chatListFragment = new ChatListFragment();
            chatListFragment.setOnChatTypeSelectedListener(groupHomeActivity());
        }

        // The first branch is taken whenever resources are absent, the second when only resources
        // exist, and the last passes both fragments in tab order.
        if (!groupHomeActivity().isHaveResouces()) {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), chatListFragment);
        } else if (!groupHomeActivity().isHaveChat()) {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), lesPlanListFragment);
        } else {
            pagerAdapter = new PelnomexPagerAdapter(getChildFragmentManager(), lesPlanListFragment, chatListFragment);
        }

        viewPager = rootView.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        // Tab and pager are linked only when both pages exist; with a single page the tab bar is
        // hidden instead.
        if (groupHomeActivity().isHaveChat() && groupHomeActivity().isHaveResouces()) {
            // Pager swipes move the tab indicator here; the listener below does the reverse by
            // paging on tab taps.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    // Any tab whose text is neither chat nor help desk is logged as the resources
                    // tab, together with the group id.
                    final UsageHandler.CLICK_EVENT_TITLE eventTitle = tab.getText().equals(getString(R.string.chat)) || tab.getText().equals(getString(R.string.help_desk)) ?
                            UsageHandler.CLICK_EVENT_TITLE.CHAT_TAB : UsageHandler.CLICK_EVENT_TITLE.RESOURCES_TAB;
                    UsageHandler.eventClickedOn(eventTitle, new Pair<>("groupId", groupModel().getId()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the model from the host activity on every call rather than caching it.
     */
    private GroupModel groupModel() {
        return groupHomeActivity().groupModel();
    }

    /**
     * Returns early when the fragment is detached, the list is empty or the position is negative.
     */
    @Override
    public void onLesPlanSelected(final ArrayList<LPMeta> contentNodeMetaList, int selectedNodePosition) {
        if (!isAdded()) {
            return;
        }
        if (contentNodeMetaList.size() == 0 || selectedNodePosition < 0) {
            return;
        }
        final LPMeta lpMeta = contentNodeMetaList.get(selectedNodePosition);
        // PDF-upload assessments and surveys open a generated redirect URL in a web view, not the
        // content screen. One that is still disabled only shows its publish date.
        if ((lpMeta.isAssmt() || lpMeta.getLpType() == Constants.LP_TYPE.SURVEY) && lpMeta.isPdfUpload()) {
            // The admin flag comes from groupModel(), while the self-learning flag and join date
            // come from PelnomexApp.getSelectedGroupModel(); the toast's publish date is computed
            // from groupModel().
            if (lpMeta.isDisabled(groupModel().isUserAdmin(), PelnomexApp.getSelectedGroupModel().isSelfLearningGroup(), PelnomexApp.getSelectedGroupModel().getUserJoinOn())) {
                PelnomexUtils.showToast(PelnomexApp.getPelnomexString(R.string.this_res_will_be_published_on_, lpMeta.getPublishDate(groupModel().isSelfLearningGroup(), groupModel().getUserJoinOn())), true);
                return;
            }
            ((PelnomexBaseActivity) getActivity()).showLoader();
            // The name is copied into a final local so the anonymous callback can use it as the
            // web view title.
            final String assmtNameForTitle = lpMeta.getName();
            AssmtProvider.newInstance(new AssmtProvider.AssmtGenerateUrlListener() {
                @Override
                public void onAssmtGenerateUrlSuccess(String redirectUrl) {
                    // The screen may have been left (and its loader with it) before the reply.
                    if (!isAdded()) {
                        return;
                    }
                    ((PelnomexBaseActivity) getActivity()).hideLoader();
                    Intent intent = new Intent(getActivity(), PelnomexWebviewActivity.class);
                    intent.putExtra("PARAM_WEBVIEW_TITLE", assmtNameForTitle);
                    intent.putExtra("PARAM_WEBVIEW_URL", redirectUrl);
                    startActivity(intent);
                }

                @Override
                public void onAssmtGenerateUrlError(VolleyError volleyError) {
                    if (isAdded()) {
                        ((PelnomexBaseActivity) getActivity()).hideLoader();
                    }
                    // Errors are only logged; the user gets no message beyond the loader
                    // disappearing.
                    volleyError.printStackTrace();
                }
            }).getAssmtRedirectionUrl(lpMeta.getId(), false, null, null, null);
        } else {
            // Only non-PDF nodes are paged through in the content screen
            final ArrayList<LPMeta> fileNodesList = new ArrayList<>();
            for (LPMeta node : contentNodeMetaList) {
                if (!node.isPdfUpload()) fileNodesList.add(node);
            }
            // The position is recomputed within the filtered list. For example, index 3 with one
            // PDF upload before it becomes 2.
            selectedNodePosition = fileNodesList.indexOf(lpMeta);

            Bundle bundle = new Bundle();
            // The node list goes through the static PelnomexUtils.allChildNodes, not the intent. Only
            // the position, id and content type go in the bundle.
            PelnomexUtils.allChildNodes = fileNodesList;
            bundle.putInt("PARAM_LP_SELECTED_NODE_POS", selectedNodePosition);
            bundle.putString("PARAM_LP_SELECTED_NODE_ID", lpMeta.getId());
            bundle.putSerializable("PARAM_LP_CONTENT_TYPE", LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS);

            Intent intent = new Intent(getActivity(), LesPlanContentActivity.class);
            intent.putExtras(bundle);
            // 4001 is the request code that onActivityResult checks for.
            startActivityForResult(intent, 4001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this launch is handled; the returned node id is selected in the
        // resource list, which is null when the group has no resources.
        if (requestCode == 4001 && resultCode == Activity.RESULT_OK) {
            final String selectedLPSId = data.getStringExtra("PARAM_LP_SELECTED_NODE_ID");
            if (lesPlanListFragment != null) lesPlanListFragment.setSelection(selectedLPSId);
        }
    }


    @Override
    public void onGroupNotifCountChange(String groupId, int count) {
        // A positive count shows the badge with the number; zero or a negative count hides it.
        if (count > 0) {
            tvTabNotifCount.setVisibility(View.VISIBLE);
            tvTabNotifCount.setText(String.valueOf(count));
        } else {
            tvTabNotifCount.setVisibility(View.GONE);
        }

        // Broadcast groups also forward the count to the chat list, provided the chat tab was
        // created.
        if (groupModel().isBroadCastGroup() && chatListFragment != null) {
            chatListFragment.onGroupNotifCountChange(count);
        }
    }

    @Override
    public void onConferenceAttendedChange(String groupId, int conferenceAttended) {

    }

    @Override
    public void onGroupDAUCountChange(String groupId, int dauCount) {

    }

    @Override
    public void onGroupProgressChange(String groupId, int percentage) {

    }

    @Override
    public void onGroupTimeSpendChange(String groupId, int timeSpend) {

    }
}
