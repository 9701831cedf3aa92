package com.pelnomex.messagingapp.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.utils.widgets.PelnomexWebView;

/**
 * The views of one item_assmt_option row, shared by the option adapters.
 */
public class AssmtOptionViewHolder extends RecyclerView.ViewHolder {

    PelnomexWebView wvOption;
    View contentView;
    ImageView ivAnswerState;

    public AssmtOptionViewHolder(View itemView) {
        super(itemView);
        wvOption = itemView.findViewById(R.id.wv_option);
        contentView = itemView.findViewById(R.id.ll_option_content);
        ivAnswerState = itemView.findViewById(R.id.iv_answer_state);
    }
}
