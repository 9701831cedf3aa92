/*
 * Footer bar of an assessment or survey card, built in code. Its layout is chosen once by isAdmin.
 * The admin footer has two buttons with their own click listeners and a caption that names the
 * card as "Survey" or "Assessment". The other footer has a single button whose text resource is
 * set at creation and can be replaced through update.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.pelnomex.messagingapp.R;

public class AssmtCardFooterView extends LinearLayout {

    private TextView tvCaption;
    private Button btnRight, btnLeft;
    private boolean isAdmin, isSurvey;

    public AssmtCardFooterView(Context context, boolean isAdmin, boolean isSurvey,
                               @StringRes int txtRIdRes, OnClickListener rightBtnClickListener,
                               OnClickListener leftBtnClickListener) {
        super(context);
        this.isAdmin = isAdmin;
        this.isSurvey = isSurvey;
        init(isAdmin, txtRIdRes, rightBtnClickListener, leftBtnClickListener);
    }

    private void init(boolean isAdmin, @StringRes int txtRIdRes, OnClickListener rightBtnClickListener,
                      OnClickListener leftBtnClickListener) {
        // The two layouts use different view ids, so the fields that are filled depend on this
        // branch. btnLeft and tvCaption stay null for the non-admin footer.
        if (isAdmin) {
            inflate(getContext(), R.layout.assmt_card_footer_admin, this);
            btnRight = findViewById(R.id.btn_by_ques);
            btnRight.setOnClickListener(rightBtnClickListener);
            btnLeft = findViewById(R.id.btn_by_mem);
            tvCaption = findViewById(R.id.tv_caption);
            // The word placed into the caption is fixed English text, not a string resource.
            tvCaption.setText(getContext().getString(R.string.view_reports_of_,
                    isSurvey ? "Survey" : "Assessment"));
            btnLeft.setOnClickListener(leftBtnClickListener);
        } else {
            inflate(getContext(), R.layout.assmt_card_footer, this);
            btnRight = findViewById(R.id.btn_done);
            btnRight.setText(txtRIdRes);
            btnRight.setOnClickListener(rightBtnClickListener);
        }
    }

    /**
     * For admin footers this does nothing, so the report buttons keep the labels from their
     * layout.
     */
    public void update(@StringRes int txtRIdRes) {
        if (!isAdmin)
            btnRight.setText(txtRIdRes);
    }
}
