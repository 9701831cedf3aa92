/*
 * Holds the dialog switches from the config as plain bean properties. Any field missing from the
 * JSON stays false or 0, and the key stays 1 unless a constructor argument or setKey changes it.
 */
package com.pelnomex.messagingapp.model.config;

/**
 * Dialog switches sent inside the config (field names match the JSON). Stored in its own table with
 * key 1, so Key.eq(1) finds the single row.
 */
public class DialogSettings {

    /**
     * This default applies only to the no-argument constructor. The full constructor stores
     * whatever key it is given, and any key other than 1 gives a row the single-row lookup on key
     * 1 will not find.
     */
    private Long key = (long) 1;
    private boolean multipleDeviceAccessPermission;
    private boolean showWSInactivityAlert;
    /**
     * One interval is kept in seconds and one in minutes, each exactly as received. The class
     * never converts one into the other, and never checks that the two agree.
     */
    private int wsInactivityTimeIntervalInSecs;
    private int wsInactivityTimeIntervalInMins;

    public DialogSettings() {
    }

    public DialogSettings(Long key, boolean multipleDeviceAccessPermission, boolean showWSInactivityAlert,
                          int wsInactivityTimeIntervalInSecs, int wsInactivityTimeIntervalInMins) {
        this.key = key;
        this.multipleDeviceAccessPermission = multipleDeviceAccessPermission;
        this.showWSInactivityAlert = showWSInactivityAlert;
        this.wsInactivityTimeIntervalInSecs = wsInactivityTimeIntervalInSecs;
        this.wsInactivityTimeIntervalInMins = wsInactivityTimeIntervalInMins;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public boolean getMultipleDeviceAccessPermission() {
        return multipleDeviceAccessPermission;
    }

    public void setMultipleDeviceAccessPermission(boolean multipleDeviceAccessPermission) {
        this.multipleDeviceAccessPermission = multipleDeviceAccessPermission;
    }

    public boolean getShowWSInactivityAlert() {
        return showWSInactivityAlert;
    }

    public void setShowWSInactivityAlert(boolean showWSInactivityAlert) {
        this.showWSInactivityAlert = showWSInactivityAlert;
    }

    public int getWsInactivityTimeIntervalInSecs() {
        return wsInactivityTimeIntervalInSecs;
    }

    public void setWsInactivityTimeIntervalInSecs(int wsInactivityTimeIntervalInSecs) {
        this.wsInactivityTimeIntervalInSecs = wsInactivityTimeIntervalInSecs;
    }

    public int getWsInactivityTimeIntervalInMins() {
        return wsInactivityTimeIntervalInMins;
    }

    public void setWsInactivityTimeIntervalInMins(int wsInactivityTimeIntervalInMins) {
        this.wsInactivityTimeIntervalInMins = wsInactivityTimeIntervalInMins;
    }
}
