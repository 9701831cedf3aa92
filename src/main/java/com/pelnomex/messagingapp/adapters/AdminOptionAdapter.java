package com.pelnomex.messagingapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * Admin rows of a question: each option with the share of responding members who chose it, and
 * the correct option marked (assessments only).
 */
public class AdminOptionAdapter extends RecyclerView.Adapter<AdminOptionAdapter.VH> {
    private AssmtQuesProvider assmtQuesProvider;

    public AdminOptionAdapter(AssmtQuesProvider assmtQuesProvider) {
        this.assmtQuesProvider = assmtQuesProvider;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_assmt_option, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.wvOption.loadData(assmtQuesProvider.getOptionData(position));
        holder.itemView.findViewById(R.id.rb_attempt_status).setVisibility(View.GONE);

        if (!assmtQuesProvider.isSurvey() && assmtQuesProvider.isCorrectOption(position)) {
            holder.contentView.setBackgroundResource(R.color.option_bg_correct);
            holder.ivAnswerState.setVisibility(View.VISIBLE);
            holder.ivAnswerState.setImageResource(R.drawable.ic_check_green);
        } else {
            // A rebound row may still show the correct option's mark.
            holder.contentView.setBackgroundResource(0);
            holder.ivAnswerState.setVisibility(View.GONE);
        }

        // The stats arrive with the first Firebase snapshot; until then no share is shown.
        AdminQuesInfo adminQuesInfo = assmtQuesProvider.getAdminQuesInfo();
        if (adminQuesInfo != null) {
            Integer chosenBy = adminQuesInfo.getOptionAnsweredBy().get(assmtQuesProvider.getOptionId(position));
            holder.tvOptionShare.setVisibility(View.VISIBLE);
            holder.tvOptionShare.setText(Math.round(PelnomexUtils.percentageOrZero(chosenBy != null ? chosenBy : 0,
                    adminQuesInfo.getQuesAnsweredBy())) + "%");
        }
    }

    @Override
    public int getItemCount() {
        return assmtQuesProvider.getOptionCount();
    }

    class VH extends AssmtOptionViewHolder {
        private TextView tvOptionShare;

        VH(View itemView) {
            super(itemView);
            tvOptionShare = itemView.findViewById(R.id.tv_option_share);
        }
    }
}
