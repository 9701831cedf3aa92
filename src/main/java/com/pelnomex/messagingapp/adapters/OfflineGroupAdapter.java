/*
 * Shows offline groups as cards, using one card layout for every row. Binding fills in the name,
 * caption, expiry, a days-remaining count with a ring from PelnomexUtils.percentageOrZero, a renew
 * block shown only when isSubsExpired, and a green check for downloaded groups. Tapping the group
 * block logs a GROUP_CARD usage event with the group id and then hands the group to the listener.
 * The renew button only notifies the listener. The adapter keeps the caller's list and has no
 * update method, so the caller notifies it after changes.
 */
package com.pelnomex.messagingapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class OfflineGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<OfflineGroup> groups;
    /**
     * May be null: card taps then only log the usage event, and renew taps do nothing.
     */
    private OfflineGroupClickListener offlineGroupClickListener;

    public OfflineGroupAdapter(ArrayList<OfflineGroup> groups, OfflineGroupClickListener offlineGroupClickListener) {
        this.groups = groups;
        this.offlineGroupClickListener = offlineGroupClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        layoutInflater.inflate(R.layout.item_group_new,
                parent, false);
        View view = layoutInflater.inflate(R.layout.item_group_ebook,
                parent, false);
        return new OfflineGroupViewHolder(view, offlineGroupClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OfflineGroupViewHolder groupViewHolder = (OfflineGroupViewHolder) holder;
        bindEbookGroupCard(groupViewHolder, position);
    }

    /**
     * Maps an adapter position to an index in groups; it returns the position unchanged, so both
     * are the same.
     */
    private int getItemPosition(int position) {
        return position;
    }

    private void bindEbookGroupCard(OfflineGroupViewHolder groupViewHolder, int position) {
        OfflineGroup group = groups.get(getItemPosition(position));
        groupViewHolder.tvName.setText(group.getGroupName());
        groupViewHolder.tvCaption.setText(group.getGroupCaption());
        groupViewHolder.tvExpiry.setText(group.getTrainingExpiryDateText());
        // Recycled cards keep whatever visibility an earlier bind left, so each bind sets every
        // block it uses; these three stats blocks stay hidden.
        groupViewHolder.llTotalPageBlock.setVisibility(View.GONE);
        groupViewHolder.llTimeSpendBlock.setVisibility(View.GONE);
        groupViewHolder.llLastActiveBlock.setVisibility(View.GONE);
        // Concatenation turns the count into text, so setText takes the CharSequence overload
        // rather than the int one that looks up a string resource id.
        groupViewHolder.tvDaysRemaining.setText(group.getDaysRemaining() + "");
        groupViewHolder.cpbDaysRemaining
                .setProgress(PelnomexUtils.percentageOrZero(
                        group.getDaysRemaining(),
                        group.getTrainingValidityDays()));
        // This is set both ways on every bind, so a recycled card from an expired group does not
        // carry its renew block into an active one.
        groupViewHolder.llRenewBlock.setVisibility(group.isSubsExpired() ? View.VISIBLE : View.GONE);
        if (group.getIsDownloaded())
        {
            groupViewHolder.ivDownload.setVisibility(View.VISIBLE);
            groupViewHolder.ivDownload.setImageResource(R.drawable.ic_check_green);
        } else {
            // INVISIBLE keeps the icon's space so the layout does not shift, and it also clears a
            // check left by a recycled row.
            groupViewHolder.ivDownload.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    private class OfflineGroupViewHolder extends RecyclerView.ViewHolder {

        private View llTotalPageBlock, llTimeSpendBlock, llLastActiveBlock, llGroupBlock, llRenewBlock;
        private TextView tvName, tvCaption, tvResCount, tvExpiry,
                tvTimeSpend, tvLastActive, tvDaysRemaining;
        private CircularProgressBar cpbDaysRemaining;
        private ImageView ivDownload;
        private View btnRenew;
        private OfflineGroupClickListener offlineGroupClickListener;

        OfflineGroupViewHolder(View itemView, OfflineGroupClickListener offlineGroupClickListener) {
            super(itemView);
            this.offlineGroupClickListener = offlineGroupClickListener;
            CardView cvCard = (CardView) itemView;
            llTotalPageBlock = cvCard.findViewById(R.id.ll_total_page_block);
            llLastActiveBlock = cvCard.findViewById(R.id.ll_last_active_block);
            llTimeSpendBlock = cvCard.findViewById(R.id.ll_time_spend_block);
            llGroupBlock = cvCard.findViewById(R.id.ll_group_block);
            llRenewBlock = cvCard.findViewById(R.id.ll_renew_block);
            tvName = cvCard.findViewById(R.id.tv_grp_name);
            tvCaption = cvCard.findViewById(R.id.tv_grp_caption);
            tvResCount = cvCard.findViewById(R.id.tv_res_count);
            tvDaysRemaining = cvCard.findViewById(R.id.tv_days_rem);
            tvExpiry = cvCard.findViewById(R.id.tv_expiry);
            tvLastActive = cvCard.findViewById(R.id.tv_last_active);
            tvTimeSpend = cvCard.findViewById(R.id.tv_time_spend);
            cpbDaysRemaining = cvCard.findViewById(R.id.cpb_days_rem);
            ivDownload = cvCard.findViewById(R.id.iv_download);
            btnRenew = cvCard.findViewById(R.id.btn_renew);
            // Field initializers run right after super(itemView) and before this body, so
            // renewClickListener and cardClickListener are already set when attached here.
            btnRenew.setOnClickListener(renewClickListener);
            // This hides the icon only until the first bind, which makes it VISIBLE or INVISIBLE
            // for each group.
            cvCard.findViewById(R.id.iv_download).setVisibility(View.GONE);
            llGroupBlock.setOnClickListener(cardClickListener);
        }

        private View.OnClickListener cardClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured during bind, so the tap
                // follows the row after items move.
                int position = getAdapterPosition();
                OfflineGroup group = groups.get(getItemPosition(position));
                // The event is logged before the null check below, so it is recorded even with no
                // listener.
                UsageHandler.eventClickedOn(
                        UsageHandler.CLICK_EVENT_TITLE.GROUP_CARD,
                        new Pair<>("groupId", group.getId()));
                if (offlineGroupClickListener != null) {
                    offlineGroupClickListener.onGroupSelected(group);
                }
            }
        };

        private View.OnClickListener renewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offlineGroupClickListener != null) {
                    // The call carries no group, so the listener cannot tell from it which card's
                    // renew button was tapped.
                    offlineGroupClickListener.onClickRenewGroup();
                }
            }
        };
    }

    public interface OfflineGroupClickListener {
        void onGroupSelected(OfflineGroup group);
        void onClickRenewGroup();
    }
}
