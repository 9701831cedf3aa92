package com.pelnomex.messagingapp.model.assessment;

import java.util.HashMap;

/**
 * Group totals for one question, kept by the backend at info/{groupId}/{quesId}: how many members
 * answered it and how many chose each option.
 */
public class AdminQuesInfo {

    private int quesAnsweredBy;
    private HashMap<String, Integer> optionAnsweredBy = new HashMap<>();

    public int getQuesAnsweredBy() {
        return quesAnsweredBy;
    }

    public int getOptionAnsweredBy(String optionId) {
        Integer count = optionAnsweredBy.get(optionId);
        return count != null ? count : 0;
    }
}
