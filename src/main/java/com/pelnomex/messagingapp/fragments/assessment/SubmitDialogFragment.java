/*
 * Shows one dialog layout in two modes: a confirmation before an assessment or survey is
 * submitted, and a result summary afterwards. A static factory puts the mode and its values in the
 * arguments Bundle, onCreate reads them back into fields, and onCreateView inflates the layout and
 * calls prepareConfirmationView or prepareResultView to set texts, visibility and progress bars
 * for that mode. The host gets events through SubmitDialogInterface, which must be set with
 * setDialogInterface before show for dialogShowed to reach it. The positive button dismisses and
 * reports the choice, while cancelling reports a cancellation that depends on the mode.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.PelnomexBaseDialogFragment;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

public class SubmitDialogFragment extends PelnomexBaseDialogFragment
        implements View.OnClickListener {
    /**
     * Argument keys. The values travel in the arguments Bundle, so the framework hands them back
     * to a recreated fragment.
     */
    private static final String PARAM_DIALOG_TYPE = "PARAM_DIALOG_TYPE";
    private static final String PARAM_IS_SURVEY = "PARAM_IS_SURVEY";
    private static final String PARAM_IS_TIME_FINISHED = "PARAM_IS_TIME_FINISHED";

    private static final String PARAM_TOTAL_QUES = "PARAM_TOTAL_QUES";
    private static final String PARAM_ATTEMPT_QUES = "PARAM_ATTEMPT_QUES";
    private static final String PARAM_CORRECT_QUES = "PARAM_CORRECT_QUES";
    private static final String PARAM_TIME_SPEND = "PARAM_TIME_SPEND";
    private static final String PARAM_ALLOWED_TIME = "PARAM_ALLOWED_TIME";

    private CardView cardResult;
    private View viewSurveyResult;
    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnPositive;
    private Button btnNegative;

    private TextView tvQuesAttempted;
    private TextView tvResult;
    private TextView tvTimeSpend;
    private ProgressBar pbQuesAttempted;
    private ProgressBar pbResult;
    private ProgressBar pbTimeSpend;

    /**
     * Read from the arguments in onCreate. It picks the view preparation, the positive-button
     * callback and the cancel callback.
     */
    private DIALOG_TYPE dialogType;
    private boolean isSurvey;
    private boolean isTimeFinished;

    /**
     * Filled only for RESULT. Under CONFIRM_SUBMIT these keep their default 0.
     */
    private int totalQues;
    private int attemptQues;
    private int correctQues;
    private long timeSpend;
    private long allowedTime;

    /**
     * Held only in this field, not in the arguments. Every call site checks it for null, so with
     * no listener set, events are dropped.
     */
    private SubmitDialogInterface dialogInterface;

    /**
     * Same as the two-argument overload with isTimeFinished false: a cancelable confirmation with
     * both buttons.
     */
    public static SubmitDialogFragment newSubmitInstance(boolean isSurvey){
        Bundle args = new Bundle();
        args.putSerializable(PARAM_DIALOG_TYPE, DIALOG_TYPE.CONFIRM_SUBMIT);
        args.putBoolean(PARAM_IS_SURVEY, isSurvey);
        args.putBoolean(PARAM_IS_TIME_FINISHED, false);

        SubmitDialogFragment fragment = new SubmitDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With isTimeFinished true, the confirmation becomes a notice that cannot be cancelled and has
     * only the OK button.
     */
    public static SubmitDialogFragment newSubmitInstance(boolean isSurvey, boolean isTimeFinished){
        Bundle args = new Bundle();
        args.putSerializable(PARAM_DIALOG_TYPE, DIALOG_TYPE.CONFIRM_SUBMIT);
        args.putBoolean(PARAM_IS_SURVEY, isSurvey);
        args.putBoolean(PARAM_IS_TIME_FINISHED, isTimeFinished);

        SubmitDialogFragment fragment = new SubmitDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }



    /**
     * The time values go to PelnomexUtils.getTimeString and to the time progress bar. An
     * allowedTime of 0 or less means no limit is shown.
     */
    public static SubmitDialogFragment newResultInstance(boolean isSurvey,
                                                         int totalQues, int attemptQues, int correctQues,
                                                         long timeSpend, long allowedTime) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_DIALOG_TYPE, DIALOG_TYPE.RESULT);
        args.putBoolean(PARAM_IS_SURVEY, isSurvey);

        args.putInt(PARAM_TOTAL_QUES, totalQues);
        args.putInt(PARAM_ATTEMPT_QUES, attemptQues);
        args.putInt(PARAM_CORRECT_QUES, correctQues);

        args.putLong(PARAM_TIME_SPEND, timeSpend);
        args.putLong(PARAM_ALLOWED_TIME, allowedTime);

        SubmitDialogFragment fragment = new SubmitDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void setDialogInterface(SubmitDialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSurvey = getArguments().getBoolean(PARAM_IS_SURVEY);
        dialogType = (DIALOG_TYPE) getArguments().getSerializable(PARAM_DIALOG_TYPE);

        // Each mode reads only its own keys, so isTimeFinished stays false for RESULT and the
        // counters stay 0 for CONFIRM_SUBMIT.
        switch (dialogType) {
            case RESULT:
                totalQues = getArguments().getInt(PARAM_TOTAL_QUES);
                attemptQues = getArguments().getInt(PARAM_ATTEMPT_QUES);
                correctQues = getArguments().getInt(PARAM_CORRECT_QUES);
                timeSpend = getArguments().getLong(PARAM_TIME_SPEND);
                allowedTime = getArguments().getLong(PARAM_ALLOWED_TIME);
                break;
            case CONFIRM_SUBMIT:
                isTimeFinished = getArguments().getBoolean(PARAM_IS_TIME_FINISHED);
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submit_dialog, container, false);

        tvTitle = view.findViewById(R.id.tv_title);
        tvMessage = view.findViewById(R.id.tv_message);

        tvQuesAttempted = view.findViewById(R.id.tv_ques_attempted);
        tvResult = view.findViewById(R.id.tv_result);
        tvTimeSpend = view.findViewById(R.id.tv_time_spend);

        pbQuesAttempted = view.findViewById(R.id.pb_ques_attempted);
        pbResult = view.findViewById(R.id.pb_result);
        pbTimeSpend = view.findViewById(R.id.pb_time_spend);

        cardResult = view.findViewById(R.id.card_result_assmt);
        viewSurveyResult = view.findViewById(R.id.ll_result_survey);

        btnPositive = view.findViewById(R.id.btn_positive);
        // Both buttons share onClick, which tells them apart by view id.
        btnPositive.setOnClickListener(this);
        btnNegative = view.findViewById(R.id.btn_negative);
        btnNegative.setOnClickListener(this);

        // This runs after every view above is found, because both prepare methods use those
        // fields.
        switch (dialogType) {
            case CONFIRM_SUBMIT:
                prepareConfirmationView();
                break;
            case RESULT:
                prepareResultView();
                break;
        }


        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // super.show only commits a fragment transaction, so dialogShowed runs before the dialog's
        // view is necessarily created.
        super.show(manager, tag);
        if (dialogInterface != null)
            dialogInterface.dialogShowed();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogInterface != null) {
            if (dialogType == DIALOG_TYPE.CONFIRM_SUBMIT) {
                dialogInterface.dialogSubmitCancelled();
            } else {
                dialogInterface.dialogResultCancelled();
            }
        }
    }

    private void prepareConfirmationView() {
        btnPositive.setText(R.string.ok);

        tvMessage.setVisibility(View.VISIBLE);
        cardResult.setVisibility(View.GONE);
        viewSurveyResult.setVisibility(View.GONE);

        // When time ran out, setCancelable(false) stops back from cancelling and the negative
        // button is hidden. The only way out is OK, which reports clickedOk.
        if (isTimeFinished) {
            setCancelable(false);
            btnNegative.setVisibility(View.GONE);
            tvTitle.setText(R.string.time_finished);
            tvMessage.setText(R.string.alert_time_finished);
        } else {
            // Both strings take the lowercased assessment type as their format argument.
            tvTitle.setText(String.format(getString(R.string.want_to_submit_), getAssmtTitle(true)));
            tvMessage.setText(String.format(getString(R.string.confirm_assmt_submit_), getAssmtTitle(true)));
        }
    }

    /**
     * Returns Constants.getAssmtType for the current isSurvey flag, lowercased with the default
     * locale when asked.
     */
    private String getAssmtTitle(boolean lowerCase) {
        String title = Constants.getAssmtType(isSurvey);
        return lowerCase ? title.toLowerCase() : title;
    }

    private void prepareResultView() {
        btnPositive.setText(R.string.btn_text_view_attempts);
        tvTitle.setText(String.format(getString(R.string._result), getAssmtTitle(false)));

        // Surveys show a separate result view and hide the message. Only the other branch fills
        // the counters and bars.
        if (isSurvey) {
            viewSurveyResult.setVisibility(View.VISIBLE);
            cardResult.setVisibility(View.GONE);

            tvMessage.setVisibility(View.GONE);
        } else {
            // For example, 7 attempted of 10 shows "7/10". Setting max and secondary progress to
            // the total draws the full track behind the attempted part.
            tvQuesAttempted.setText(attemptQues + "/" + totalQues);
            pbQuesAttempted.setMax(totalQues);
            pbQuesAttempted.setSecondaryProgress(totalQues);
            pbQuesAttempted.setProgress(attemptQues);

            // Float division, then rounding: 3 correct of 8 gives 37.5, shown as 38%. With 0
            // questions the division gives NaN and Math.round returns 0, so 0% is shown.
            int percent = Math.round(((float) correctQues / (float) totalQues) * 100);
            tvResult.setText(percent + "%");
            pbResult.setMax(totalQues);
            pbResult.setSecondaryProgress(totalQues);
            pbResult.setProgress(correctQues);

            // With a positive limit, the text reads spent/allowed and the bar fills in proportion.
            // Otherwise only the spent time is shown and the bar is hidden.
            if (allowedTime > 0) {
                tvTimeSpend.setText(PelnomexUtils.getTimeString(timeSpend) + "/" + PelnomexUtils.getTimeString(allowedTime));
                pbTimeSpend.setMax((int) allowedTime);
                pbTimeSpend.setSecondaryProgress((int) allowedTime);
                pbTimeSpend.setProgress((int) timeSpend);
            } else {
                tvTimeSpend.setText(PelnomexUtils.getTimeString(timeSpend));
                pbTimeSpend.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_positive:
                // Dismiss, unlike cancel, does not call onCancel, so only the clicked callback
                // fires here.
                getDialog().dismiss();
                if (dialogInterface != null) {
                    if (dialogType == DIALOG_TYPE.CONFIRM_SUBMIT)
                        dialogInterface.clickedOk();
                    else
                        dialogInterface.clickedViewAttempt();
                }
                break;
            case R.id.btn_negative:
                // Cancel goes through onCancel, which reports dialogSubmitCancelled or
                // dialogResultCancelled according to the mode.
                getDialog().cancel();
                break;
        }
    }

    /**
     * Set by the factory that was used. It is stored with putSerializable, which enum constants
     * support.
     */
    public static enum DIALOG_TYPE {
        CONFIRM_SUBMIT,
        RESULT;
    }

    /**
     * Host callbacks. dialogShowed comes from show, clickedOk or clickedViewAttempt from the
     * positive button by mode, and the two cancelled calls from onCancel by mode.
     */
    public static interface SubmitDialogInterface {
        void dialogShowed();

        void clickedOk();

        void clickedViewAttempt();

        void dialogSubmitCancelled();

        void dialogResultCancelled();
    }
}
