/*
 * Builds the summary card for one assessment or survey once two separate asynchronous results have
 * arrived. One result is the assessment model from AssmtProvider; the other depends on role: a
 * Firebase listener on group stats for admins, or the member's own attempt info for everyone else.
 * Each result calls loadViews. The first call only opens the gate, and every later call builds the
 * card, whose rows and footer button depend on role, type (survey, timed or plain) and attempt
 * state. Lifecycle hooks send usage events, and coming back from a launched activity restarts
 * tracking and reloads member info.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.util.Pair;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.activities.AssmtMemberReportActivity;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.model.assessment.AdminAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtItemViewsHandler;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class LPAssmtFragment extends LuContentFragment implements AssmtProvider.AssmtResultListener, ValueEventListener, AssmtProvider.AssmtMemberInfoListener {

    private static final String TAG = "LPAssmtFragment";

    private AssmtItemViewsHandler mAssmtItemViewsHandler;
    private AssmtModel mAssmtModel;
    private AdminAssmtInfo adminAssmtInfo;
    private MemberAssmtInfo memberAssmtInfo;
    private boolean isAdmin;
    /**
     * Stays false until the first of the two results arrives. After that, every call to loadViews
     * builds views, including repeat Firebase updates and member info reloads.
     */
    private boolean canLoadViews = false;
    private boolean isSurvey;
    private AssmtProvider assmtProvider;
    /**
     * Set when a footer button launches another activity. onPause then sends FINISHED instead of
     * PAUSED, and onResume starts a fresh session.
     */
    private boolean isOpeningAssmt;
    private boolean isPaused;
    private DatabaseReference fbaseDbRef;
    /**
     * Set by whichever view builder ran last and sent as the click event when the right footer
     * button is tapped.
     */
    private UsageHandler.CLICK_EVENT_TITLE clickEventTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lp_assmt, container, false);
        // The provider is created before the user check, so retry callbacks that call
        // loadAssmtInfo still have a provider.
        assmtProvider = AssmtProvider.newInstance(this);
        // With no user model, nothing is requested and the views handler is never created, so the
        // card stays empty.
        if (PelnomexApp.userModel() == null) {
            return view;
        }
        isSurvey = getArguments().getBoolean("PARAM_IS_SURVEY");
        isAdmin = PelnomexApp.userModel().isAdmin();
        showLoader();
        // These are two independent requests. Each success calls loadViews, and only the second
        // call builds the views. For an admin the second is the group's stats from Firebase.
        loadAssmtInfo();
        if (isAdmin) {
            // The admin listener keeps firing on every change to the stats node, and each change
            // goes through loadViews again.
            fbaseDbRef = PelnomexUtils.firebaseForAdminAssessmentInfo(groupId, nId);
            fbaseDbRef.addValueEventListener(this);
        } else {
            assmtProvider.loadAssmtMemberInfo(nId, this);
        }
        LinearLayout cardLayout = view.findViewById(R.id.ll_card_body);
        mAssmtItemViewsHandler = new AssmtItemViewsHandler(getActivity(), cardLayout, isAdmin);
        return view;
    }

    private void loadAssmtInfo() {
        // Surveys and assessments come from different provider calls, but both report to this
        // fragment through onAssmtResultSuccess or onAssmtResultError.
        if (isSurvey) {
            assmtProvider.loadSurvey(nId);
        } else {
            assmtProvider.loadAssessment(nId);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // No usage event is sent while nId is null. The event goes out before super records the
        // new hint.
        if (nId != null) {
            if (isVisibleToUser) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            } else {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause() {
        super.onPause();
        // PAUSED is sent only when the fragment is visible, the activity is not finishing and
        // tracking has started. When the pause comes from launching an assessment, the session is
        // closed with FINISHED instead.
        if (getUserVisibleHint() && !getActivity().isFinishing() && isStarted) {
            if (isOpeningAssmt) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            } else {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
                isPaused = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            // If the user leaves with the home button, onPause sets isPaused and this branch sends
            // RESUMED. If the user taps the footer, onPause sends FINISHED, and the next branch
            // sends STARTED and reloads member info.
            if (isPaused) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
                isPaused = false;
            } else if (isOpeningAssmt) {
                isOpeningAssmt = false;
                isVisibleToUser = true;
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                // The reload runs for admins as well. Its result reaches loadViews with the gate
                // already open, so the card is built again with fresh attempt data.
                assmtProvider.loadAssmtMemberInfo(nId, this); // reload member info
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only admins register a listener, so the reference is null for members and when there is
        // no user.
        if (fbaseDbRef != null) {
            fbaseDbRef.removeEventListener(this);
        }
    }

    @Override
    public void onAssmtResultSuccess(AssmtModel model) {
        mAssmtModel = model;
        loadViews();
    }

    @Override
    public void onAssmtMemberInfoSuccess(MemberAssmtInfo model) {
        memberAssmtInfo = model;
        loadViews();
    }

    @Override
    public void onAssmtResultError(VolleyError volleyError) {
        hideLoader();
        volleyError.printStackTrace();
        // An error whose message matches "Device Offline", ignoring case, closes the screen and
        // shows the offline alert. Any other error opens a network dialog with retry and cancel.
        if (volleyError.getMessage() != null && volleyError.getMessage().equalsIgnoreCase("Device Offline")) {
            getActivity().onBackPressed();
            ((PelnomexBaseActivity) getActivity()).showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(reloadClickListener, cancelClickListener);
        }
    }

    DialogInterface.OnClickListener reloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // A retry repeats only the assessment request. The member or admin request is left as
            // it is.
            loadAssmtInfo();
        }
    };

    DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    // Views are built once both the assessment and the member info have arrived
    private void loadViews() {
        // Suppose the assessment arrives first: the flag is set and nothing is drawn. When the
        // member info arrives, the card is built and the loader is hidden.
        if (canLoadViews) {
            mAssmtItemViewsHandler.addHeaderView(isSurvey);
            if (isAdmin) {
                loadViewsForAdmin();
            } else {
                loadViewsForMember();
            }
            hideLoader();
            // STARTED goes out here if the fragment is visible but the inherited isStarted flag
            // shows tracking has not begun yet.
            if (isVisibleToUser && !isStarted) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            }
        } else {
            canLoadViews = true;
        }
    }

    private boolean haveQuestions() {
        return mAssmtModel != null && mAssmtModel.haveQuestions();
    }

    private void loadViewsForAdmin() {
        // The admin rows depend on the type: a survey shows only completion, a timed assessment
        // adds max time and accuracy, and a plain one adds accuracy. These rows read
        // adminAssmtInfo, which the Firebase callback fills.
        mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
        if (mAssmtModel.isSurvey()) {
            mAssmtItemViewsHandler.addNoOfUsersCompletedView(
                    adminAssmtInfo.getCompletedBy(),
                    PelnomexApp.getSelectedGroupModel().getMembersCount()
            );
        } else if (mAssmtModel.isTimeRestricted()) {
            mAssmtItemViewsHandler.addMaxTimeView(PelnomexUtils.getTimeString(mAssmtModel.getAllowedTime()));
            mAssmtItemViewsHandler.addNoOfUsersCompletedView(
                    adminAssmtInfo.getCompletedBy(),
                    PelnomexApp.getSelectedGroupModel().getMembersCount()
            );
            mAssmtItemViewsHandler.addAccuracyView(adminAssmtInfo.getAccuracy());
        } else {
            mAssmtItemViewsHandler.addNoOfUsersCompletedView(
                    adminAssmtInfo.getCompletedBy(),
                    PelnomexApp.getSelectedGroupModel().getMembersCount()
            );
            mAssmtItemViewsHandler.addAccuracyView(adminAssmtInfo.getAccuracy());
        }

        // The admin footer passes 0 as its button text resource. It is the only footer here given
        // a left listener, which opens the member report.
        mAssmtItemViewsHandler.addFooterView(
                0,
                isSurvey,
                footerRightBtnClickListener,
                footerLeftBtnClickListener,
                haveQuestions()
        );
        clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT;
    }


    private void loadViewsForMember() {
        // Survey is checked before time restriction, so a survey never takes the timed branch.
        if (mAssmtModel.isSurvey()) {
            loadSurveyViewForMembers();
        } else if (mAssmtModel.isTimeRestricted()) {
            loadTimedAssmtViewForMembers();
        } else {
            loadAssmtViewForMembers();
        }
    }

    private void loadAssmtViewForMembers() {
        // A null memberAssmtInfo means no attempt yet, which shows Start. An attempt that is not
        // completed shows progress and Resume. A completed attempt shows the score and View
        // attempts.
        if (memberAssmtInfo == null) {
            mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
            mAssmtItemViewsHandler.addInstructionView(isSurvey);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_start,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.START_ATTEMPT;

        } else if (!memberAssmtInfo.isCompleted()) {
            mAssmtItemViewsHandler.addNoOfQuesAttemptedView(
                    memberAssmtInfo.getQuesAttempted().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            // An untimed assessment passes 0L as its allowed time, while the timed builder passes
            // the real limit.
            mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), 0L);
            mAssmtItemViewsHandler.addInstructionView(isSurvey);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_resume,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.RESUME_ATTEMPT;
        } else {
            // The score is the number of correctly answered questions against the total. For
            // example, 4 correct ids out of 10 questions shows 4 of 10.
            mAssmtItemViewsHandler.addResultView(
                    memberAssmtInfo.getQuesAnsweredCorrect().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            mAssmtItemViewsHandler.addNoOfQuesAttemptedView(
                    memberAssmtInfo.getQuesAttempted().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), 0L);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_view_attempts,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT;
        }
    }

    private void loadTimedAssmtViewForMembers() {
        if (memberAssmtInfo == null) {
            mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
            mAssmtItemViewsHandler.addMaxTimeView(PelnomexUtils.getTimeString(mAssmtModel.getAllowedTime()));
            mAssmtItemViewsHandler.addInstructionView(isSurvey);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_start,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.START_ATTEMPT;

        } else if (!memberAssmtInfo.isCompleted()) {
            mAssmtItemViewsHandler.addNoOfQuesAttemptedView(
                    memberAssmtInfo.getQuesAttempted().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            // Time spent is shown against the allowed time, so a member who used 5 of 10 allowed
            // minutes sees both values.
            mAssmtItemViewsHandler.addTimeSpentView(
                    memberAssmtInfo.getAts(),
                    mAssmtModel.getAllowedTime()
            );
            mAssmtItemViewsHandler.addInstructionView(isSurvey);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_resume,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.RESUME_ATTEMPT;

        } else {
            mAssmtItemViewsHandler.addResultView(
                    memberAssmtInfo.getQuesAnsweredCorrect().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            mAssmtItemViewsHandler.addNoOfQuesAttemptedView(
                    memberAssmtInfo.getQuesAttempted().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            mAssmtItemViewsHandler.addTimeSpentView(
                    memberAssmtInfo.getAts(),
                    mAssmtModel.getAllowedTime()
            );
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_view_attempts,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT;
        }

    }

    private void loadSurveyViewForMembers() {
        if (memberAssmtInfo == null) {
            mAssmtItemViewsHandler.addNoOfQuesView(mAssmtModel.getNoOfQuestions());
            mAssmtItemViewsHandler.addInstructionView(isSurvey);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_start,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.START_ATTEMPT;
        } else if (!memberAssmtInfo.isCompleted()) {
            mAssmtItemViewsHandler.addNoOfQuesAttemptedView(
                    memberAssmtInfo.getQuesAttempted().size(),
                    mAssmtModel.getNoOfQuestions()
            );
            mAssmtItemViewsHandler.addTimeSpentView(memberAssmtInfo.getAts(), 0L);
            mAssmtItemViewsHandler.addInstructionView(isSurvey);
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_resume,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.RESUME_ATTEMPT;
        } else {
            // A completed survey shows a completion view with no score.
            mAssmtItemViewsHandler.addSurveyCompletedView();
            mAssmtItemViewsHandler.addFooterView(
                    R.string.btn_text_view_attempts,
                    isSurvey,
                    footerRightBtnClickListener,
                    null,
                    haveQuestions()
            );
            clickEventTitle = UsageHandler.CLICK_EVENT_TITLE.VIEW_ATTEMPT;
        }
    }

    /**
     * Opens AssmtActivity with the model as JSON and the group id. It then sets isOpeningAssmt and
     * clears isVisibleToUser so the pause and resume hooks treat the return as a new session.
     */
    View.OnClickListener footerRightBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click is logged before the isAdded check, so it is recorded even when no
            // activity is started.
            UsageHandler.eventClickedOn(
                    clickEventTitle,
                    new Pair<>("groupId", groupId),
                    new Pair<>("luNid", mAssmtModel.getId()),
                    new Pair<>("luType", mAssmtModel.getType())
            );
            if (isAdded() && getActivity() != null) {
                Intent assmtIntent = new Intent(getActivity(), AssmtActivity.class);
                assmtIntent.putExtra("PARAM_ASSMT_INFO_JSON", mAssmtModel.toJson());
                assmtIntent.putExtra("PARAM_GROUP_ID", groupId);
                startActivity(assmtIntent);
                isOpeningAssmt = true;
                isVisibleToUser = false;
            }
        }
    };
    /**
     * Wired only into the admin footer. It opens the member report and marks the same
     * return-session flags as the right button.
     */
    View.OnClickListener footerLeftBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isAdded() && getActivity() != null) {
                Intent reportIntent = new Intent(getActivity(), AssmtMemberReportActivity.class);
                reportIntent.putExtra("PARAM_ASSMT_INFO_JSON", mAssmtModel.toJson());
                reportIntent.putExtra("PARAM_GROUP_ID", groupId);
                startActivity(reportIntent);
                isOpeningAssmt = true;
                isVisibleToUser = false;
            }
        }
    };

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // A missing stats node becomes an empty AdminAssmtInfo, so the admin rows always have an
        // object. Every change calls loadViews again.
        adminAssmtInfo = dataSnapshot.getValue() != null ? dataSnapshot.getValue(AdminAssmtInfo.class) : new AdminAssmtInfo();
        loadViews();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
