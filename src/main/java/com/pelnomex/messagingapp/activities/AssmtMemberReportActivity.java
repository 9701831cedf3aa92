/*
 * Shows a sortable name and score table of how each member of the selected group did on one
 * assessment or survey, which arrives as JSON in the launching intent. onCreate sets up the header
 * and the filter spinner, then starts one single-read database query per member. Each reply in
 * onDataChange becomes a name and score pair, and once the number of replies equals the group's
 * member count the loader is hidden and the full table is shown. The spinner then rebuilds the
 * table from the stored pairs, and a failed read closes the screen.
 */
package com.pelnomex.messagingapp.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.adapters.MemberAssmtInfoAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.assessment.AssmtModel;
import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.login.UserModel;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.codecrafters.tableview.SortableTableView;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.ArrayList;
import java.util.Comparator;

public class AssmtMemberReportActivity extends PelnomexBaseActivity  implements ValueEventListener,AdapterView.OnItemSelectedListener {
    private static final String TAG = "AssmtMemberReportActivi";
    /**
     * Score stored for members who have not completed a non-survey assessment. It is above 80, so
     * the Pass filter keeps it out with its upper bound, and it sorts after any lower score.
     */
    private final static int NOT_ATTEMPT_SCORE = 101;
    private AssmtModel mAssmtModel;
    private TextView tvTitle;
    private String groupId;
    /**
     * Filled by onDataChange in arrival order, one pair per reply, and never cleared, so every
     * filter in onItemSelected starts from the same gathered set.
     */
    private ArrayList<Pair<String, Integer>> memberResults = new ArrayList<>();
    private SortableTableView sortableTableView;
    private Spinner spnFilter;
    private DatabaseReference firebaseRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_assmt_member_report);
        this.groupId = getIntent().getStringExtra("PARAM_GROUP_ID");
        mAssmtModel = PelnomexApp.gson().fromJson(getIntent().getStringExtra("PARAM_ASSMT_INFO_JSON"), AssmtModel.class);
        // init views
        this.tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(mAssmtModel.getName());

        sortableTableView  = findViewById(R.id.sortable_tableview);
        sortableTableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this, R.string.name, R.string.score));

        spnFilter = findViewById(R.id.spinner_filter);
        // Surveys and assessments use different option arrays, and onItemSelected reads positions
        // 1 and 2 differently for each, so each array's order must match those cases.
        String[] results = getResources().getStringArray(mAssmtModel.isSurvey() ? R.array.survey_report_filter_options: R.array.assmt_report_filter_options);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,R.layout.item_assmt_report_filter_option,R.id.tv_option,results);
        spnFilter.setAdapter(arrayAdapter);
        spnFilter.setOnItemSelectedListener(this);

        setupFirebaseForMemberInfo();
    }

    private GroupModel groupModel(){
        return PelnomexApp.getSelectedGroupModel();
    }

    private void setupFirebaseForMemberInfo() {
        showLoader();
        // Each listener fires once, and all of them share this activity as the callback, so
        // replies can come back in any order and are collected in memberResults.
        for (UserModel member : groupModel().getOnlyMembers()) {
            PelnomexUtils.firebaseForMemberAssessmentInfo(member.getId(),mAssmtModel.getId()).addListenerForSingleValueEvent(this);
        }
    }

    public void onCloseClicked(View view) {
       onBackPressed();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        MemberAssmtInfo memberAssmtInfo;
        if (dataSnapshot.getValue() != null) {
            memberAssmtInfo = dataSnapshot.getValue(MemberAssmtInfo.class);
        } else {
            memberAssmtInfo = new MemberAssmtInfo();
        }
        // The snapshot's parent key is used as the member id, so the query path must have the
        // member id directly above the assessment node.
        String memberName = groupModel().getMemberName(dataSnapshot.getRef().getParent().getKey());
        // Surveys score 1 when completed and 0 otherwise. Completed assessments get getResult with
        // the question count, and the rest get NOT_ATTEMPT_SCORE. A missing record becomes a new
        // MemberAssmtInfo and goes through the same isCompleted check.
        Pair<String, Integer> memberResult = mAssmtModel.isSurvey() ? new Pair<>(memberName, memberAssmtInfo.isCompleted() ? 1:0)
                : new Pair<>(memberName, memberAssmtInfo.isCompleted() ? memberAssmtInfo.getResult(mAssmtModel.getNoOfQuestions()) : NOT_ATTEMPT_SCORE);

        memberResults.add(memberResult);
        // wait for loading all the data
        if (memberResults.size() == groupModel().getMembersCount()){
            hideLoader();
            updateScreen();
        }
    }

    private void updateScreen() {
        MemberAssmtInfoAdapter simpleTableDataAdapter = new MemberAssmtInfoAdapter(this,memberResults,mAssmtModel.isSurvey());
        sortableTableView.setDataAdapter(simpleTableDataAdapter);
        // Column 0 sorts by plain String order of names, and column 1 by integer score.
        sortableTableView.setColumnComparator(0, new NameComparator());
        sortableTableView.setColumnComparator(1, new ScoreComparator());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A fresh list is built, so memberResults stays whole. If this runs before every reply has
        // arrived, it filters only the pairs gathered so far.
        ArrayList<Pair<String, Integer>> tempMembersResults = new ArrayList<>();
        switch (position){
            case 0://ALL
                tempMembersResults.addAll(memberResults);
            break;
            // Example: assessment scores of 80 and 100 pass, while 101 is left out by the
            // NOT_ATTEMPT_SCORE bound. For surveys this lists the 1s.
            case 1://Pass - completed incase of survey
                if (mAssmtModel.isSurvey()){
                    for (Pair<String, Integer> memberResult : memberResults)
                        if (memberResult.second == 1){
                            tempMembersResults.add(memberResult);
                        }
                }else
                    for (Pair<String, Integer> memberResult : memberResults)
                        if (memberResult.second >= 80 && memberResult.second < NOT_ATTEMPT_SCORE){
                            tempMembersResults.add(memberResult);
                        }
            break;
            // Assessment scores from 50 to 79 count here, for example 65. For surveys this lists
            // the 0s.
            case 2://Average - not completed incase of survey
                if (mAssmtModel.isSurvey()){
                    for (Pair<String, Integer> memberResult : memberResults)
                        if (memberResult.second == 0){
                            tempMembersResults.add(memberResult);
                        }
                }else {
                    for (Pair<String, Integer> memberResult : memberResults)
                        if (memberResult.second >= 50 && memberResult.second < 80){
                            tempMembersResults.add(memberResult);
                        }
                }
                break;
            // Both kinds share this case: any score under 50, for example 49. For surveys, every 0
            // lands here as well.
            case 3://Fail
                for (Pair<String, Integer> memberResult : memberResults)
                    if (memberResult.second < 50){
                        tempMembersResults.add(memberResult);
                    }
            break;
            // Only NOT_ATTEMPT_SCORE matches, and surveys never store it, so for a survey this
            // list is empty.
            case 4://Not Attempted
                for (Pair<String, Integer> memberResult : memberResults)
                    if (memberResult.second == NOT_ATTEMPT_SCORE){
                        tempMembersResults.add(memberResult);
                    }
                break;
        }
        // Replaces the table's adapter with the filtered list. Filtering never changes
        // memberResults.
        MemberAssmtInfoAdapter simpleTableDataAdapter = new MemberAssmtInfoAdapter(this,tempMembersResults,mAssmtModel.isSurvey());
        sortableTableView.setDataAdapter(simpleTableDataAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private class NameComparator implements Comparator<Pair<String, Integer>> {
        @Override
        public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
            return o1.first.compareTo(o2.first);
        }
    }

    private class ScoreComparator implements Comparator<Pair<String, Integer>> {
        @Override
        public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2) {
            return o1.second.compareTo(o2.second);
        }
    }

    /**
     * The isFinishing check stops a second failed member read from showing another toast or
     * calling finish again.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A member's record could not be read, so the report can never be complete.
        if (!isFinishing()) {
            hideLoader();
            PelnomexUtils.showToast(R.string.load_data_error, true);
            finish();
        }
    }
}
