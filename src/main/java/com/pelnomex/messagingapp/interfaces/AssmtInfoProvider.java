package com.pelnomex.messagingapp.interfaces;

import com.pelnomex.messagingapp.model.assessment.MemberAssmtInfo;
import com.pelnomex.messagingapp.model.assessment.QuesMeta;

/**
 * What the question strip and the question pager read from the assessment screen.
 */
public interface AssmtInfoProvider {
    int getQuestionCount();

    QuesMeta getQuestion(int position);

    boolean isUserAdmin();

    boolean isAttempting();

    boolean isSurvey();

    MemberAssmtInfo getMemberAssmtInfo();

    void onQuestionSelected(int position, boolean fromCircle);
}
