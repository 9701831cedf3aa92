package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A member's attempt of one assessment or survey. The same field names serve Gson (REST) and
 * Firebase (the backend's mirror at info/{userId}/{asmId}), where isCompleted maps to "completed".
 */
public class MemberAssmtInfo {

    private String id;
    private String parent;
    private long startTime;
    private long endTime;
    private long ats;
    private boolean completed;
    private ArrayList<String> quesAttempted = new ArrayList<>();
    private ArrayList<String> quesAnsweredCorrect = new ArrayList<>();

    public MemberAssmtInfo() {
    }

    public MemberAssmtInfo(String id, String parent, long startTime) {
        this.id = id;
        this.parent = parent;
        this.startTime = startTime;
    }

    public static MemberAssmtInfo fromJson(JSONObject json) {
        return PelnomexApp.gson().fromJson(json.toString(), MemberAssmtInfo.class);
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    public String getId() {
        return id;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted() {
        completed = true;
    }

    public ArrayList<String> getQuesAttempted() {
        return quesAttempted;
    }

    public ArrayList<String> getQuesAnsweredCorrect() {
        return quesAnsweredCorrect;
    }

    public long getAts() {
        return ats;
    }

    public void addAts(long ats) {
        this.ats += ats;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Counts the question as attempted once; a later wrong answer takes it out of the correct list.
     */
    public void updateQuestionAnswered(String quesId, boolean isCorrect) {
        if (!quesAttempted.contains(quesId)) {
            quesAttempted.add(quesId);
        }
        if (!isCorrect) {
            quesAnsweredCorrect.remove(quesId);
        } else if (!quesAnsweredCorrect.contains(quesId)) {
            quesAnsweredCorrect.add(quesId);
        }
    }

    /**
     * Correct answers as a rounded percentage of the questions, e.g. 2 of 3 gives 67.
     */
    public int getResult(int noOfQuestions) {
        return (int) Math.round(quesAnsweredCorrect.size() * 100.0 / noOfQuestions);
    }
}
