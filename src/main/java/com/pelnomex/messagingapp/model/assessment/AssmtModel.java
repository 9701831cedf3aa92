package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.pelnomex.messagingapp.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An assessment or survey entity: its meta, the ids of its questions in order, and the questions
 * themselves once AssmtProvider has added them. The questions are part of toJson, so the model
 * travels whole through an intent.
 */
public class AssmtModel {

    private AssmtMeta meta;
    private String[] children;
    private ArrayList<QuesMeta> questions = new ArrayList<>();

    public static AssmtModel fromJson(JSONObject json) {
        return PelnomexApp.gson().fromJson(json.toString(), AssmtModel.class);
    }

    public String toJson() {
        return PelnomexApp.gson().toJson(this);
    }

    public Meta getMeta() {
        return meta;
    }

    public String getId() {
        return meta.getId();
    }

    public String getName() {
        return meta.getName();
    }

    /**
     * The meta type as the backend sends it, e.g. "ASSESSMENT" or "SURVEY".
     */
    public String getType() {
        return meta.getType();
    }

    public String[] getChildren() {
        return children != null ? children : new String[0];
    }

    public void addQuestion(QuesMeta quesMeta) {
        questions.add(quesMeta);
    }

    public List<QuesMeta> getQuestions() {
        return questions;
    }

    public QuesMeta getQuestion(int position) {
        return questions.get(position);
    }

    public int getNoOfQuestions() {
        return questions.size();
    }

    public boolean haveQuestions() {
        return !questions.isEmpty();
    }

    public boolean isSurvey() {
        return Constants.LP_TYPE.SURVEY.toString().equalsIgnoreCase(meta.getType());
    }

    /**
     * Only an assessment with an allowed time is timed.
     */
    public boolean isTimeRestricted() {
        return getAllowedTime() > 0;
    }

    /**
     * Allowed time in milliseconds, 0 when there is no limit.
     */
    public long getAllowedTime() {
        return meta.allowedTime;
    }

    private static class AssmtMeta extends Meta {
        private long allowedTime;
    }
}
