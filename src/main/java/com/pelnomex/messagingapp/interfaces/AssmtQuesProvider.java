package com.pelnomex.messagingapp.interfaces;

import com.pelnomex.messagingapp.model.assessment.AdminQuesInfo;
import com.pelnomex.messagingapp.model.assessment.MemberQuesInfo;

/**
 * What the option adapters read from a question page. Positions follow the question's option
 * order.
 */
public interface AssmtQuesProvider {
    int getOptionCount();

    String getOptionId(int position);

    String getOptionData(int position);

    boolean isSurvey();

    MemberQuesInfo getMemberQuesInfo();

    boolean isCorrectOption(int position);

    void onOptionSelected(int position);

    AdminQuesInfo getAdminQuesInfo();
}
