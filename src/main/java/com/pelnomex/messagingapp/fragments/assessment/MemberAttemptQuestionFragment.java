/*
 * Tracks one member's attempt at a single-choice question shown as a page, recording the option
 * chosen and the active time spent on it. onCreate reads the arguments and asks AssmtProvider for
 * the stored attempt. Once that attempt arrives and the page is visible, loadQuesInfo creates a
 * blank attempt if there is none, starts the timer and builds the question view and option list.
 * Visibility changes, onPause, onResume and finishQuestion move the timer through the is* flags.
 * Each pause or finish adds the active time to MemberQuesInfo, reports the attempt to the host
 * activity and sends usage events. A separate inactivity countdown, restarted by selections and by
 * timer events, ends the timer at the configured limit and shows a dialog that cannot be
 * cancelled; its button starts the timer again.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.adapters.MemberAttemptOptionAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuestionView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Serves as the option source for MemberAttemptOptionAdapter, which is given this, and as the
 * listener for both the attempt lookup and database changes.
 */
public class MemberAttemptQuestionFragment extends QuestionFragment implements ValueEventListener, AssmtQuesProvider,
        AssmtProvider.QuestMemberInfoListener {
    private static final String TAG = "MemberAttemptQuestionFragment";

    private AssmtQuestionView questionView;
    private RecyclerView rvOptions;
    private MemberAttemptOptionAdapter memberAttemptOptionAdapter;

    private AssmtProvider assmtProvider;
    private DatabaseReference fbaseDbRef;

    private int quesNo;
    private QuesMeta mQuesMeta;
    private MemberQuesInfo memberQuesInfo;

    private Handler handler;
    /**
     * atsForEvent covers one whole start-to-finish span and is sent in the ATTEMPTED event.
     * atsForQuesInfo is zeroed each time it is added to the attempt, so each pause or finish adds
     * only the time since the last flush.
     */
    private long atsForEvent, atsForQuesInfo; // ATS - Active Time Spent
    /**
     * Tick of the active-time counter in milliseconds; time is counted in 500 ms steps, so three
     * ticks while running give 1500 ms.
     */
    private final int TIMER_DELAY = 500;
    /**
     * One-second tick, so inactiveTimeInSecs counts whole seconds.
     */
    private final int INACTIVITY_TIMER_DELAY = 1000;
    private long startTime, endTime;
    /**
     * startTimer sets isStarted and isRunning, and finishTimer clears them. isRunning is false
     * only while paused. isPaused is set only by onPause on a started, unfinished timer.
     */
    private boolean isRunning, isPaused, isStarted, isFinished;
    private boolean isAssmtFinished; // assessment was finished, when this question was not visible to member, flag to recall

    private boolean canLoadData;

    private boolean isVisibleToUser; // is this fragment visible to user currently?

    /**
     * Seconds since the inactivity countdown was last restarted; stopInactivityTimer resets it to
     * zero.
     */
    private int inactiveTimeInSecs;
    /**
     * While true, loadQuesInfo will not start the timer. Only the dialog's refresh button clears
     * it.
     */
    private boolean isInactivityDialogShowing;

    /**
     * Snapshot of the answers and correctness at timer start, sent in the ATTEMPTED event as the
     * earlier values.
     */
    private ArrayList<String> prevSelectedOption;
    private boolean isPrevCorrect;


    private String groupId;


    /**
     * Returns null when detached, so callers can guard. The cast assumes the host is an
     * AssmtActivity.
     */
    private AssmtActivity assmtActivity() {
        return getActivity() != null ? ((AssmtActivity) getActivity()) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        assmtProvider = AssmtProvider.newInstance();

        // Needs arguments that hold the group id, the question JSON and the question number.
        // mQuesMeta must be set before getQuestionMemberInfo runs.
        groupId = getArguments().getString("PARAM_GROUP_ID");
        mQuesMeta = QuesMeta.fromJson(getArguments().getString("PARAM_ASSMT_QUES_INFO_JSON"));
        quesNo = getArguments().getInt("PARAM_ASSMT_QUES_NO");

        getQuestionMemberInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assmt_attempt, container, false);

        rvOptions = v.findViewById(R.id.rv_options);
        rvOptions.setLayoutManager(new LinearLayoutManager(getActivity()));

        questionView = v.findViewById(R.id.ques_view);

        // An offline reply comes at once in onCreate; a page already shown then builds its question
        // here.
        if(isVisibleToUser && memberQuesInfo != null) {
            loadQuesInfo();
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if(isVisibleToUser && mQuesMeta != null) {
            if(memberQuesInfo != null) {
                loadQuesInfo();
            } else {
                getQuestionMemberInfo();
            }
        }

        if(!isVisibleToUser && isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(isStarted && !isPaused && !isFinished) {
            if(!getActivity().isFinishing()) {
                pauseTimer();
                isPaused = true;

                sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.PAUSED);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isPaused && assmtActivity() != null && !assmtActivity().isDialogShowing()) {
            resumeTimer();
            isPaused = false;

            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.RESUMED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(fbaseDbRef != null) {
            fbaseDbRef.removeEventListener(MemberAttemptQuestionFragment.this);
        }
        if(isVisibleToUser && isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
    }

    /**
     * Ends the timer the same way hiding does. It sets isAssmtFinished so that a later
     * loadQuesInfo will not start the timer again.
     */
    public void finishQuestion() {
        if(isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
            isAssmtFinished = true;
        }
    }

    private void getQuestionMemberInfo() {
        assmtProvider.getQuestionAttempt(mQuesMeta.getParent(),
                mQuesMeta.getId(), this);
    }

    @Override
    public void onQuestMemberInfoResult(MemberQuesInfo memberQuesInfo) {
        this.memberQuesInfo = memberQuesInfo;

        if(isVisibleToUser) {
            loadQuesInfo();
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(isVisibleToUser) {
            loadQuesInfo();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * Called from each path that may show the page. Its guards keep repeat calls from restarting a
     * running timer or rebuilding the adapter.
     */
    private void loadQuesInfo() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // A missing attempt becomes a new one stamped with the current time, and it is reported to
        // the activity at once.
        if(memberQuesInfo == null) {
            memberQuesInfo = new MemberQuesInfo(mQuesMeta.getId(),
                    mQuesMeta.getParent(), PelnomexUtils.currentTimeStamp());

            notifyMemberQuesInfoChanged();
        }

        // Starts the timer only when it is not running, the assessment was not ended, and no
        // inactivity dialog is open.
        if(!isStarted && !isAssmtFinished && !isInactivityDialogShowing) { // TODO: what if started in background or in some other screen
            startTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);
        }

        // Without a view yet, onCreateView builds the question.
        if(memberAttemptOptionAdapter == null && questionView != null) {
            // Built once. questionView is null until onCreateView, which calls back here.
            questionView.setInfo(quesNo, mQuesMeta.getQuestionText(), AssmtQuesNoView.THEME.ACCENT);

            memberAttemptOptionAdapter = new MemberAttemptOptionAdapter(this);
            rvOptions.setAdapter(memberAttemptOptionAdapter);
        }
    }

    /**
     * Skipped when detached, so updates made then never reach the activity.
     */
    private void notifyMemberQuesInfoChanged() {
        if(assmtActivity() != null) {
            assmtActivity().onQuestionInfoUpdated(memberQuesInfo);
        }
    }

    @Override
    public int getOptionCount() {
        return mQuesMeta.getOptions().size();
    }

    @Override
    public String getOptionId(int optionPosition) {
        return new ArrayList<>(mQuesMeta.getOptions().keySet()).get(optionPosition);
    }

    @Override
    public String getOptionData(int optionPosition) {
        return mQuesMeta.getOptions().get(getOptionId(optionPosition));
    }

    @Override
    public boolean isSurvey() {
        return assmtActivity() != null && assmtActivity().isSurvey();
    }

    @Override
    public MemberQuesInfo getMemberQuesInfo() {
        return memberQuesInfo;
    }

    @Override
    public boolean isCorrectOption(int optionPosition) {
        String optionId = getOptionId(optionPosition);
        return mQuesMeta.isCorrectOption(optionId);
    }

    @Override
    public void onOptionSelected(final int optionPosition) {
        final String optId = getOptionId(optionPosition);

        // A selection counts as activity and restarts the countdown from zero.
        restartInactivityTimer();

        UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.OPTION,
                new Pair<String, String>("groupId", groupId),
                new Pair<String, String>("luNid", mQuesMeta.getParent()),
                new Pair<String, String>("luType", Constants.getAssmtType(isSurvey())),
                new Pair<String, String>("questionId", mQuesMeta.getId()),
                new Pair<String, String>("optionId", optId));

        memberAttemptOptionAdapter.setSelectedHolder(rvOptions.findViewHolderForLayoutPosition(optionPosition));

        final ArrayList<String> answers = new ArrayList<String>() {{
            add(optId);
        }};

        if(memberQuesInfo != null) {
            memberQuesInfo.setAnswers(answers);
            memberQuesInfo.setIsCorrect(isCorrectOption(optionPosition));
        }
        // The activity first gets the updated attempt, then the question id and its correctness.
        notifyMemberQuesInfoChanged();

        if(assmtActivity() != null) {
            assmtActivity().onQuestionAnswered(mQuesMeta.getId(), memberQuesInfo.isCorrect());
        }
    }

    /**
     * Posts itself again every 500 ms whatever the state, so it keeps ticking while paused but
     * adds time only while running. Only finishTimer removes it.
     */
    private Runnable atsRunnable = new Runnable() {
        @Override
        public void run() {

            if(isRunning) {
                atsForEvent += TIMER_DELAY;
                atsForQuesInfo += TIMER_DELAY;
            }

            handler.postDelayed(this, TIMER_DELAY);
        }
    };

    /**
     * Adds one second per tick. At the configured limit it calls inactivityDetected instead of
     * posting again. With a limit of 60, the 60th tick comes after about 60 seconds.
     */
    private Runnable inactivityTimerRunnable = new Runnable() {
        @Override
        public void run() {
            inactiveTimeInSecs++;
            if(inactiveTimeInSecs >= PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInSecs()) {
                inactivityDetected();
            } else {
                handler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);
            }
            Log.e("InActivity", mQuesMeta.getId() + " Secs: " + inactiveTimeInSecs);
        }
    };

    /**
     * Always cancels and zeroes the countdown. It schedules a new one only when the host is not
     * time-restricted and the alert setting is on.
     */
    private void restartInactivityTimer() {
        stopInactivityTimer();
        if(assmtActivity() != null && !assmtActivity().isTimeRestricted() &&
                PelnomexApp.appConfig().getDialogSettings().getShowWSInactivityAlert()) {
            handler.postDelayed(inactivityTimerRunnable, INACTIVITY_TIMER_DELAY);
        }
    }

    private void stopInactivityTimer() {
        handler.removeCallbacks(inactivityTimerRunnable);
        inactiveTimeInSecs = 0;
    }

    /**
     * Zeroes both counters, so a restart after finishing counts from nothing. The inactivity
     * countdown is started by the STARTED event that callers send next, not here.
     */
    private void startTimer() {
        atsForEvent = atsForQuesInfo = 0L;

        isRunning = isStarted = true;
        isFinished = false;
        startTime = PelnomexUtils.currentTimeStamp();
        handler.postDelayed(atsRunnable, TIMER_DELAY);

        if(memberQuesInfo != null) {
            prevSelectedOption = new ArrayList<>();
            prevSelectedOption.addAll(memberQuesInfo.getAnswers());
            isPrevCorrect = memberQuesInfo.isCorrect();
        }

    }

    /**
     * Leaves atsRunnable scheduled and adds the time counted so far, so resuming needs only the
     * flag.
     */
    private void pauseTimer() {
        isRunning = false;
        if(memberQuesInfo != null) {
            memberQuesInfo.setEndTime(PelnomexUtils.currentTimeStamp());
            updateAtsInQuesInfo();
            notifyMemberQuesInfoChanged();
        }
    }

    /**
     * Passes the time not yet added, then zeroes it so the same span is never passed twice. For
     * 3000 ms before a pause and 1500 ms after the resume, the pause passes 3000 and the finish
     * passes 1500.
     */
    private void updateAtsInQuesInfo() {
        memberQuesInfo.addAts(atsForQuesInfo);
        atsForQuesInfo = 0L;
    }

    private void resumeTimer() {
        isRunning = true;
    }

    /**
     * Clears every state flag and removes both runnables before adding the last active time.
     */
    private void finishTimer() {
        isPaused = false;
        isRunning = false;
        isStarted = false;
        isFinished = true;
        endTime = PelnomexUtils.currentTimeStamp();

        handler.removeCallbacks(atsRunnable);
        handler.removeCallbacks(inactivityTimerRunnable);

        if(memberQuesInfo != null) {
            memberQuesInfo.setEndTime(endTime);
            updateAtsInQuesInfo();
            notifyMemberQuesInfoChanged();
        }
    }

    /**
     * Starts a fresh timer; the STARTED event also restarts the inactivity countdown. It then
     * tells the host and clears the dialog flag.
     */
    private DialogInterface.OnClickListener onInactivityRefreshClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);

            if(assmtActivity() != null) {
                assmtActivity().resumeFromInactivity();
            }
            isInactivityDialogShowing = false;
        }
    };

    /**
     * Stops the countdown and ends the timer before the dialog opens. The FINISHED event also
     * sends ATTEMPTED. With setCancelable(false), only refresh closes the dialog.
     */
    private void inactivityDetected() {
        stopInactivityTimer();
        finishTimer();

        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);

        if(assmtActivity() != null) {
            assmtActivity().inactivityDetected();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.session_expired).setMessage(
                PelnomexApp.getPelnomexString(R.string.inactivity_alert,
                        PelnomexApp.appConfig().getDialogSettings().getWsInactivityTimeIntervalInMins()))
                .setPositiveButton(R.string.refresh, onInactivityRefreshClicked)
                .setCancelable(false)
                .show();

        // Set after the dialog is shown, so loadQuesInfo will not start the timer while the dialog
        // is open.
        isInactivityDialogShowing = true;
    }

    /**
     * Sends nothing until both the question and the attempt exist. FINISHED stops the inactivity
     * countdown and any other title restarts it. After FINISHED, the method calls itself once with
     * ATTEMPTED, which goes down the first branch, so it does not recurse further.
     */
    private void sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE eventTitle) {
        if(mQuesMeta == null || memberQuesInfo == null) {
            return;
        }

        if(eventTitle == UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED) {
            // Sends the timing of this span: start, end, active time, and the answers and
            // correctness captured at timer start.
            UsageHandler.eventQuesAttempted(isSurvey(), eventTitle,
                    mQuesMeta.getId(), memberQuesInfo.getAnswers(), mQuesMeta.getParent(),
                    groupId, assmtActivity().getLuSourceType(), assmtActivity().getChatId(), assmtActivity().getMsgId(),
                    startTime, endTime, atsForEvent, memberQuesInfo.isCorrect(), prevSelectedOption, isPrevCorrect);

        } else {
            if(eventTitle == UsageHandler.ASSMT_EVENT_TITLE.FINISHED) {
                stopInactivityTimer();
            } else { // STARTED, PAUSED and RESUMED
                restartInactivityTimer();
            }
            UsageHandler.eventQuesInteraction(isSurvey(), eventTitle,
                    mQuesMeta.getId(), memberQuesInfo.getAnswers(), mQuesMeta.getParent(),
                    groupId, assmtActivity().getLuSourceType(), assmtActivity().getChatId(), assmtActivity().getMsgId());
            if(eventTitle == UsageHandler.ASSMT_EVENT_TITLE.FINISHED) {
                sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED);
            }
        }
    }

    @Override
    public AdminQuesInfo getAdminQuesInfo() {
        return null;
    }
}
