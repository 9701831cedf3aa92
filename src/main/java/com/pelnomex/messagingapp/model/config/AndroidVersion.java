package com.pelnomex.messagingapp.model.config;

/**
 * The app version the organisation requires, as sent inside the config. Stored in its own table
 * with key 1, so Key.eq(1) finds the single row.
 */
public class AndroidVersion {

    private Long key = (long) 1;
    // Read directly by AppConfig
    int versionCode;
    String versionName;
    String updatedBy;
    long updatedOn;

    public AndroidVersion() {
    }

    public AndroidVersion(Long key, int versionCode, String versionName, String updatedBy, long updatedOn) {
        this.key = key;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.updatedBy = updatedBy;
        this.updatedOn = updatedOn;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public long getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }
}
