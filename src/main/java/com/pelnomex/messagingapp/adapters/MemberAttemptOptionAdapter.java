/*
 * Lists the answer options of one assessment or survey question for a member to pick, taking the
 * option count, HTML and ids from an AssmtQuesProvider. Each bind checks a row when the member's
 * saved answer includes that option, and records that row's holder as selectedHolder. A tap on the
 * row or on its HTML view reports the position to the provider and then marks that row.
 * setSelectedHolder lets callers clear the previous row's mark before storing a new one.
 */
package com.pelnomex.messagingapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.utils.widgets.PelnomexWebView;

public class MemberAttemptOptionAdapter extends RecyclerView.Adapter<MemberAttemptOptionAdapter.MemberAttemptOptionViewHolder> {
    /**
     * Holder of the row shown as chosen, set by binding or by setSelectedHolder; it is null while
     * no row is chosen.
     */
    private MemberAttemptOptionViewHolder selectedHolder = null;
    private AssmtQuesProvider assmtQuesProvider;

    public MemberAttemptOptionAdapter(AssmtQuesProvider assmtQuesProvider) {
        this.assmtQuesProvider = assmtQuesProvider;
    }

    /**
     * Unmarks the previously chosen row before remembering the new one. The holder passed in must
     * come from this adapter, since it is cast to MemberAttemptOptionViewHolder.
     */
    public void setSelectedHolder(RecyclerView.ViewHolder viewHolder) {
        if (this.selectedHolder != null) {
            this.selectedHolder.setSelected(false);
            this.selectedHolder = null;
        }
        this.selectedHolder = (MemberAttemptOptionViewHolder) viewHolder;
    }

    @Override
    public MemberAttemptOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_assmt_option, parent, false);
        return new MemberAttemptOptionViewHolder(view, assmtQuesProvider);
    }

    @Override
    public void onBindViewHolder(MemberAttemptOptionViewHolder holder, int position) {
        String optionHtmlData = assmtQuesProvider.getOptionData(position);
        holder.wvOption.loadData(optionHtmlData);
        // When saved answers exist, every bound row is explicitly checked or unchecked, so a
        // recycled row cannot carry over another option's state.
        if (assmtQuesProvider.getMemberQuesInfo() != null) {
            String optionId = assmtQuesProvider.getOptionId(position);
            boolean isOptionSelected = assmtQuesProvider.getMemberQuesInfo().isOptionSelected(optionId);
            holder.setSelected(isOptionSelected);

            if (isOptionSelected)
                selectedHolder = holder;
        }
    }

    @Override
    public int getItemCount() {
        return assmtQuesProvider.getOptionCount();
    }

    class MemberAttemptOptionViewHolder extends AssmtOptionViewHolder
            implements View.OnClickListener, PelnomexWebView.OnClickListener {
        private RadioButton rbAttemptStatus;
        AssmtQuesProvider assmtQuesProvider;

        MemberAttemptOptionViewHolder(View itemView, AssmtQuesProvider assmtQuesProvider) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.assmtQuesProvider = assmtQuesProvider;
            rbAttemptStatus = itemView.findViewById(R.id.rb_attempt_status);
            // The option's HTML sits in a web view that takes its own taps, so it gets a listener
            // too, and tapping the text selects the option just as tapping the row does.
            wvOption.setClickListener(this);
        }

        void setSelected(boolean isSelected) {
            rbAttemptStatus.setChecked(isSelected);
            contentView.setSelected(isSelected);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the row's position as currently drawn, used as the
            // provider's option index; the provider is told first, and then the row is marked.
            assmtQuesProvider.onOptionSelected(getLayoutPosition());
            setSelected(true);
        }

        @Override
        public void onClick() {
            assmtQuesProvider.onOptionSelected(getLayoutPosition());
            setSelected(true);
        }
    }
}
