/*
 * Shows one assessment question to an admin, together with the share of group members who have
 * answered it, using live stats from Firebase. onCreate reads the group id, question metadata and
 * question number from the arguments, then registers the fragment as a value listener on the admin
 * stats node for that question. Each onDataChange replaces adminQuesInfo and refreshes the
 * percentage text and the option list. The fragment is also the AssmtQuesProvider that the option
 * adapter asks for option ids, text, correctness and stats, and it removes its listener in
 * onDestroy.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.adapters.AdminOptionAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuestionView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class AdminViewQuestionFragment extends QuestionFragment implements ValueEventListener, AssmtQuesProvider {
    private static final String TAG = "AdminViewQuestionFragment";
    private AdminQuesInfo adminQuesInfo;
    private DatabaseReference fbaseDbRef;
    private String groupId;
    private QuesMeta mQuesMeta;
    private int quesNo;
    private TextView tvQuesPercentage;
    private AdminOptionAdapter adminOptionAdapter;
    private TextView tvOptionPercentage;
    private RecyclerView rvOptions;
    private AssmtQuestionView questionView;

    private AssmtActivity assmtActivity() {
        // Returns null when the fragment is detached, so callers such as isSurvey can test for
        // null before using the cast result.
        return getActivity() != null ? (AssmtActivity) getActivity() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getArguments().getString("PARAM_GROUP_ID");
        mQuesMeta = QuesMeta.fromJson(getArguments().getString("PARAM_ASSMT_QUES_INFO_JSON"));
        quesNo = getArguments().getInt("PARAM_ASSMT_QUES_NO");
        // The listener is attached in onCreate, before any views exist, and stays attached until
        // onDestroy removes it.
        setupFirebaseForQuestion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assmt_attempt, container, false);

        tvQuesPercentage = view.findViewById(R.id.tv_quesion_percentage);
        tvOptionPercentage = view.findViewById(R.id.tv_option_percentage);

        rvOptions = view.findViewById(R.id.rv_options);
        rvOptions.setLayoutManager(new LinearLayoutManager(getActivity()));

        questionView = view.findViewById(R.id.ques_view);
        questionView.setInfo(quesNo, mQuesMeta.getQuestionText(), AssmtQuesNoView.THEME.ACCENT);

        // The adapter gets this fragment as its provider and reads every option and stat back
        // through the AssmtQuesProvider methods below.
        adminOptionAdapter = new AdminOptionAdapter(this);
        rvOptions.setAdapter(adminOptionAdapter);
        return view;
    }


    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fbaseDbRef.removeEventListener(this);
    }

    @Override
    public void onOptionSelected(int position) {

    }


    private void setupFirebaseForQuestion() {
        fbaseDbRef = PelnomexUtils.firebaseForAdminAssessmentInfo(groupId, mQuesMeta.getId());
        fbaseDbRef.addValueEventListener(this);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        loadQuesInfo(dataSnapshot);
    }

    private void loadQuesInfo(DataSnapshot dataSnapshot) {
        // A missing node becomes an empty AdminQuesInfo, so getAdminQuesInfo and the percentage
        // text always have an object to read.
        if (dataSnapshot.getValue() != null) {
            adminQuesInfo = dataSnapshot.getValue(AdminQuesInfo.class);
        } else {
            adminQuesInfo = new AdminQuesInfo();
        }
        tvQuesPercentage.setVisibility(View.VISIBLE);
        tvOptionPercentage.setVisibility(View.VISIBLE);
        int totalMembers = PelnomexApp.getSelectedGroupModel().getMembersCount();

        // The cast to float comes before the division, which keeps the fraction: 3 answered out of
        // 8 members gives 37.5, and Math.round then shows 38. With 0 members the float division
        // gives NaN or infinity instead of throwing.
        float quesAnsweredPercentage = (float) adminQuesInfo.getQuesAnsweredBy() / totalMembers * 100;
        tvQuesPercentage.setText(
                String.format(getString(R.string._members_responded), Math.round(quesAnsweredPercentage))
        );
        // The adapter exists only after onCreateView, so a snapshot that arrives earlier skips the
        // list refresh.
        if (adminOptionAdapter != null) {
            adminOptionAdapter.notifyDataSetChanged();
        }
    }


    /// Methods to provide information to adapter
    @Override
    public int getOptionCount() {
        return mQuesMeta.getOptions().size();
    }

    @Override
    public String getOptionId(int position) {
        // Position maps to the iteration order of the options map's key set, and a new list is
        // built on each call, so ids and texts stay matched only while that order is stable.
        return new ArrayList<>(mQuesMeta.getOptions().keySet()).get(position);
    }

    @Override
    public String getOptionData(int position) {
        return mQuesMeta.getOptions().get(getOptionId(position));
    }

    @Override
    public boolean isSurvey() {
        // if assmtActivity() == null then return false
        return assmtActivity() != null && assmtActivity().isSurvey();
    }

    @Override
    public AdminQuesInfo getAdminQuesInfo() {
        return adminQuesInfo;
    }

    @Override
    public boolean isCorrectOption(int position) {
        return mQuesMeta.isCorrectOption(getOptionId(position));
    }

    @Override
    public MemberQuesInfo getMemberQuesInfo() {
        // The admin view has no member answer to supply.
        return null;
    }
}
