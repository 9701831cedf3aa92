/*
 * Collapsible instructions section of a card: tapping the header row shows or hides the details
 * and flips the arrow icon. expanded starts true, so the layout must start with the details
 * visible and the up arrow shown for the two to match.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnomex.messagingapp.R;

public class AssmtCardInstructionView extends LinearLayout implements View.OnClickListener {

    private ImageView ivExpStatus;
    private View viewHeader, viewDetails;
    private boolean expanded = true;
    private boolean isSurvey;

    public AssmtCardInstructionView(Context context, boolean isSurvey) {
        super(context);
        this.isSurvey = isSurvey;
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.assmt_card_item_intuctions, this);
        viewHeader = findViewById(R.id.rl_header);
        viewHeader.setOnClickListener(this);
        viewDetails = findViewById(R.id.ll_details);
        ivExpStatus = findViewById(R.id.iv_exp_status);
    }

    public void update(boolean isSurvey) {
        this.isSurvey = isSurvey;
    }

    @Override
    public void onClick(View v) {
        // Each tap flips the state and then sets visibility and icon from it. The details use
        // GONE, so they give up their space when collapsed.
        expanded = !expanded;
        viewDetails.setVisibility(expanded ? VISIBLE : GONE);
        ivExpStatus.setImageResource(expanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
    }
}
