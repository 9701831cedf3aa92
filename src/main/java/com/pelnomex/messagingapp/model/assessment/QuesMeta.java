package com.pelnomex.messagingapp.model.assessment;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One question: its HTML text, its options (option id to HTML, in display order) and the ids of
 * its correct options. The parent is the assessment id.
 */
public class QuesMeta extends Meta {

    private String questionText;
    private LinkedHashMap<String, String> options = new LinkedHashMap<>();
    private ArrayList<String> correctOptions = new ArrayList<>();

    public static QuesMeta fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    public static QuesMeta fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, QuesMeta.class);
    }

    public String getQuestionText() {
        return questionText;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public boolean isCorrectOption(String optionId) {
        return correctOptions.contains(optionId);
    }
}
