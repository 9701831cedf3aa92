/*
 * Runs one attempt at an assessment or survey. The model comes from a JSON intent extra or is
 * fetched by content id, and the member's stored attempt is loaded after it. Data flows
 * onAssmtResultSuccess → initateViews → onAssmtMemberInfoSuccess → loadQuestions, which builds the
 * question-number strip, the question pager and the timers. Two Handler loops share the isRunning
 * flag: one accumulates active time and one counts down a time limit. Lifecycle pauses, dialogs,
 * question changes and finishing all flush that time into memberAssmtInfo and persist the attempt
 * through notifyMemberAssmtInfoChanged.
 */
package com.pelnomex.messagingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.AssmtQuesNoAdapter;
import com.pelnomex.messagingapp.adapters.AssmtQuestionPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.assessment.MemberAttemptQuestionFragment;
import com.pelnomex.messagingapp.fragments.assessment.SubmitDialogFragment;
import com.pelnomex.messagingapp.interfaces.AssmtInfoProvider;
import com.pelnomex.messagingapp.model.assessment.AdminAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Both adapters are built with this activity, so they read question data and attempt state through
 * the provider methods below.
 */
public class AssmtActivity extends PelnomexBaseActivity implements AssmtInfoProvider, ValueEventListener,
        ViewPager.OnPageChangeListener, SubmitDialogFragment.SubmitDialogInterface, AssmtProvider.AssmtResultListener, AssmtProvider.AssmtMemberInfoListener {

    private static final String TAG = "AssmtActivity";

    private TextView tvTimer;
    private TextView tvTitle;
    private Button btnSubmit;

    private AssmtQuesNoAdapter quesNoAdapter;
    private RecyclerView quesNoRecyclerView;

    /**
     * chatId and msgId stay empty unless the screen was opened from chat, where loadAssmtDataAPI
     * reads them from the intent; usage events send them either way.
     */
    private String groupId;
    private String msgId = "";
    private String chatId = "";

    private boolean isAdmin;
    /**
     * True when the member's stored attempt is not completed, or a new one was just created; false
     * means the questions are only viewed.
     */
    private boolean isAttempting;
    private AssmtQuestionPagerAdapter questionPagerAdapter;
    private ViewPager questionsViewPager;
    private AdminAssmtInfo adminAssmtInfo;
    /**
     * The latest question state reported by the current fragment; it is persisted together with
     * memberAssmtInfo.
     */
    private MemberQuesInfo currentQuesInfo = null;
    private MemberAssmtInfo memberAssmtInfo;

    private DatabaseReference fbaseDbRef;

    /**
     * isRunning gates both timer loops, and isStarted and isFinished are set by startTimer and
     * finishTimer. isPaused records a pause from onPause or a dialog, so the pause is undone only
     * once.
     */
    private boolean isRunning;
    private boolean isStarted;
    private boolean isDialogShowing;
    private boolean isPaused;
    private boolean isFinished;

    /**
     * Start and end timestamps, reported only in the ATTEMPTED usage event.
     */
    private long startTime;
    private long endTime;

    /**
     * Active milliseconds counted twice. atsForEvent is zeroed only by startTimer and sent with
     * ATTEMPTED. atsForAssmtInfo is drained into memberAssmtInfo at each question change, pause or
     * finish, then reset.
     */
    private long atsForEvent;
    private long atsForAssmtInfo;

    /**
     * Milliseconds left on a time-restricted attempt, set in setupTimer.
     */
    private long remainingTime;

    private final int ATS_TIMER_DELAY = 500;
    private final int RESTRICT_TIMER_DELAY = 1000;

    private Handler handler;

    private int currentQuestionPosition = 0;

    private Constants.LU_SOURCE_TYPE luSourceType;

    private AssmtModel mAssmtModel;
    private AssmtProvider assmtProvider;
    /**
     * Reschedules itself every 500 ms even while paused and only adds time while isRunning; for
     * example, three running ticks add 1500 ms to each counter. The loop ends only through
     * removeCallbacks.
     */
    private Runnable atsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                atsForEvent += ATS_TIMER_DELAY;
                atsForAssmtInfo +=  ATS_TIMER_DELAY;
            }
            handler.postDelayed(atsRunnable, ATS_TIMER_DELAY);
        }
    };

    /**
     * While paused, the loop keeps polling each second without counting down.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRunning) {
                handler.postDelayed(timerRunnable, RESTRICT_TIMER_DELAY);
                return;
            }

            // The time is shown before it is decremented. For example, 3,725,000 ms is 1 h,
            // 62−60=2 min and 3725−3720=5 s, so it shows 01:02:05. At zero or below, the loop is
            // not reposted and ends.
            if (remainingTime > 0) {
                String timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(remainingTime),
                        TimeUnit.MILLISECONDS.toMinutes(remainingTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
                        TimeUnit.MILLISECONDS.toSeconds(remainingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));
                tvTimer.setText(timeString);
                handler.postDelayed(timerRunnable, RESTRICT_TIMER_DELAY);
                remainingTime -= RESTRICT_TIMER_DELAY;
            } else {
                // The attempt is marked completed and persisted before finishTimer, which persists
                // it again with the end time and the flushed active time.
                memberAssmtInfo.setCompleted();
                notifyMemberAssmtInfoChanged();
                finishTimer();
                finishQuestionFragmentTimer();
                sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);

                SubmitDialogFragment dialogFragment = SubmitDialogFragment.newSubmitInstance(isSurvey(), true);
                dialogFragment.setDialogInterface(AssmtActivity.this);
                dialogFragment.show(getSupportFragmentManager(), "");
            }
        }
    };

    /**
     * If PelnomexApp.userModel() is null, neither branch runs, so nothing is loaded and the screen
     * stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assmt);
        handler = new Handler();
        assmtProvider = AssmtProvider.newInstance(this);
        currentQuestionPosition = 0;

        groupId = getIntent().getStringExtra("PARAM_GROUP_ID");

        tvTitle = findViewById(R.id.tv_title);
        tvTimer = findViewById(R.id.tv_timer);
        btnSubmit = findViewById(R.id.btn_submit);
        questionsViewPager = findViewById(R.id.questions_view_pager);
        questionsViewPager.addOnPageChangeListener(this);
        quesNoRecyclerView = findViewById(R.id.rv_ques_numbers);
        LinearLayoutManager llManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        quesNoRecyclerView.setLayoutManager(llManager);

        if(PelnomexApp.userModel() != null) {
            isAdmin = PelnomexApp.userModel().isAdmin();

            // The JSON extra already carries the model, so it goes straight to initateViews.
            // Otherwise the model is fetched and arrives in onAssmtResultSuccess or
            // onAssmtResultError.
            if(getIntent().hasExtra("PARAM_ASSMT_INFO_JSON")) {
                luSourceType = Constants.LU_SOURCE_TYPE.RESOURCES;
                mAssmtModel = PelnomexApp.gson().fromJson(getIntent().getStringExtra("PARAM_ASSMT_INFO_JSON"), AssmtModel.class);
                initateViews();
            } else {
                luSourceType = Constants.LU_SOURCE_TYPE.CHAT;
                loadAssmtDataAPI();
            }
        }
    }

    /**
     * Needs mAssmtModel to be loaded, or it throws a NullPointerException.
     */
    public boolean isTimeRestricted() {
        return mAssmtModel.isTimeRestricted();
    }

    /**
     * Also rerun by the reload button of the network error alert. It reads its parameters from the
     * intent each time.
     */
    private void loadAssmtDataAPI() {
        showLoader();
        boolean isSurvey = getIntent().getBooleanExtra("PARAM_IS_SURVEY", false);
        String nid = getIntent().getStringExtra("PARAM_CONTENT_NID");

        msgId = getIntent().getStringExtra("PARAM_MSG_ID");
        chatId = getIntent().getStringExtra("PARAM_CHAT_ID");
        if (isSurvey) {
            assmtProvider.loadSurvey(nid);
        } else {
            assmtProvider.loadAssessment(nid);
        }
    }

    /**
     * The member info request answers in onAssmtMemberInfoSuccess, which needs mAssmtModel already
     * set here.
     */
    private void initateViews() {
        pageLoaded(new Pair<>("groupId", groupId), new Pair<>("luNid", mAssmtModel.getId()), new Pair<>("luType", mAssmtModel.getType()));
        setTitle(mAssmtModel.getName());
        assmtProvider.loadAssmtMemberInfo(mAssmtModel.getId(), this);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Skips the pause when it is not started, already paused (for example by a dialog),
        // finished, or finishing; onDestroy handles the finishing case.
        if (isStarted && !isPaused && !isFinished && !isFinishing()) {
            pauseTimer();
            isPaused = true;
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.PAUSED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a dialog is up, the timer stays paused, and dialogSubmitCancelled resumes it
        // instead.
        if (isPaused && !isDialogShowing && !isFinished) {
            resumeTimer();
            isPaused = false;
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.RESUMED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fbaseDbRef != null) {
            fbaseDbRef.removeEventListener(this);
        }

        // An attempt still running when destroyed is finished here, so its final time is persisted
        // and FINISHED and ATTEMPTED are sent.
        if (isStarted) {
            finishTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(atsRunnable);
    }

    public Constants.LU_SOURCE_TYPE getLuSourceType() {
        return luSourceType;
    }

    public String getChatId() {
        return chatId;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Opens the confirmation dialog with this activity as its interface; its answers come back
     * through the dialog callbacks below.
     */
    public void onSubmit(View view) {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.SUBMIT, null);
        SubmitDialogFragment dialogFragment = SubmitDialogFragment.newSubmitInstance(isSurvey());
        dialogFragment.setDialogInterface(this);
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * The first call sets up the countdown and creates the number strip. Later calls, made after
     * each answer, only refresh the strip.
     */
    private void loadQuestions() {
        if (quesNoAdapter == null) {
            setupTimer();
            quesNoAdapter = new AssmtQuesNoAdapter(this);
            quesNoRecyclerView.setAdapter(quesNoAdapter);
        } else {
            quesNoAdapter.notifyDataSetChanged();
        }

        // Enables submit once every question is attempted, for example 10 of 10. Admins are
        // checked first because their memberAssmtInfo may be null.
        if (!isAdmin && mAssmtModel.getNoOfQuestions() == memberAssmtInfo.getQuesAttempted().size()) {
            btnSubmit.setEnabled(true);
        }

        // Created once per activity, so the active-time timer starts and STARTED is sent only on
        // the first load.
        if (questionPagerAdapter == null) {
            questionPagerAdapter = new AssmtQuestionPagerAdapter(getSupportFragmentManager(), this, groupId);
            questionsViewPager.setAdapter(questionPagerAdapter);
            startTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);
        }
    }

    /**
     * Admins and view-only members get no countdown, and setupTimer leaves the submit button and
     * timer as laid out.
     */
    private void setupTimer() {
        if(isAdmin) {
            return;
        }
        if (isAttempting) {
            btnSubmit.setVisibility(View.VISIBLE);
            if (mAssmtModel.isTimeRestricted()) {
                tvTimer.setVisibility(View.VISIBLE);
                btnSubmit.setEnabled(true);
                // Counts down from the allowed time minus time already spent; for example, 600,000
                // − 150,000 gives 450,000 ms left on resume.
                remainingTime = mAssmtModel.getAllowedTime() - memberAssmtInfo.getAts();
                handler.postDelayed(timerRunnable, RESTRICT_TIMER_DELAY);
            }
        }
    }

    /**
     * tvTitle is null when the title is set before onCreate binds it, so only the base title is
     * set then.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        super.setTitle(title);
    }

    /**
     * Returns 0 until the model arrives, so the adapters show no questions.
     */
    @Override
    public int getQuestionCount() {
        if (mAssmtModel != null) {
            return mAssmtModel.getNoOfQuestions();
        }
        return 0;
    }

    @Override
    public QuesMeta getQuestion(int position) {
        if (mAssmtModel != null && !mAssmtModel.getQuestions().isEmpty()) {
            return mAssmtModel.getQuestion(position);
        }
        return null;
    }

    @Override
    public boolean isUserAdmin() {
        return isAdmin;
    }
    @Override
    public boolean isAttempting() {
        return isAttempting;
    }

    @Override
    public boolean isSurvey() {
        return mAssmtModel.isSurvey();
    }

    @Override
    public MemberAssmtInfo getMemberAssmtInfo() {
        return memberAssmtInfo;
    }

    /**
     * A tap on the strip stores the new position before moving the pager. The resulting
     * onPageSelected then sees equal positions and does not call back in. A swipe only logs next
     * or previous by direction and logs nothing for the same page.
     */
    @Override
    public void onQuestionSelected(int position, boolean fromCircle) {
        String quesId = mAssmtModel.getQuestion(position).getId();
        if (fromCircle) {
            currentQuestionPosition = position;
            sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.QUESTION_CIRCLE, quesId);
            questionsViewPager.setCurrentItem(position, false);
        } else {
            if (position > currentQuestionPosition) {
                sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.NEXT_QUESTION, quesId);
            } else if (position < currentQuestionPosition) {
                sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.PREVIOUS_QUESTION, quesId);
            }
            currentQuestionPosition = position;
        }
        quesNoAdapter.setSelectedPosition(position);
        // Each question change flushes active time and persists the attempt.
        updateAtsInAssmtInfo();
        notifyMemberAssmtInfoChanged();
    }

    /**
     * Adds the counted time and then zeroes the counter, so each millisecond is stored only once.
     */
    private void updateAtsInAssmtInfo() {
        if (isAdmin) {
            return;
        }
        memberAssmtInfo.addAts(atsForAssmtInfo);
        atsForAssmtInfo = 0;
    }

    /**
     * Records the answer and then reruns loadQuestions, which refreshes the strip and may enable
     * submit.
     */
    public void onQuestionAnswered(String quesId, boolean isCorrect) {
        if(isAdmin)
            return;
        memberAssmtInfo.updateQuestionAnswered(quesId, isCorrect);
        // Sent now, while currentQuesInfo still holds this answer; a page change replaces it.
        notifyMemberAssmtInfoChanged();
        loadQuestions();
    }

    /**
     * Kept until the next persist, which sends it with the attempt.
     */
    public void onQuestionInfoUpdated(MemberQuesInfo quesInfo) {
        this.currentQuesInfo = quesInfo;
    }

    public void onCloseClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int position) {
        if (currentQuestionPosition != position) {
            onQuestionSelected(position, false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Zeroes both counters and restarts the tick loop; resumeFromInactivity uses it too.
     */
    private void startTimer() {
        atsForEvent = atsForAssmtInfo = 0;
        isRunning = isStarted = true;
        isFinished = false;
        startTime = PelnomexUtils.currentTimeStamp();
        handler.postDelayed(atsRunnable, ATS_TIMER_DELAY);
    }

    /**
     * Stops counting, stamps the end time, flushes the time and persists, so a paused attempt is
     * saved as it stands.
     */
    private void pauseTimer() {
        if(isAdmin)
            return;
        isRunning = false;
        memberAssmtInfo.setEndTime(PelnomexUtils.currentTimeStamp());
        updateAtsInAssmtInfo();
        notifyMemberAssmtInfoChanged();
    }

    /**
     * Persists only for a member who is attempting; admins and view-only sessions save nothing.
     */
    private void notifyMemberAssmtInfoChanged() {
        if (!isAdmin && isAttempting) {
            assmtProvider.persistAttempt(mAssmtModel.getId(), memberAssmtInfo, currentQuesInfo);
        }
        Log.e("persistAttempt", "Assmt Info");
        if (currentQuesInfo != null) {
            Log.e("persistAttempt", "Ques Info: " + currentQuesInfo.getId());
        }
    }

    /**
     * Both loops keep running while paused, so flipping the flag is enough to resume.
     */
    private void resumeTimer() {
        isRunning = true;
    }

    /**
     * For an admin it returns before touching any flags. Otherwise it stops the tick loop and
     * persists the final end time and active time.
     */
    private void finishTimer() {
        if (isAdmin) {
            return;
        }
        isRunning = isStarted = false;
        isFinished = true;
        endTime = PelnomexUtils.currentTimeStamp();
        handler.removeCallbacks(atsRunnable);

        memberAssmtInfo.setEndTime(PelnomexUtils.currentTimeStamp());
        updateAtsInAssmtInfo();
        notifyMemberAssmtInfoChanged();
    }

    public void inactivityDetected() {
        finishTimer();
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
    }

    public void resumeFromInactivity() {
        startTimer();
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.STARTED);
    }

    /**
     * Events are sent only while attempting. A FINISHED event also sends one ATTEMPTED event
     * through a single recursive call; ATTEMPTED takes the first branch, so the recursion stops
     * there.
     */
    private void sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE title) {
        if (!isAttempting) {
            return;
        }
        if (title == UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED) {
            UsageHandler.eventAssmtSurveyAttempted(isSurvey(), title, mAssmtModel.getId(),
                    memberAssmtInfo.getQuesAnsweredCorrect(), memberAssmtInfo.getQuesAttempted(),
                    groupId, luSourceType, chatId, msgId, startTime, endTime, atsForEvent, memberAssmtInfo.isCompleted());
        } else {
            UsageHandler.eventAssmtSurveyInteraction(isSurvey(), title, mAssmtModel.getId(),
                    memberAssmtInfo.getQuesAnsweredCorrect(), memberAssmtInfo.getQuesAttempted(),
                    groupId, luSourceType, chatId, msgId);

            if(title == UsageHandler.ASSMT_EVENT_TITLE.FINISHED) {
                sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.ATTEMPTED);
            }
        }
    }

    /**
     * Pauses only a started, unpaused attempt. isDialogShowing stops onResume from resuming
     * underneath the dialog, and the question fragment is paused by calling its onPause directly.
     */
    @Override
    public void dialogShowed() {
        if (isStarted && !isPaused) {
            isDialogShowing = true;
            pauseResumeQuestionFragment(true);
            pauseTimer();
            isPaused = true;
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.PAUSED);
        }
    }

    /**
     * Reverses dialogShowed: the fragment resumes, the timer runs and RESUMED is logged.
     */
    @Override
    public void dialogSubmitCancelled() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.CANCEL_SUBMIT, null);
        isDialogShowing = false;
        pauseResumeQuestionFragment(false);
        resumeTimer();
        isPaused = false;
        sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.RESUMED);
    }

    public boolean isDialogShowing() {
        return isDialogShowing;
    }

    /**
     * Acts only on the pager's primary fragment when it is a MemberAttemptQuestionFragment; other
     * pages are left alone.
     */
    private void pauseResumeQuestionFragment(boolean pause) {
        Fragment fragment = questionPagerAdapter.getPrimaryFragment();
        if(fragment != null && fragment instanceof MemberAttemptQuestionFragment) {
            if (pause) {
                fragment.onPause();
            } else {
                fragment.onResume();
            }
        }
    }

    private void finishQuestionFragmentTimer() {
        Fragment fragment = questionPagerAdapter.getPrimaryFragment();
        if(fragment != null && fragment instanceof MemberAttemptQuestionFragment) {
            ((MemberAttemptQuestionFragment)fragment).finishQuestion();
        }
    }

    @Override
    public void dialogResultCancelled() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.CANCEL_RESULT, null);
        finish();
    }

    /**
     * An attempt still running is completed the same way as at timeout. After a timeout,
     * isFinished is already true, so only the result dialog follows, showing for example 10
     * questions, 8 attempted and 6 correct.
     */
    @Override
    public void clickedOk() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.OK_SUBMIT, null);

        if (isStarted && !isFinished) {
            memberAssmtInfo.setCompleted();
            notifyMemberAssmtInfoChanged();
            finishTimer();
            finishQuestionFragmentTimer();
            sendUsageEvent(UsageHandler.ASSMT_EVENT_TITLE.FINISHED);
        }

        SubmitDialogFragment dialogFragment = SubmitDialogFragment.newResultInstance(isSurvey(),
                mAssmtModel.getNoOfQuestions(), memberAssmtInfo.getQuesAttempted().size(),
                memberAssmtInfo.getQuesAnsweredCorrect().size(), memberAssmtInfo.getAts(),
                mAssmtModel.getAllowedTime());
        dialogFragment.setDialogInterface(this);
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Relaunches this screen with the same extras, so member info reloads; a completed attempt
     * then opens with isAttempting false.
     */
    @Override
    public void clickedViewAttempt() {
        sendClickEvent(UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT_RESULT, null);
        Intent intent = new Intent(this, AssmtActivity.class);
        intent.putExtras(getIntent().getExtras());
        finish();
        startActivity(intent);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /**
     * With a question id, the event also carries that id and whether the member is attempting or
     * viewing.
     */
    private void sendClickEvent(UsageHandler.CLICK_EVENT_TITLE title, String quesId) {
       if(quesId != null) {
           UsageHandler.eventClickedOn(title, new Pair<>("groupId", groupId), new Pair<>("luNid", mAssmtModel.getId()), new Pair<>("luType", mAssmtModel.getType()),
                   new Pair<>("questionId", quesId), new Pair<>("intent", isAttempting ? "attempt" : "viewAttempt"));
       } else {
           UsageHandler.eventClickedOn(title, new Pair<>("groupId", groupId), new Pair<>("luNid", mAssmtModel.getId()), new Pair<>("luType", mAssmtModel.getType()));
       }

    }

    /**
     * Assessment information callbacks
     * */

    @Override
    public void onAssmtResultSuccess(AssmtModel assmtModel) {
        // Mirrors the JSON-extra path of onCreate once the fetched model arrives.
        this.mAssmtModel = assmtModel;
        initateViews();
        hideLoader();
    }

    @Override
    public void onAssmtMemberInfoSuccess(MemberAssmtInfo assmtInfo) {
        // A stored attempt sets the mode: completed means view only. For an admin with no attempt,
        // memberAssmtInfo stays null and isAttempting stays false.
        if (assmtInfo != null) {
            memberAssmtInfo = assmtInfo;
            isAttempting = !assmtInfo.isCompleted();
        } else if (!isAdmin) {
            // With no stored attempt, a member's new one is persisted right away, so a later load
            // finds it. An admin only views the questions.
            memberAssmtInfo = new MemberAssmtInfo(mAssmtModel.getId(), mAssmtModel.getMeta().getParent(), PelnomexUtils.currentTimeStamp());
            isAttempting = true;
            assmtProvider.persistAttempt(mAssmtModel.getId(), memberAssmtInfo, null);
        }
        loadQuestions();
    }

    @Override
    public void onAssmtResultError(VolleyError error) {
        hideLoader();
        error.printStackTrace();
        // Only an error whose message equals "Device Offline", ignoring case, gets the offline
        // alert. Any other error gets the retry-or-cancel network alert.
        if(error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(clickOnReload, clickOnCancelListener);
        }
    }

    /**
     * Retries the whole fetch using the same intent extras.
     */
    DialogInterface.OnClickListener clickOnReload = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadAssmtDataAPI();
        }
    };

    /**
     * Closes the screen when the user gives up after a network error.
     */
    DialogInterface.OnClickListener clickOnCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };
}
