package com.pelnomex.messagingapp.model.attendance;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.model.base.Meta;

import org.json.JSONObject;

/**
 * A class slot of a group; the spinner shows its name through Meta.toString().
 */
public class SlotMeta extends Meta {

    public static SlotMeta fromJson(JSONObject json) {
        return PelnomexApp.gson().fromJson(json.toString(), SlotMeta.class);
    }
}
