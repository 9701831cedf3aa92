/*
 * A plain id and name pair for a team saved offline. Both fields can be changed through setters,
 * and equality is object identity.
 */
package com.pelnomex.messagingapp.model.offline;

/**
 * A team kept in the per-user offline database.
 */
public class OfflineTeam {

    private String id;
    private String name;

    public OfflineTeam(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
