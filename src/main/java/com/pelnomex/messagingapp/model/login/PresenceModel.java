package com.pelnomex.messagingapp.model.login;

/**
 * The user's presence node in Firebase. The backend writes a fresh presenceId there on every
 * log-in, so a value that differs from the one this device got means another device logged in.
 */
public class PresenceModel {
    private String presenceId;

    public PresenceModel() {
    }

    public String getPresenceId() {
        return presenceId;
    }
}
