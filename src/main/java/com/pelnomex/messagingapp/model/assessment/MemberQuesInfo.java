/*
 * Holds one member's answer to one question as a record Gson can serialize: the chosen option ids,
 * a correctness flag and timing fields. The caller sets correctness through setIsCorrect; nothing
 * here derives it from the answers.
 */
package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;

import java.util.ArrayList;

/**
 * A member's answer to one question; the parent is the assessment id.
 */
public class MemberQuesInfo {

    private String id;
    private String parent;
    private long startTime;
    private long endTime;
    private long ats;
    private boolean correct;
    /**
     * An empty list means unanswered, as isAnswered reports. setAnswers keeps the caller's list
     * object itself.
     */
    private ArrayList<String> answers = new ArrayList<>();

    public MemberQuesInfo(String quesId, String asmId, long startTime) {
        this.id = quesId;
        this.parent = asmId;
        this.startTime = startTime;
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    public String getId() {
        return id;
    }

    public ArrayList<String> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<String> answers) {
        this.answers = answers;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setIsCorrect(boolean correct) {
        this.correct = correct;
    }

    public boolean isAnswered() {
        return !answers.isEmpty();
    }

    public boolean isOptionSelected(String optionId) {
        return answers.contains(optionId);
    }

    /**
     * Values add up, e.g. 5000 then 3000 leaves 8000, in whatever unit the caller uses.
     */
    public void addAts(long ats) {
        this.ats += ats;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
