package com.pelnomex.messagingapp.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.interfaces.AssmtInfoProvider;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;

/**
 * The strip of question numbers. The shown question is DARK_PRIMARY; otherwise an attempted
 * question is GREEN while attempting, and in a review GREEN if correct and ACCENT if wrong.
 */
public class AssmtQuesNoAdapter extends RecyclerView.Adapter<AssmtQuesNoAdapter.VH> {
    private AssmtInfoProvider assmtInfoProvider;
    private int selectedPosition = 0;

    public AssmtQuesNoAdapter(AssmtInfoProvider assmtInfoProvider) {
        this.assmtInfoProvider = assmtInfoProvider;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        AssmtQuesNoView quesNoView = new AssmtQuesNoView(parent.getContext());
        float density = parent.getResources().getDisplayMetrics().density;
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams((int) (32 * density), (int) (32 * density));
        params.setMargins((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
        quesNoView.setLayoutParams(params);
        return new VH(quesNoView);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.quesNoView.setText(String.valueOf(position + 1));
        holder.quesNoView.setTheme(getTheme(position));
    }

    private AssmtQuesNoView.THEME getTheme(int position) {
        MemberAssmtInfo memberAssmtInfo = assmtInfoProvider.getMemberAssmtInfo();
        if (position == selectedPosition) {
            return AssmtQuesNoView.THEME.DARK_PRIMARY;
        }
        // Admins have no attempt of their own.
        if (memberAssmtInfo == null) {
            return AssmtQuesNoView.THEME.NORMAL;
        }
        String quesId = assmtInfoProvider.getQuestion(position).getId();
        if (!memberAssmtInfo.getQuesAttempted().contains(quesId)) {
            return AssmtQuesNoView.THEME.NORMAL;
        }
        if (assmtInfoProvider.isAttempting() || assmtInfoProvider.isSurvey()
                || memberAssmtInfo.getQuesAnsweredCorrect().contains(quesId)) {
            return AssmtQuesNoView.THEME.GREEN;
        }
        return AssmtQuesNoView.THEME.ACCENT;
    }

    @Override
    public int getItemCount() {
        return assmtInfoProvider.getQuestionCount();
    }

    class VH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AssmtQuesNoView quesNoView;

        VH(AssmtQuesNoView quesNoView) {
            super(quesNoView);
            this.quesNoView = quesNoView;
            quesNoView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Until a full refresh is laid out the row has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            assmtInfoProvider.onQuestionSelected(getAdapterPosition(), true);
        }
    }
}
