/*
 * Shows the group's lesson plans as a collapsible tree and lets members open or share individual
 * items. The activity supplies the plan list, either on view creation or through the loaded
 * callback, and generateTreeView rebuilds the whole tree from it. While building, it skips
 * admin-only forms for non-admins and records every non-folder item's meta in depth-first order. A
 * click on such a leaf hands that ordered list and the item's position to the selection listener.
 * Sharing goes through a dialog whose confirm callback writes a share message to the group chat in
 * Firebase.
 */
package com.pelnomex.messagingapp.fragments.group;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.GroupHomeActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.GroupFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AnalyticsInfoFragment;
import com.pelnomex.messagingapp.fragments.group.chat.ShareDialogFragment;
import com.pelnomex.messagingapp.model.chat.ChatMsg;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.group.LPNode;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DatabaseReference;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;

/**
 * Acts as the activity's load listener, so the tree is rebuilt whenever plans arrive, and as the
 * share dialog's listener for confirm and cancel.
 */
public class LesPlanListFragment extends GroupFragment implements GroupHomeActivity.OnLesPlanLoadedListener, ShareDialogFragment.ShareConfirmListener {

    private static final String TAG = "LesPlanListFragment";

    private boolean isUserAdmin;

    private TreeNode rootNode;
    private AndroidTreeView tView;
    /**
     * Holder of the highlighted row, kept so the previous highlight can be cleared when another
     * row is selected.
     */
    private LesPlanHolder currentNodeHolder;
    /**
     * Expansion state captured when a leaf is opened and reapplied in onCreateView, so returning
     * to the list shows the same folders open.
     */
    private String treeViewState;
    private LinearLayout rootView;
    private OnLesPlanSelectedListener onLesPlanSelectedListener;

    private ShareDialogFragment mShareDialogFragment;
    /**
     * Non-folder metas in depth-first order, for example root items A, folder F holding B and C,
     * then D give [A, B, C, D].
     */
    private ArrayList<LPMeta> allChildNodes = new ArrayList<>();
    private ArrayList<LPNode> mLesPlans = new ArrayList<>();
    /**
     * Id of the selected item; holders check it when their view is created, so rows built after
     * selection still show as selected.
     */
    private String selectedNodeId = "";


    public interface OnLesPlanSelectedListener {
        void onLesPlanSelected(ArrayList<LPMeta> lessonPlans, int clickedItemIndex);
    }

    public void setOnLesPlanSelectedListener(OnLesPlanSelectedListener clickListener) {
        onLesPlanSelectedListener = clickListener;
    }

    private TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(final TreeNode node, Object value) {
            LPNode lesPlanNode = (LPNode) value;
            // Only real content items open: the tree node has no children, the plan is not a
            // folder, and its meta has a type. Folders, including empty ones, and untyped items go
            // to the else branch.
            if (node.isLeaf() && !lesPlanNode.isFolder() && lesPlanNode.getMeta().getType() != null) {
                String nid = lesPlanNode.getMeta().getId();
                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.LU,
                        new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                        new Pair<>("luNid", nid),
                        new Pair<>("source", Constants.LU_SOURCE_TYPE.RESOURCES.toString()),
                        new Pair<>("type", lesPlanNode.getMeta().getType())
                );
                // Captured before the listener runs, because the listener may replace this screen
                // and recreate the view later.
                treeViewState = tView.getSaveState();   // save tree state for back
                showContentScreen(lesPlanNode);
                setSelection(nid, node);
            } else {
                // The scroll is scheduled only when the node is not expanded at click time, so it
                // runs on opening a folder and not on closing it.
                if (!node.isExpanded()) {
                    // scroll the expanded node into view once its children are laid out
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Relies on the tree's own view being a ScrollView, which
                            // generateTreeView adds as rootView's only child.
                            ScrollView scrollView = (ScrollView) rootView.getChildAt(0);
                            scrollView.smoothScrollTo(0, node.getViewHolder().getView().getTop());
                        }
                    }, 250);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keep the fragment instance so the tree persists across view recreation
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new container is built on every view creation, and the retained fragment repopulates
        // it from its fields.
        rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // With no signed-in user the container stays empty and no load listener is registered.
        if (PelnomexApp.userModel() != null) {
            isUserAdmin = groupHomeActivity().groupModel().isUserAdmin();
            groupHomeActivity().setOnLesPlanLoadedListener(this);
            generateTreeView();
        }

        // Animation is off while restoring so saved folders open instantly, and it is turned back
        // on for later user toggles.
        if (treeViewState != null && tView != null) {
            tView.setDefaultAnimation(false);
            tView.restoreState(treeViewState);
            tView.setDefaultAnimation(true);
        }

        return rootView;
    }


    @Override
    public void onLessonPlansLoaded() {
        generateTreeView();
    }

    private void generateTreeView() {
        if (groupHomeActivity() == null)
            return;
        // An empty list returns early, leaving the current container and tree untouched until
        // onLessonPlansLoaded runs again.
        mLesPlans = groupHomeActivity().getLessonPlans();
        if (mLesPlans.isEmpty()) {
            return;
        }
        // A rebuild starts from an empty leaf list and replaces the previous tree view.
        allChildNodes.clear();
        rootView.removeAllViews();
        // make it as root and empty so app showcases one node down
        rootNode = TreeNode.root();
        // step through les plans and generate tree node for each one
        for (LPNode node : mLesPlans) {
            TreeNode treeNode = generateTreeNode(node);
            if (treeNode != null)
                rootNode.addChild(treeNode);
        }
        // Every setting is applied before the view is fetched and added, so rows are built with
        // LesPlanHolder and the shared click listener.
        tView = new AndroidTreeView(groupHomeActivity(), rootNode);
        tView.setDefaultAnimation(false);
        tView.setDefaultViewHolder(LesPlanHolder.class);
        tView.setDefaultContainerStyle(R.style.TreeNodeStyle);
        tView.setDefaultNodeClickListener(nodeClickListener);
        rootView.addView(tView.getView());
    }

    /**
     * Recurses through folders; a null return means the plan is hidden for this user and the
     * caller drops it.
     */
    private TreeNode generateTreeNode(LPNode parent) {
        TreeNode node = new TreeNode(parent);
        node.setViewHolder(new LesPlanHolder(getActivity()));
        // Admin-only forms are dropped for non-admins before they reach allChildNodes, so list
        // positions count only visible items.
        if (parent.isForm() && parent.onlyForAdmin() && !isUserAdmin)
            return null;
        if (parent.isFolder()) {
            for (LPNode childNode : parent.getSubNodes()) {
                TreeNode child = generateTreeNode(childNode);
                if (child != null)
                    node.addChild(child);
            }
        } else
            allChildNodes.add(parent.getMeta());
        return node;
    }

    /**
     * Public entry point for selecting by id alone; the matching tree node is found by searching
     * from the root.
     */
    public void setSelection(String id) {
        setSelection(id, null);
    }

    private void setSelection(String id, TreeNode node) {
        // Stored before any early return, so a row that has not been drawn yet still picks up the
        // selection in createNodeView.
        selectedNodeId = id;
        if (currentNodeHolder != null)
            currentNodeHolder.setSelected(false);
        if (node == null)
            node = getNodeForId(rootNode, id);

        // A node inside a collapsed folder may have no view yet; in that case the highlight is
        // left to createNodeView.
        if (node == null || !node.getViewHolder().isInitialized())
            return;

        currentNodeHolder = (LesPlanHolder) node.getViewHolder();
        currentNodeHolder.setSelected(true);
    }

    /**
     * Depth-first search that returns the first node whose meta id matches, or null when none does
     * or the tree was never built.
     */
    private TreeNode getNodeForId(TreeNode parent, String id) {
        TreeNode result = null;
        if (parent == null)
            return null;
        for (TreeNode childNode : parent.getChildren()) {
            if (((LPNode) childNode.getValue()).getMeta().getId().equals(id))
                return childNode;
            else {
                result = getNodeForId(childNode, id);
                if (result != null)
                    break;
            }
        }
        return result;
    }

    private void showContentScreen(LPNode lesPlanNode) {
        // List.indexOf gives -1 when the meta is not in the list. In the [A, B, C, D] example,
        // clicking C passes index 2.
        int clickedItemIndex = allChildNodes.indexOf(lesPlanNode.getMeta());
        if (onLesPlanSelectedListener != null) {
            onLesPlanSelectedListener.onLesPlanSelected(allChildNodes, clickedItemIndex);
        }
    }

    @Override
    public void onLessonPlanShared(LPMeta lessonPlanMeta, String chatText) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.DONE_SHARING,
                new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                new Pair<>("luNid", lessonPlanMeta.getId()),
                new Pair<>("chatId", groupHomeActivity().groupModel().getChatId())
        );
        shareLesPlan(lessonPlanMeta, chatText);
    }

    @Override
    public void onLessonPlanShareCancelled(LPMeta lpMeta) {
        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.CANCEL_SHARING,
                new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                new Pair<>("luNid", lpMeta.getId()),
                new Pair<>("chatId", groupHomeActivity().groupModel().getChatId())
        );
    }

    private void shareLesPlan(LPMeta meta, String chatText) {
        String chatId = groupHomeActivity().groupModel().getChatId();
        // if this is expert help group, then always use expertHelp as user id for firebase storage
        String secondUserId = chatId.startsWith("ex_") ? "expertHelp" : PelnomexUtils.getUserIdFromChatId(chatId);

        ChatMsg chatMsg = new ChatMsg(Constants.FBASE_CHAT_TYPE.share,
                secondUserId,
                PelnomexApp.userModel().getId(),
                chatText
        );
        // add attachment to chat message object
        chatMsg.insertChatData(meta.generateChatData());

        // update to share node in firebase under group chat messages
        DatabaseReference reference = PelnomexUtils.firebaseForChatMessages(groupHomeActivity().groupModel().getId(), chatId).push();
        reference.setValue(chatMsg);

        // log the message creation event
        UsageHandler.eventCommunication(UsageHandler.COMM_EVENT_TITLE.NEW_MESSAGE_CREATED,
                new Pair<>("chatId", chatId),
                new Pair<>("messageId", reference.getKey()),
                new Pair<>("groupId", groupHomeActivity().groupModel().getId()),
                new Pair<>("messageText", chatText),
                new Pair<>("source", "share"),
                new Pair<>("luType", meta.getLuType()),
                new Pair<>("luNid", meta.getId())
        );

        // show user re-assuring msg
        Snackbar.make(rootView, R.string.shared_resource, Snackbar.LENGTH_SHORT).show();

    }

    /**
     * Builds and updates one tree row, reading the fragment's admin flag, selection id and current
     * holder directly.
     */
    private class LesPlanHolder extends TreeNode.BaseNodeViewHolder<LPNode> {

        private boolean selected;
        private TextView tvTitle;
        private TextView tvSubTitle;
        private ImageView imgArrow;
        private ImageView imgPicto;
        private ImageView imgTrend;
        private ImageView imgShare;

        LesPlanHolder(Context context) {
            super(context);
        }

        @Override
        public View createNodeView(TreeNode node, LPNode value) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Each node inflates its own row, so the views referenced by the fields below belong
            // to this node alone.
            final View view = inflater.inflate(R.layout.item_les_plan, null, false);
            tvTitle = view.findViewById(R.id.tv_title);
            tvTitle.setText(value.getMeta().getName());
            tvSubTitle = view.findViewById(R.id.tv_sub_title);
            imgPicto = view.findViewById(R.id.iv_picto);
            imgArrow = view.findViewById(R.id.iv_arrow);
            imgTrend = view.findViewById(R.id.iv_trend);
            imgShare = view.findViewById(R.id.iv_share);
            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is passed as the listener, so confirm and cancel come back to
                    // onLessonPlanShared and onLessonPlanShareCancelled.
                    mShareDialogFragment = ShareDialogFragment.newInstance(value.getMeta(), LesPlanListFragment.this);
                    mShareDialogFragment.show(getChildFragmentManager(), ShareDialogFragment.class.getSimpleName());
                }
            });
            imgTrend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsInfoFragment.newInstance(value.getMeta()).show(getChildFragmentManager(), AnalyticsInfoFragment.class.getSimpleName());
                }
            });
            // get picto type
            Constants.LP_TYPE pictoType = value.getMeta().getLpType();
            // Folder background and icon are the defaults, kept for folders and for items whose
            // type is null.
            int bgRes = R.drawable.shape_color_primary_circle; // default background is for folder
            int iconRes = R.drawable.ic_picto_folder;   // default is picto for folder
            if (value.isFolder() || pictoType == null) {
                // The arrow is shown only for folders that have children; otherwise it keeps its
                // layout default.
                if (value.getSubNodes().size() > 0)
                    imgArrow.setVisibility(View.VISIBLE);
            } else {
                bgRes = R.drawable.selector_res_picto_bg;
                imgArrow.setVisibility(View.INVISIBLE);
                // Share is visible only to admins, and only on non-folder rows.
                imgShare.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                // Video, image, document and form rows show the analytics icon to admins; survey
                // and assessment rows leave it at its layout default.
                switch (pictoType) {
                    case VIDEO:
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        iconRes = R.drawable.selector_res_picto_video;
                        break;
                    case IMAGE:
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        iconRes = R.drawable.selector_res_picto_image;
                        break;
                    case DOCUMENT:
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        iconRes = R.drawable.selector_res_picto_document;
                        break;
                    case FORM:
                        imgTrend.setVisibility(isUserAdmin ? View.VISIBLE : View.GONE);
                        iconRes = R.drawable.selector_res_picto_form;
                        break;
                    case SURVEY:
                        iconRes = R.drawable.selector_res_picto_survey;
                        break;
                    case ASSESSMENT:
                        iconRes = R.drawable.selector_res_picto_assessment;
                        break;
                }
            }
            //set background and picto for node
            imgPicto.setBackgroundResource(bgRes);
            imgPicto.setImageResource(iconRes);
            // Matching selectedNodeId here restores the highlight on rows created after
            // setSelection, for example inside a folder opened later.
            if (value.getMeta().getId().equals(selectedNodeId)) {
                currentNodeHolder = (LesPlanHolder) node.getViewHolder();
                currentNodeHolder.setSelected(true);
            } else setSelected(false);

            // show sub title and alpha node view IF DISABLED
            if (value.getMeta().isDisabled(isUserAdmin, groupHomeActivity().groupMeta().isSelfLearningGroup(), groupHomeActivity().groupModel().getUserJoinOn())) {
                view.setAlpha(0.5f);
                tvSubTitle.setVisibility(View.VISIBLE);
                tvSubTitle.setText(PelnomexApp.getPelnomexString(R.string.will_be_published_on_,
                        value.getMeta().getPublishDate(
                                groupHomeActivity().groupMeta().isSelfLearningGroup(),
                                groupHomeActivity().groupModel().getUserJoinOn()
                        )
                ));
            }

            return view;
        }

        /**
         * Can be called before createNodeView; the flag is stored and updateNode applies it once
         * the views exist.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
            updateNode();
        }

        private void updateNode() {
            // The image and the title are assigned together in createNodeView, so checking one is
            // enough to guard both.
            if (imgPicto != null) {
                imgPicto.setSelected(selected);
                tvTitle.setSelected(selected);
            }
        }

        @Override
        public void toggle(boolean active) {
            // Driven by the tree view on expand and collapse: up arrow when open, down arrow when
            // closed.
            imgArrow.setImageResource(active ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down); // change down arrow and upward
        }

    }
}
