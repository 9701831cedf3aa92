/*
 * Shows a question's options read-only, for reviewing a member's answer. Each bind loads the
 * option's HTML and, when the member's answers are available, checks the options they chose. For
 * an assessment it also colours the correct option green with a check icon and a chosen wrong
 * option red with a cross. Surveys have no correct answer, so only the choice is shown. Rows here
 * set no click listeners, so nothing can be changed.
 */
package com.pelnomex.messagingapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;

public class MemberViewOptionAdapter extends RecyclerView.Adapter<MemberViewOptionAdapter.MemberOptionViewHolder> {
    private AssmtQuesProvider assmtQuesProvider;

    public MemberViewOptionAdapter(AssmtQuesProvider assmtQuesProvider) {
        this.assmtQuesProvider = assmtQuesProvider;
    }

    @Override
    public MemberOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_assmt_option, parent, false);
        return new MemberOptionViewHolder(view, assmtQuesProvider);
    }

    @Override
    public void onBindViewHolder(MemberOptionViewHolder holder, int position) {
        holder.bindOption(position);
    }

    @Override
    public int getItemCount() {
        return assmtQuesProvider.getOptionCount();
    }

    class MemberOptionViewHolder extends AssmtOptionViewHolder {
        private RadioButton rbAttemptStatus;
        AssmtQuesProvider assmtQuesProvider;

        MemberOptionViewHolder(View itemView, AssmtQuesProvider assmtQuesProvider) {
            super(itemView);
            this.assmtQuesProvider = assmtQuesProvider;
            rbAttemptStatus = itemView.findViewById(R.id.rb_attempt_status);
        }

        /**
         * Example for an assessment where the member chose option 1 but option 2 is correct: row 1
         * is checked and marked wrong, row 2 is unchecked and marked correct, and the other rows
         * stay plain.
         */
        void bindOption(int position) {
            String optionHtmlData = assmtQuesProvider.getOptionData(position);
            wvOption.loadData(optionHtmlData);
            // A rebound row may still show another option's mark, so it starts unmarked.
            contentView.setBackgroundResource(0);
            ivAnswerState.setVisibility(View.GONE);

            if (assmtQuesProvider.getMemberQuesInfo() != null) {
                String optionId = assmtQuesProvider.getOptionId(position);
                boolean isOptionSelected = assmtQuesProvider.getMemberQuesInfo().isOptionSelected(optionId);

                setSelected(isOptionSelected);

                if (!assmtQuesProvider.isSurvey()) {
                    boolean isCorrectAnswer = assmtQuesProvider.isCorrectOption(position);
                    // A correct option is marked whether or not the member chose it, so a wrong or
                    // unanswered attempt still shows the right answer; a chosen correct option is
                    // only ever marked correct, never wrong.
                    if (isCorrectAnswer)
                        setCorrect();
                    if (isOptionSelected && !isCorrectAnswer)
                        setWrong();
                }
            }
        }

        private void setSelected(boolean isSelected) {
            rbAttemptStatus.setChecked(isSelected);
            contentView.setSelected(isSelected);
        }

        private void setCorrect() {
            contentView.setBackgroundResource(R.color.option_bg_correct);
            ivAnswerState.setVisibility(View.VISIBLE);
            ivAnswerState.setImageResource(R.drawable.ic_check_green);
        }

        private void setWrong() {
            contentView.setBackgroundResource(R.color.option_bg_wrong);
            ivAnswerState.setVisibility(View.VISIBLE);
            ivAnswerState.setImageResource(R.drawable.ic_close_red);
        }
    }
}
