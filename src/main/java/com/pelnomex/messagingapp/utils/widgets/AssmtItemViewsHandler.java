/*
 * Builds the body of an assessment or survey card inside a given LinearLayout. addHeaderView
 * clears the body and adds the header, and the other add methods append their views in the order
 * they are called. Each row view is created once per handler and reused with new values on later
 * calls, so a card is rebuilt by calling the same sequence again. A reused view can only be added
 * after the clear in addHeaderView, because adding a view that still has a parent throws
 * IllegalStateException.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class AssmtItemViewsHandler {

    private Context mContext;
    private LinearLayout cardBody;
    /**
     * Passed to the footer only when the footer is first created.
     */
    private boolean isAdmin;
    private AssmtCardHeaderView headerView;
    private AssmtCardFooterView footerView;
    private AssmtCardItemView noOfQuesView;
    private AssmtCardItemView maxTimeView;
    private AssmtCardItemView timeSpentView;
    private AssmtCardItemView noOfUserCompletedView;
    private AssmtCardItemView accuracyView;
    private AssmtCardItemView noOfQuestAttemptedView;
    private AssmtCardItemView resultView;
    private AssmtCardInstructionView instructionView;

    public AssmtItemViewsHandler(Context context, LinearLayout cardBody, boolean isAdmin) {
        mContext = context;
        this.cardBody = cardBody;
        this.isAdmin = isAdmin;
    }

    /*************************** HEADER VIEW ***************************/
    public void addHeaderView(boolean isSurvey) {
        // Removes every child, including the cached views, so they can be added again in this
        // pass.
        cardBody.removeAllViews();
        // The header's isSurvey comes from the first call; later values are ignored.
        if (headerView == null)
            headerView = new AssmtCardHeaderView(mContext, isSurvey);
        cardBody.addView(headerView);
    }

    /*************************** FOOTER VIEW ***************************/
    public void addFooterView(final @StringRes int buttonTextResId, boolean isSurvey, View.OnClickListener rightBtnClickListener,
                              View.OnClickListener leftBtnClickListener, boolean viewVisibility) {
        // When false, the footer is neither created nor added.
        if (!viewVisibility)
            return;
        // isSurvey and both listeners are fixed by the first call; later calls only change the
        // button text.
        if (footerView == null)
            footerView = new AssmtCardFooterView(mContext, isAdmin, isSurvey,
                    buttonTextResId, rightBtnClickListener, leftBtnClickListener);
        footerView.update(buttonTextResId);
        cardBody.addView(footerView);
    }

    /*************************** ITEM (No of ques, maxTime, Time Spent, No of Users completed, Accuracy) VIEW ***************************/
    public void addNoOfQuesView(int noOfQuestions) {
        if (noOfQuesView == null)
            noOfQuesView = new AssmtCardItemView(mContext);
        // The end text is null, which a TextView shows as empty.
        noOfQuesView.updateView(R.drawable.ic_help_primary,
                String.format(mContext.getString(R.string.no_of_questions), noOfQuestions),
                null);
        cardBody.addView(noOfQuesView);
    }

    public void addMaxTimeView(String maxTimeString) {
        if (maxTimeView == null)
            maxTimeView = new AssmtCardItemView(mContext);
        maxTimeView.updateView(R.drawable.ic_av_timer_primary,
                maxTimeString,
                null);
        cardBody.addView(maxTimeView);
    }

    public void addTimeSpentView(long timeSpent, long maxTime) {
        if (timeSpentView == null)
            timeSpentView = new AssmtCardItemView(mContext);
        // With a positive maxTime the row shows "spent/max" and a bar. For example, 90 and 300
        // give a bar with max 300 at 90. Otherwise only the spent time is shown and the bar stays
        // hidden. The int casts truncate values beyond the int range.
        if (maxTime > 0)
            timeSpentView.updateView(R.drawable.ic_av_timer_primary,
                    mContext.getString(R.string.time_spent),
                    PelnomexUtils.getTimeString(timeSpent) + "/" + PelnomexUtils.getTimeString(maxTime),
                    (int) maxTime, (int) timeSpent);
        else
            timeSpentView.updateView(R.drawable.ic_av_timer_primary,
                    mContext.getString(R.string.time_spent),
                    PelnomexUtils.getTimeString(timeSpent));
        cardBody.addView(timeSpentView);
    }

    public void addNoOfUsersCompletedView(int noOfUsersCompleted, int totalNoOfUsers) {
        if (noOfUserCompletedView == null)
            noOfUserCompletedView = new AssmtCardItemView(mContext);
        noOfUserCompletedView.updateView(R.drawable.ic_people_primary,
                mContext.getString(R.string.no_of_users_completed),
                noOfUsersCompleted + "/" + totalNoOfUsers, totalNoOfUsers, noOfUsersCompleted);
        cardBody.addView(noOfUserCompletedView);
    }

    /**
     * The value is shown against a bar whose max is fixed at 100.
     */
    public void addAccuracyView(int averageAccuracyInPer) { // 0-100%
        if (accuracyView == null)
            accuracyView = new AssmtCardItemView(mContext);
        accuracyView.updateView(R.drawable.ic_accuracy_primary,
                mContext.getString(R.string.average_accuracy),
                averageAccuracyInPer + "%", 100, averageAccuracyInPer);
        cardBody.addView(accuracyView);
    }

    /*************************** INSTRUCTIONS VIEW ***************************/
    public void addInstructionView(boolean isSurvey) {
        // Like the header, it keeps the isSurvey from its first creation.
        if (instructionView == null)
            instructionView = new AssmtCardInstructionView(mContext, isSurvey);
        cardBody.addView(instructionView);
    }

    public void addResultView(int score, int max) {
        if (resultView == null)
            resultView = new AssmtCardItemView(mContext);
        // For example, score 7 and max 9 give 77.78, which rounds to 78. With max 0, a score of 0
        // gives NaN, which rounds to 0, and a positive score gives Infinity, which rounds to
        // Integer.MAX_VALUE.
        int per = Math.round((score / (float) max) * 100);
        resultView.updateView(R.drawable.ic_accuracy_primary, mContext.getString(R.string.result), per + "%", max, score);
        cardBody.addView(resultView);
    }

    public void addNoOfQuesAttemptedView(int attempted, int total) {
        if (noOfQuestAttemptedView == null)
            noOfQuestAttemptedView = new AssmtCardItemView(mContext);
        noOfQuestAttemptedView.updateView(R.drawable.ic_help_primary, mContext.getString(R.string.question_attempted), attempted + "/" + total, total, attempted);
        cardBody.addView(noOfQuestAttemptedView);
    }

    public void addSurveyCompletedView(){
        // Inflated fresh on each call, not cached. attachToRoot is false, so the view takes layout
        // params from cardBody and is then added explicitly.
        View surveyCompletedView = LayoutInflater.from(mContext).inflate(R.layout.survey_card_item_completed, cardBody, false);
        cardBody.addView(surveyCompletedView);
    }
}
