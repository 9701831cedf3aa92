/*
 * Base model for a record's common fields: id, name, creator, parent, status, creation time and
 * type. Outside code can only read them, while subclasses write name directly and id and type
 * through protected setters. createdBy, parent, status and createdOn have no setter here. toJson
 * serializes the whole object with the app's shared Gson.
 */
package com.pelnomex.messagingapp.model.base;

import com.pelnomex.messagingapp.app.PelnomexApp;

public class Meta {

    protected String name;
    private String id;
    private String createdBy;
    private String parent;
    private int status;
    private long createdOn;
    private String type;

    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getParent() {
        return parent;
    }

    public int getStatus() {
        return status;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public String getType() {
        return type;
    }

    protected void setType(String type) {
        this.type = type;
    }

    public String toJson() { return PelnomexApp.gson().toJson(this); }

    @Override
    public String toString() {
        // A null name yields an empty string rather than the text "null".
        return name == null ? "" : name;
    }

}
