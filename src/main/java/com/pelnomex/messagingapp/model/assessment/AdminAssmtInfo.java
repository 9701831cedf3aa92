package com.pelnomex.messagingapp.model.assessment;

/**
 * Group totals for one assessment or survey, kept by the backend at info/{groupId}/{asmId}.
 */
public class AdminAssmtInfo {

    private int completedBy;
    private int accuracy;

    public int getCompletedBy() {
        return completedBy;
    }

    /**
     * Average result of the members who completed it, 0-100.
     */
    public int getAccuracy() {
        return accuracy;
    }
}
