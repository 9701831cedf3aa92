/*
 * One row of a card, with a pictogram, start and end text, and an optional progress bar. Of the
 * two updateView overloads, the shorter one hides the bar and the longer one calls it and then
 * shows and fills the bar.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.pelnomex.messagingapp.R;

public class AssmtCardItemView extends RelativeLayout {

    private TextView tvStart, tvEnd;
    private ImageView ivPicto;
    private ProgressBar progressBar;

    public AssmtCardItemView(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.assmt_card_item, this);
        tvStart = findViewById(R.id.tv_text_start);
        tvEnd = findViewById(R.id.tv_text_end);
        ivPicto = findViewById(R.id.iv_picto);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * Hides the progress bar, so a view last given progress does not keep its bar and old values;
     * the overload with progress shows it again.
     */
    public void updateView(@DrawableRes int pictoIdRes, String textStart, String textEnd) {
        progressBar.setVisibility(GONE);
        ivPicto.setImageResource(pictoIdRes);
        tvStart.setText(textStart);
        tvEnd.setText(textEnd);
    }

    /**
     * For example, max 10 and progress 4 fill the bar to 40%. The secondary progress is set to
     * max, so the track behind it is drawn full.
     */
    public void updateView(@DrawableRes int pictoIdRes, String textStart, String textEnd, int max, int progress) {
        // Must run first: it hides the bar, which the following lines show again.
        updateView(pictoIdRes, textStart, textEnd);
        progressBar.setVisibility(VISIBLE);
        progressBar.setMax(max);
        progressBar.setSecondaryProgress(max);
        progressBar.setProgress(progress);
    }
}
