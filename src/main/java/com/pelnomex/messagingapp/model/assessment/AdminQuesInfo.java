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

    /**
     * Option id to the number of members who chose it; options nobody chose are absent.
     */
    public HashMap<String, Integer> getOptionAnsweredBy() {
        return optionAnsweredBy;
    }
}
