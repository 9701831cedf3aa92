/*
 * Describes an audio chat item. The constructor takes the name as the id, sets the type to the
 * audio chat constant, and stores the URL as both url and relPath; the JSON factories go through
 * the app's Gson. getFilename returns the URL's last path segment.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;
import com.pelnomex.messagingapp.utils.Constants;

import org.json.JSONObject;

public class VoiceNoteMeta extends Meta {

    private String url;
    private String relPath;
    private String subType;

    public VoiceNoteMeta(String name, String url) {
        setId(name);
        setType(Constants.CHAT_DATA_TYPE.audio.toString());
        this.url = url;
        this.relPath = this.url;
    }

    public static VoiceNoteMeta fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    public static VoiceNoteMeta fromJson(String json) {
        return PelnomexApp.gson().fromJson(json, VoiceNoteMeta.class);
    }

    public String getUrl() {
        return url;
    }

    public String getRelPath() {
        return relPath;
    }

    public String getSubType() {
        return subType;
    }

    //Method to get the filename from the current URL
    public String getFilename(){
        // With no slash, lastIndexOf returns -1 and the whole url comes back. A trailing slash
        // gives an empty string.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
