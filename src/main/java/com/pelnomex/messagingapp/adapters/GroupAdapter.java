/*
 * Shows groups as RecyclerView cards and passes taps on them to a GroupClickListener supplied by
 * the host. setGroups replaces two parallel lists, groups and groupIds. The per-group setters look
 * a group up by id in groupIds, update the GroupModel at the same index and refresh only that row.
 * getItemViewType reports the ebook card type for every position, so rows are built from
 * item_group_ebook and filled by bindEbookGroupCard, which reads download state from the offline
 * DAO session. The group card with its analytics circles is built for type 1 or an unknown type.
 * Click handlers map the holder's adapter position straight to an index in groups.
 */
package com.pelnomex.messagingapp.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineGroupDao;
import com.pelnomex.messagingapp.dao.OfflineResourceDao;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.TeamModel;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; any other value is created as a group card and then left unbound.
     */
    private static final int VIEW_TYPE_GROUP_CARD = 1;
    private static final int VIEW_TYPE_EBOOK_GROUP_CARD = 2;

    /**
     * Every holder copies this reference when it is created, and every click handler checks it for
     * null, so with no listener a tap does nothing beyond the usage event or, for download,
     * marking the model.
     */
    private GroupClickListener groupClickListener;

    /**
     * Rows in display order; index i here must describe the same group as index i in groupIds,
     * because the setters find the index in groupIds and then write to this list. The row count
     * comes from this list alone.
     */
    private ArrayList<GroupModel> groups = new ArrayList<>();
    private ArrayList<String> groupIds = new ArrayList<>();
    private TeamModel selectedTeam;


    /**
     * Callbacks the host implements; the card handlers pass the GroupModel of the tapped row to
     * the methods that take one.
     */
    public interface GroupClickListener {

        void onGroupSelected(GroupModel model);

        void onClickRenewGroup();

        void onClickAddGroup();

        void onClickDownloadGroup(GroupModel model);

        void onClickContactUs();

        void onClickMessageBox(GroupModel model);

        void onClickAttendanceBox(GroupModel model);

        void onGroupClickAddMember(GroupModel model);

        void onClickManageStack();

        void onClickManageMember();

        void onDownloadTccClickLister(GroupModel model);
    }

    /**
     * The listener is handed to each holder as it is created, so rows built later all report to
     * this same object.
     */
    public GroupAdapter(GroupClickListener groupClickListener) {
        this.groupClickListener = groupClickListener;
    }

    /**
     * Keeps the given list objects rather than copies, so groupIds and groups must stay parallel
     * and of equal length. notifyDataSetChanged rebinds every row, and until that layout finishes
     * holders report NO_POSITION, which the ebook click handlers check for.
     */
    public void setGroups(ArrayList<String> groupIds, ArrayList<GroupModel> groups, TeamModel selectedTeam) {
        this.groups = groups;
        this.groupIds = groupIds;
        this.selectedTeam = selectedTeam;
        notifyDataSetChanged();
    }

    /**
     * Updates one row's unread count by id. With groupIds ["a", "b"], a call for "b" finds index
     * 1, sets groups.get(1) and refreshes row 1 only. An unknown id gives indexOf -1 and returns
     * unchanged, as does any call before groups are set.
     */
    public void setNotification(String groupId, int unseenMsgs) {
        if (groups.isEmpty())
            return;
        int index = groupIds.indexOf(groupId);
        if (index < 0)
            return;
        GroupModel group = groups.get(index);
        group.setUnseenMsgs(unseenMsgs);
        notifyItemChanged(index);
    }

    /**
     * Same lookup as setNotification; the DAU count is read by the admin self-learning and
     * classroom circles, measured against active users.
     */
    public void setDAU(String groupId, int dauCount) {
        if (groups.isEmpty())
            return;
        int index = groupIds.indexOf(groupId);
        if (index < 0)
            return;
        GroupModel groupModel = groups.get(index);
        groupModel.setDauCount(dauCount);
        notifyItemChanged(index);
    }

    /**
     * Same lookup as setNotification; progress is shown by the member circles as a percentage of
     * getResCount().
     */
    public void setProgress(String groupId, int progress) {
        if (groups.isEmpty())
            return;
        int index = groupIds.indexOf(groupId);
        if (index < 0)
            return;
        GroupModel groupModel = groups.get(index);
        groupModel.setProgress(progress);
        notifyItemChanged(index);
    }

    /**
     * Same lookup as setNotification; the minutes feed the time-spent circle, whose text comes
     * from getTimeSpendMinsString().
     */
    public void setTimeSpend(String groupId, int timeSpendMins) {
        if (groups.isEmpty())
            return;
        int index = groupIds.indexOf(groupId);
        if (index < 0)
            return;
        GroupModel groupModel = groups.get(index);
        groupModel.setTimeSpendMins(timeSpendMins);
        notifyItemChanged(index);
    }

    /**
     * Same lookup as setNotification; the attended count appears in the conference member circle
     * as attended out of held.
     */
    public void setConfAttended(String groupId, int confAttended) {
        if (groups.isEmpty())
            return;
        int index = groupIds.indexOf(groupId);
        if (index < 0)
            return;
        GroupModel groupModel = groups.get(index);
        groupModel.setConfAttended(confAttended);
        notifyItemChanged(index);
    }

    /**
     * Builds the holder for a view type: type 2 uses item_group_ebook and any other value gets a
     * group card from item_group_new. Both holders cast the layout root to CardView, so each
     * layout's root must be a CardView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View fallbackView, view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflated on every call, before the type is checked, and used only when the type matches
        // neither constant.
        fallbackView = inflater.inflate(R.layout.item_group_new, parent, false);

        if (viewType == VIEW_TYPE_GROUP_CARD) {
            view = inflater.inflate(R.layout.item_group_new, parent, false);
            return new GroupViewHolder(view, groupClickListener);
        } else if (viewType == VIEW_TYPE_EBOOK_GROUP_CARD) {
            view = inflater.inflate(R.layout.item_group_ebook, parent, false);
            return new EbookGroupViewHolder(view, groupClickListener);
        } else {
            return new GroupViewHolder(fallbackView, groupClickListener);
        }
    }

    /**
     * Dispatches on the holder's own view type; a holder of an unknown type keeps whatever it
     * showed before, since the switch has no default.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int holderViewType = holder.getItemViewType();
        switch (holderViewType) {
            case VIEW_TYPE_GROUP_CARD:
                bindIIIGroupCard((GroupViewHolder) holder, position);
                break;
            case VIEW_TYPE_EBOOK_GROUP_CARD:
                bindEbookGroupCard((EbookGroupViewHolder) holder, position);
                break;
        }
    }

    /**
     * Fills an ebook card from the group at this row. A recycled holder still shows its previous
     * group, so every visibility and click setting below is written in each branch.
     */
    private void bindEbookGroupCard(EbookGroupViewHolder holder, int position) {
        int pos = getItemPosition(position);
        GroupModel model = groups.get(pos);


        holder.tvName.setText(model.getGroupName());
        holder.tvCaption.setText(model.getGroupCaption());
        // Concatenating with "" passes a String; TextView.setText(int) would treat the count as a
        // string resource id.
        holder.tvResCount.setText("" + model.getResCount());
        holder.tvExpiry.setText(model.getSubsMeta().getTrainingExpiryDateText());
        holder.tvTimeSpend.setText(model.getTotalAtsMinsString());

        // getLastActivityTime must not return null here; an empty string hides the whole
        // last-active block instead of showing a blank value.
        if (!model.getLastActivityTime().isEmpty()) {
            holder.llLastActiveBlock.setVisibility(View.VISIBLE);
            holder.tvLastActive.setText(model.getLastActivityTime());
        } else {
            holder.llLastActiveBlock.setVisibility(View.GONE);
        }

        holder.tvDaysRemaining.setText("" + model.getSubsMeta().getDaysRemaining());
        // The ring compares days remaining with the training validity days; both come from
        // getSubsMeta(), which must be non-null for every group bound here.
        holder.cpbDaysRemaining.setProgress(PelnomexUtils.percentageOrZero(model.getSubsMeta().getDaysRemaining(), model.getSubsMeta().getTrainingValidityDays()));

        // The renew block, whose button calls onClickRenewGroup, shows only while the subscription
        // is expired.
        holder.llRenewBlock.setVisibility(model.isSubsExpire() ? View.VISIBLE : View.GONE);

        // The spinner starts hidden so that only the in-progress case below turns it back on.
        holder.downProgBar.setVisibility(View.GONE);
        // isDownloaded can be set locally by the download click before storage catches up, so the
        // stored rows decide between finished and in progress. Both queries look up by
        // model.getId(), and a missing row leaves the result null.
        if (model.isDownloaded()) {
            OfflineGroup offlineGroup = PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao().queryBuilder()
                    .where(OfflineGroupDao.Properties.Id.eq(model.getId())).unique();

            OfflineResource offlineResource = PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().queryBuilder()
                    .where(OfflineResourceDao.Properties.Id.eq(model.getId())).unique();

            // A stored group marked downloaded shows a green check with no click action, so the
            // card offers no second download.
            if (offlineGroup != null && offlineGroup.getIsDownloaded()) {
                holder.ivDownload.setVisibility(View.VISIBLE);
                holder.ivDownload.setImageResource(R.drawable.ic_check_green);
                holder.ivDownload.setOnClickListener(null);
            } else {
                // INVISIBLE keeps the icon's space so the card does not shift. A stored resource
                // row without a finished group shows the spinner; with neither row the card shows
                // no icon and no spinner.
                holder.ivDownload.setVisibility(View.INVISIBLE);
                holder.ivDownload.setOnClickListener(null);
                if(offlineResource != null) {
                    holder.downProgBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Not downloaded: the red icon, with the holder's download listener attached again
            // because an earlier bind of this recycled holder may have cleared it.
            holder.ivDownload.setVisibility(View.VISIBLE);
            holder.ivDownload.setImageResource(R.drawable.ic_file_download_red);
            holder.ivDownload.setOnClickListener(holder.downloadClickListener);
        }
    }

    /**
     * Fills the group card. The caption is hidden first, and only the self-learning circle setters
     * make it visible again with their own text.
     */
    private void bindIIIGroupCard(GroupViewHolder holder, int position) {
        int pos = getItemPosition(position);
        GroupModel model = groups.get(pos);

        boolean isUserAdmin = model.isUserAdmin();

        holder.tvName.setText(model.getMeta().getName());
        holder.tvCaption.setVisibility(View.GONE);
        holder.tvUnseenCount.setText("" + model.getUnseenMsgs());
        holder.ivGroupType.setImageResource(model.getGroupIcon());

        // Admins of conference or operations groups get the accent colour on the type box; every
        // other case gets primary dark.
        if ((model.isConferenceGroup() || model.isOperationsGroup()) && isUserAdmin) {
            holder.viewGroupTypeBox.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.colorAccent));
        } else {
            holder.viewGroupTypeBox.setBackgroundColor(ContextCompat.getColor(holder.context, R.color.colorPrimaryDark));
        }

        // When the app check on this line is true, the analytics box is made INVISIBLE, keeping
        // its space, and no circles are filled. Otherwise admins get group-wide figures and
        // members their own.
        if (PelnomexUtils.isSriChaitanyaApp()) {
            holder.viewAnalyticsBox.setVisibility(View.INVISIBLE);
        } else {
            if (isUserAdmin) generateAdminCircles(holder, model);
            else generateMemberCircles(holder, model);
        }

        // The attendance box, whose tap calls onClickAttendanceBox, shows only for admins of
        // classroom groups under that same app check.
        if (PelnomexUtils.isSriChaitanyaApp() && model.isClassRoomGroup() && isUserAdmin) {
            holder.viewBottomBoxFour.setVisibility(View.VISIBLE);
        } else {
            holder.viewBottomBoxFour.setVisibility(View.GONE);
        }
    }

    /************************** ANALY ADMIN *************************【 START 】****************************/

    private void generateAdminCircles(GroupViewHolder holder, GroupModel model) {
        // Self-learning is tested before conference, so a group reporting both gets the
        // self-learning circles. Any group that is neither, operations groups included, gets the
        // classroom circles.
        if (model.isSelfLearningGroup()) setSelfLearningAdminCircle(holder, model);
        else if (model.isConferenceGroup()) setConferenceAdminCircle(holder, model);
        else setClassroomAdminCircle(holder, model);
    }

    /**
     * Self-learning admin figures: active users against total users, completion against total
     * users, and DAU against active users. The caption formats required time spent and user max
     * age into group_completion_info_admin.
     */
    private void setSelfLearningAdminCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCaption.setText(PelnomexApp.getPelnomexString(R.string.group_completion_info_admin, model.getRequiredTimeSpent(), model.getUserMaxAge()));
        holder.tvCaption.setVisibility(View.VISIBLE);

        holder.tvCircleTitleOne.setText(R.string.active_users);
        holder.tvCircleCountOne.setText(Integer.toString(model.getActiveUsersCount()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getActiveUsersCount(), model.getTotalUserCount()));

        // Forced visible because the member self-learning setter can hide circle two on this
        // recycled holder.
        holder.viewCircleTwo.setVisibility(View.VISIBLE);
        holder.tvCircleTitleTwo.setText(R.string.completion);

        // Under isIiiApp, completion counts users who reached the training-hour target and the
        // third circle is hidden. Otherwise completion uses getTrainingCompletedCount and the DAU
        // circle is shown.
        if (PelnomexUtils.isIiiApp()) {
            holder.tvCircleCountTwo.setText(Integer.toString(model.getTrainingHrCompletedByCount()));
            holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getTrainingHrCompletedByCount(), model.getTotalUserCount()));
        } else {
            holder.tvCircleCountTwo.setText(Integer.toString(model.getTrainingCompletedCount()));
            holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getTrainingCompletedCount(), model.getTotalUserCount()));
        }

        if (PelnomexUtils.isIiiApp()) {
            holder.viewCircleThree.setVisibility(View.GONE);
        } else {
            holder.viewCircleThree.setVisibility(View.VISIBLE);
            holder.tvCircleTitleThree.setText(R.string.dau);
            holder.tvCircleCountThree.setText(Integer.toString(model.getDauCount()));
            holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrZero(model.getDauCount(), model.getActiveUsersCount()));
        }
    }

    /**
     * Classroom admin figures: the group's day against its maximum age, and the resource count on
     * a full ring because it has no target. DAU is measured against active users.
     */
    private void setClassroomAdminCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.day);
        holder.tvCircleCountOne.setText(Integer.toString(model.getGroupAge()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getGroupAge(), model.getGroupMaxAge()));

        holder.tvCircleTitleTwo.setText(R.string.no_of_resources);
        holder.tvCircleCountTwo.setText(Integer.toString(model.getResCount()));
        holder.circleProgressTwo.setProgress(100);

        holder.tvCircleTitleThree.setText(R.string.dau);
        holder.tvCircleCountThree.setText(Integer.toString(model.getDauCount()));
        holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrZero(model.getDauCount(), model.getActiveUsersCount()));
    }

    /**
     * Conference admin figures are counts only, so all three rings are fixed at 100 with nothing
     * to measure against.
     */
    private void setConferenceAdminCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.users);
        holder.tvCircleCountOne.setText(Integer.toString(model.getActiveUsersCount()));
        holder.circleProgressOne.setProgress(100);

        holder.tvCircleTitleTwo.setText(R.string.no_of_resources);
        holder.tvCircleCountTwo.setText(Integer.toString(model.getResCount()));
        holder.circleProgressTwo.setProgress(100);

        holder.tvCircleTitleThree.setText(R.string.virtual_class);
        holder.tvCircleCountThree.setText(Integer.toString(model.getConferencesCount()));
        holder.circleProgressThree.setProgress(100);
    }

    /************************** ANALY ADMIN *************************【 END 】****************************/

    /************************** ANALY MEMBER *************************【 START 】****************************/

    private void generateMemberCircles(GroupViewHolder holder, GroupModel model) {
        // Same order of checks as generateAdminCircles: self-learning first, then conference, with
        // classroom for everything else.
        if (model.isSelfLearningGroup()) setSelfLearningMemberCircle(holder, model);
        else if (model.isConferenceGroup()) setConferenceMemberCircle(holder, model);
        else setClassroomMemberCircle(holder, model);
    }

    /**
     * Self-learning member figures: the user's own day against user max age, progress as a
     * percentage of resources, and time spent against total time. The caption formats required
     * time and training expiry date into group_completion_info_member.
     */
    private void setSelfLearningMemberCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCaption.setText(PelnomexApp.getPelnomexString(R.string.group_completion_info_member, model.getRequiredTimeSpent(), model.getTrainingExpiryDate()));
        holder.tvCaption.setVisibility(View.VISIBLE);

        holder.tvCircleTitleOne.setText(R.string.day);
        holder.tvCircleCountOne.setText(Integer.toString(model.getUserAge()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getUserAge(), model.getUserMaxAge()));

        // Under isIiiApp the progress circle is hidden, leaving day and time spent.
        if (PelnomexUtils.isIiiApp()) {
            holder.viewCircleTwo.setVisibility(View.GONE);
        } else {
            holder.viewCircleTwo.setVisibility(View.VISIBLE);
            holder.tvCircleTitleTwo.setText(R.string.progress);
            // The text and the ring use the same percentageOrZero call, so they always agree; the
            // text only adds a percent sign.
            holder.tvCircleCountTwo.setText(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()) + "%");
            holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()));
        }

        holder.viewCircleThree.setVisibility(View.VISIBLE);
        holder.tvCircleTitleThree.setText(R.string.time_spent);
        holder.tvCircleCountThree.setText(model.getTimeSpendMinsString());
        // Time spent is the only ratio in these setters built with percentageOrFull instead of
        // percentageOrZero.
        holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrFull(model.getTimeSpendMins(), model.getTotalTimeMins()));
    }

    /**
     * Classroom member figures: the group's day against its maximum age, the member's own
     * progress, and time spent on a full ring, since no total is compared here.
     */
    private void setClassroomMemberCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.day);
        holder.tvCircleCountOne.setText(Integer.toString(model.getGroupAge()));
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getGroupAge(), model.getGroupMaxAge()));

        holder.tvCircleTitleTwo.setText(R.string.progress);
        holder.tvCircleCountTwo.setText(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()) + "%");
        holder.circleProgressTwo.setProgress(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()));

        holder.tvCircleTitleThree.setText(R.string.time_spent);
        holder.tvCircleCountThree.setText(model.getTimeSpendMinsString());
        holder.circleProgressThree.setProgress(100);
    }

    /**
     * Conference member figures: progress, time spent on a full ring, and virtual classes attended
     * out of held. For example, 3 attended of 5 shows "3/5" and the ring takes percentageOrZero(3,
     * 5).
     */
    private void setConferenceMemberCircle(GroupViewHolder holder, GroupModel model) {
        holder.tvCircleTitleOne.setText(R.string.progress);
        holder.tvCircleCountOne.setText(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()) + "%");
        holder.circleProgressOne.setProgress(PelnomexUtils.percentageOrZero(model.getProgress(), model.getResCount()));

        holder.tvCircleTitleTwo.setText(R.string.time_spent);
        holder.tvCircleCountTwo.setText(model.getTimeSpendMinsString());
        holder.circleProgressTwo.setProgress(100);

        holder.tvCircleTitleThree.setText(R.string.virtual_class);
        holder.tvCircleCountThree.setText(model.getConfAttended() + "/" + model.getConferencesCount());
        holder.circleProgressThree.setProgress(PelnomexUtils.percentageOrZero(model.getConfAttended(), model.getConferencesCount()));
    }

    /************************** ANALY MEMBER *************************【 END 】****************************/

    /******************** VIEW HOLDER *****************【 START 】*********************/

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        /**
         * Taken from the card and used for the ContextCompat colour lookups in bindIIIGroupCard.
         */
        private Context context;

        private TextView tvName;
        private TextView tvCaption;
        private TextView tvUnseenCount;

        private ImageView ivGroupType;
        private ImageView iBtnAddMember;

        private View viewAnalyticsBox;
        private View viewGroupTypeBox;
        private View viewBottomBoxTwo;
        private View viewBottomBoxThree;
        private View viewBottomBoxFive;
        private View viewBottomBoxFour;
        private View viewBottomBoxDownloadTcc;
        private View viewCircleTwo;
        private View viewCircleThree;

        private CircularProgressBar circleProgressOne;
        private CircularProgressBar circleProgressTwo;
        private CircularProgressBar circleProgressThree;

        private TextView tvCircleTitleOne;
        private TextView tvCircleTitleTwo;
        private TextView tvCircleTitleThree;

        private TextView tvCircleCountOne;
        private TextView tvCircleCountTwo;
        private TextView tvCircleCountThree;

        private GroupClickListener groupClickListener;


        /**
         * Caches every view the bind methods touch. item_group_new must contain each id looked up
         * here, since listeners are set on several of the results without a null check.
         */
        GroupViewHolder(View itemView, GroupClickListener groupClickListener) {
            super(itemView);
            this.groupClickListener = groupClickListener;
            CardView allCard = (CardView) itemView;
            this.context = allCard.getContext();

            viewAnalyticsBox = allCard.findViewById(R.id.ll_analytics_box);
            viewGroupTypeBox = allCard.findViewById(R.id.rl_group_type_block);
            viewBottomBoxTwo = allCard.findViewById(R.id.rl_bottom_box_two);
            viewBottomBoxThree = allCard.findViewById(R.id.rl_bottom_box_three);
            viewBottomBoxFive = allCard.findViewById(R.id.rl_bottom_box_five);
            viewBottomBoxFour = allCard.findViewById(R.id.rl_bottom_box_four);
            viewBottomBoxDownloadTcc = allCard.findViewById(R.id.rl_download_tcc_box);
            viewCircleTwo = allCard.findViewById(R.id.rl_cirlce_two);
            viewCircleThree = allCard.findViewById(R.id.rl_cirlce_three);

            tvName = allCard.findViewById(R.id.tv_grp_name);
            tvCaption = allCard.findViewById(R.id.tv_grp_caption);
            tvUnseenCount = allCard.findViewById(R.id.tv_unseen_msg);

            ivGroupType = allCard.findViewById(R.id.iv_group_type);
            iBtnAddMember = allCard.findViewById(R.id.iv_add_member);
            // addMemClickListener is declared below, but as an instance field initializer it is
            // assigned before this constructor body runs, so it is non-null here; the same holds
            // for the listeners set at the end.
            iBtnAddMember.setOnClickListener(addMemClickListener);

            circleProgressOne = allCard.findViewById(R.id.cpb_one);
            circleProgressTwo = allCard.findViewById(R.id.cpb_two);
            circleProgressThree = allCard.findViewById(R.id.cpb_three);

            tvCircleTitleOne = allCard.findViewById(R.id.cpb_title_one);
            tvCircleTitleTwo = allCard.findViewById(R.id.cpb_title_two);
            tvCircleTitleThree = allCard.findViewById(R.id.cpb_title_three);

            tvCircleCountOne = allCard.findViewById(R.id.cpb_count_one);
            tvCircleCountTwo = allCard.findViewById(R.id.cpb_count_two);
            tvCircleCountThree = allCard.findViewById(R.id.cpb_count_three);

            // The whole card opens the group, box four opens attendance, and the TCC box asks for
            // a download of this group's file.
            allCard.setOnClickListener(cardClickListener);
            viewBottomBoxFour.setOnClickListener(boxFourClickLisetner);
            viewBottomBoxDownloadTcc.setOnClickListener(downloadTccClickListener);
        }


        /**
         * Logs a GROUP_CARD usage event with the group id before notifying, so the event is
         * recorded even when no listener is set.
         */
        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = getItemPosition(getAdapterPosition());
                GroupModel group = groups.get(pos);

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.GROUP_CARD, new Pair<>("groupId", group.getId()));

                if (groupClickListener != null) {
                    groupClickListener.onGroupSelected(group);
                }
            }
        };

        /**
         * The add-member icon passes this row's group to onGroupClickAddMember.
         */
        private View.OnClickListener addMemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupClickListener != null) {
                    int pos = getItemPosition(getAdapterPosition());
                    GroupModel group = groups.get(pos);
                    groupClickListener.onGroupClickAddMember(group);
                }
            }
        };

        /**
         * Passes this row's group to onDownloadTccClickLister.
         */
        private View.OnClickListener downloadTccClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (groupClickListener != null) {
                    int pos = getItemPosition(getAdapterPosition());
                    GroupModel group = groups.get(pos);
                    groupClickListener.onDownloadTccClickLister(group);
                }
            }
        };

        /**
         * Passes this row's group to onClickMessageBox.
         */
        private View.OnClickListener boxFiveClickLisetner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupClickListener != null) {
                    int pos = getItemPosition(getAdapterPosition());
                    GroupModel group = groups.get(pos);
                    groupClickListener.onClickMessageBox(group);
                }
            }
        };

        /**
         * Passes this row's group to onClickAttendanceBox; the box is shown only when
         * bindIIIGroupCard makes it visible.
         */
        private View.OnClickListener boxFourClickLisetner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupClickListener != null) {
                    int pos = getItemPosition(getAdapterPosition());
                    GroupModel group = groups.get(pos);
                    groupClickListener.onClickAttendanceBox(group);
                }
            }
        };
    }

    /**
     * Holds the views of an ebook card. The group block opens the group, btnRenew asks for renewal
     * and ivDownload starts a download; bindEbookGroupCard later replaces or clears ivDownload's
     * listener to match the download state.
     */
    private class EbookGroupViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName;
        private TextView tvCaption;
        private TextView tvResCount;
        private TextView tvDaysRemaining;
        private TextView tvExpiry;
        private TextView tvLastActive;
        private TextView tvTimeSpend;

        private View llRenewBlock;
        private View btnRenew;
        private View llGroupBlock;
        private View llLastActiveBlock;

        private ProgressBar downProgBar;
        private ImageView ivDownload;

        private CircularProgressBar cpbDaysRemaining;

        private GroupClickListener groupClickListener;

        /**
         * As with the group card, the layout root must be a CardView, and the listeners below are
         * field initializers already assigned when this body runs.
         */
        EbookGroupViewHolder(View itemView, GroupClickListener groupClickListener) {
            super(itemView);
            this.groupClickListener = groupClickListener;
            CardView allCard = (CardView) itemView;

            llLastActiveBlock = allCard.findViewById(R.id.ll_last_active_block);
            llGroupBlock = allCard.findViewById(R.id.ll_group_block);
            llRenewBlock = allCard.findViewById(R.id.ll_renew_block);

            tvName = allCard.findViewById(R.id.tv_grp_name);
            tvCaption = allCard.findViewById(R.id.tv_grp_caption);
            tvResCount = allCard.findViewById(R.id.tv_res_count);
            tvDaysRemaining = allCard.findViewById(R.id.tv_days_rem);
            tvExpiry = allCard.findViewById(R.id.tv_expiry);
            tvLastActive = allCard.findViewById(R.id.tv_last_active);
            tvTimeSpend = allCard.findViewById(R.id.tv_time_spend);

            cpbDaysRemaining = allCard.findViewById(R.id.cpb_days_rem);
            btnRenew = allCard.findViewById(R.id.btn_renew);
            btnRenew.setOnClickListener(renewClickListener);

            ivDownload = allCard.findViewById(R.id.iv_download);
            // Attached here and again by bindEbookGroupCard whenever the group is not downloaded,
            // because the downloaded branches set it to null.
            ivDownload.setOnClickListener(downloadClickListener);
            downProgBar = allCard.findViewById(R.id.progbar_download);

            llGroupBlock.setOnClickListener(cardClickListener);
        }


        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until a full refresh is laid out the row has no position.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                int pos = getItemPosition(getAdapterPosition());
                GroupModel group = groups.get(pos);

                UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.GROUP_CARD, new Pair<>("groupId", group.getId()));

                if (groupClickListener != null) {
                    groupClickListener.onGroupSelected(group);
                }
            }
        };

        /**
         * Renewal is not tied to this row: the callback receives no group.
         */
        private View.OnClickListener renewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupClickListener != null) {
                    groupClickListener.onClickRenewGroup();
                }
            }
        };

        /**
         * Starts a download for this row's group. The NO_POSITION check is needed because
         * getItemPosition passes -1 straight through and groups.get(-1) would throw.
         */
        View.OnClickListener downloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                int pos = getItemPosition(getAdapterPosition());
                final GroupModel model = groups.get(pos);

                // The listener is called while the model still reports not downloaded;
                // setDownloaded(true) follows it.
                if (groupClickListener != null) groupClickListener.onClickDownloadGroup(model);

                // Marking the model makes the next bind take the downloaded branch, which then
                // shows the check, the spinner or nothing according to the stored offline rows.
                model.setDownloaded(true);

                // Rebind shortly after so the card reflects the download state
                Handler handler = new Handler();
                // The Handler is created on the click's thread, the main thread, and the rebind
                // runs 500 ms later, so it reads the offline rows as they stand then rather than
                // at tap time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The tapped group's row is refreshed at its current place, found when the
                        // runnable runs, and not at all once the group has left the list.
                        int index = groups.indexOf(model);
                        if (index >= 0)
                            notifyItemChanged(index);
                    }
                }, 500);
            }
        };
    }

    /******************** VIEW HOLDER *****************【 END 】*********************/

    private int getItemPosition(int pos) {
        // Adapter positions map one to one onto indexes in groups; every bind and click handler
        // routes its position through here.
        return pos;
    }

    /**
     * Every position is reported as an ebook card, so onCreateViewHolder takes the
     * item_group_ebook branch and onBindViewHolder calls bindEbookGroupCard for every row.
     */
    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_EBOOK_GROUP_CARD;
    }

    /**
     * The count comes from groups only; groupIds is read only by the per-group setters.
     */
    @Override
    public int getItemCount() {
        return groups.size();
    }
}
