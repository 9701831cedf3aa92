/*
 * Shows a member's stored attempt at one question without letting it be changed. onCreate reads
 * the arguments and asks AssmtProvider for the attempt. onQuestMemberInfoResult keeps that
 * attempt, or a blank one when there is none, and once the view exists it colors the question
 * number by outcome and refreshes the option list. MemberViewOptionAdapter reads back through the
 * AssmtQuesProvider methods. onCreateView replays a result that came earlier, so either arrival
 * order gives the same screen.
 */
package com.pelnomex.messagingapp.fragments.assessment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.AssmtActivity;
import com.pelnomex.messagingapp.adapters.MemberViewOptionAdapter;
import com.pelnomex.messagingapp.interfaces.AssmtQuesProvider;
import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;
import com.pelnomex.messagingapp.providers.AssmtProvider;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuesNoView;
import com.pelnomex.messagingapp.utils.widgets.AssmtQuestionView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Implements the same callbacks as the attempt page, but only the attempt lookup is acted on.
 */
public class MemberViewQuestionFragment extends QuestionFragment implements ValueEventListener, AssmtQuesProvider,
        AssmtProvider.QuestMemberInfoListener {
    private static final String TAG = "MemberViewQuestionFragment";

    private AssmtQuestionView questionView;
    private RecyclerView rvOptions;
    private MemberViewOptionAdapter memberViewOptionAdapter;

    private DatabaseReference fbaseDbRef;

    private int quesNo;
    private QuesMeta mQuesMeta;
    private MemberQuesInfo memberQuesInfo;


    private AssmtActivity assmtActivity() {
        return getActivity() != null ? ((AssmtActivity) getActivity()) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs arguments that hold the question JSON and its number. mQuesMeta must be parsed
        // before the lookup below uses it.
        mQuesMeta = QuesMeta.fromJson(getArguments().getString("PARAM_ASSMT_QUES_INFO_JSON"));
        quesNo = getArguments().getInt("PARAM_ASSMT_QUES_NO");

        // The result is handled in onQuestMemberInfoResult. An offline reply comes at once, before
        // onCreateView, which then applies the stored result to the new view.
        AssmtProvider.newInstance().getQuestionAttempt(mQuesMeta.getParent(),
                mQuesMeta.getId(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assmt_attempt, container, false);

        rvOptions = v.findViewById(R.id.rv_options);
        rvOptions.setLayoutManager(new LinearLayoutManager(getActivity()));

        questionView = v.findViewById(R.id.ques_view);
        // The question is shown with the accent theme until an attempt result changes it.
        questionView.setInfo(quesNo, mQuesMeta.getQuestionText(), AssmtQuesNoView.THEME.ACCENT);

        // The adapter gets this and reads the option count, ids, texts and the attempt through it.
        memberViewOptionAdapter = new MemberViewOptionAdapter(this);
        rvOptions.setAdapter(memberViewOptionAdapter);

        // An attempt that arrived before this view, or for an earlier view, sets the theme now.
        if(memberQuesInfo != null) {
            onQuestMemberInfoResult(memberQuesInfo);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(fbaseDbRef != null) {
            fbaseDbRef.removeEventListener(MemberViewQuestionFragment.this);
        }
    }

    @Override
    public void onQuestMemberInfoResult(MemberQuesInfo memberQuesInfo) {
        if(memberQuesInfo != null) {
            this.memberQuesInfo = memberQuesInfo;
        } else {
            this.memberQuesInfo = new MemberQuesInfo(mQuesMeta.getId(),
                    mQuesMeta.getParent(), PelnomexUtils.currentTimeStamp());
        }

        // Without a view yet, onCreateView applies the theme.
        if(questionView == null) {
            return;
        }

        // The theme is green for a correct answer, accent for a wrong one, and normal when the
        // question was not answered.
        if(this.memberQuesInfo.isAnswered()) {
            questionView.updateTheme(this.memberQuesInfo.isCorrect()
                    ? AssmtQuesNoView.THEME.GREEN : AssmtQuesNoView.THEME.ACCENT);
        } else {
            questionView.updateTheme(AssmtQuesNoView.THEME.NORMAL);
        }

        // The adapter exists once questionView does, and reads getMemberQuesInfo itself.
        if(memberViewOptionAdapter != null) {
            memberViewOptionAdapter.notifyDataSetChanged();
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
    public AdminQuesInfo getAdminQuesInfo() {
        return null;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onOptionSelected(int optionPosition) {

    }

}
