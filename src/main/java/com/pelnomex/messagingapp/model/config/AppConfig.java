/*
 * Holds an organization's app settings: identity, contact mode, domain, Firebase URL, download
 * permission, dialog settings and an Android version record. Most members are plain accessors.
 * getDomainUrl adds an https prefix when needed, and the version getters read through the nested
 * AndroidVersion. Both download getters turn a null flag into false. toString renders the whole
 * object as JSON.
 */
package com.pelnomex.messagingapp.model.config;

import com.google.gson.Gson;

public class AppConfig {
    /**
     * Starts at 1, and only the Long constructor or setKey replace it, possibly with null.
     */
    private Long key= (long) 1;
    private String description;
    private String orgType;
    private String firebaseUrl;
    private String createdBy;
    private String primaryContact;
    private String name;
    private String industry;
    private String id;
    private String type;
    private String domainUrl;
    private long createdOn;
    private int status;

    /**
     * The field is boxed so it can hold null, which the download getters report as false.
     */
    private Boolean contentDownload= false;
    /**
     * Created eagerly, so a default-constructed config returns a settings object unless
     * setDialogSettings is given null.
     */
    private DialogSettings dialogSettings=new DialogSettings();

    public AppConfig() {
    }


    /**
     * The int key argument is not stored, so key keeps its default of 1; the Long overload behaves
     * differently.
     */
    public AppConfig(int key, String description, String orgType, String firebaseUrlString, String createdBy,
                     String primaryContact, String name, String industry, String id, String type, String domainUrl,
                     long createdOn, int status, Boolean enableDownload) {
        this.description = description;
        this.orgType = orgType;
        this.firebaseUrl = firebaseUrlString;
        this.createdBy = createdBy;
        this.primaryContact = primaryContact;
        this.name = name;
        this.industry = industry;
        this.id = id;
        this.type = type;
        this.domainUrl = domainUrl;
        this.createdOn = createdOn;
        this.status = status;
        this.contentDownload = enableDownload;
    }


    /**
     * Unlike the int overload, this one stores the key, which may be null.
     */
    public AppConfig( Long key, String description, String orgType, String firebaseUrlString, String createdBy,
                      String primaryContact, String name, String industry, String id, String type, String domainUrl,
                      long createdOn, int status, Boolean enableDownload) {
        this.key = key;
        this.description = description;
        this.orgType = orgType;
        this.firebaseUrl = firebaseUrlString;
        this.createdBy = createdBy;
        this.primaryContact = primaryContact;
        this.name = name;
        this.industry = industry;
        this.id = id;
        this.type = type;
        this.domainUrl = domainUrl;
        this.createdOn = createdOn;
        this.status = status;
        this.contentDownload = enableDownload;
    }

    public String getOrgType() {
        return orgType;
    }


    public String getFirebaseUrl() {
        return firebaseUrl;
    }

    public String getPrimaryContact() {
        return primaryContact;
    }

    public String getName() {
        return name;
    }


    public String getIndustry() {
        return industry;
    }


    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * An instance field rather than a static one, so the default Gson in toString writes it out
     * with the data.
     */
    private final String DOMAIN_PREFIX = "https://";

    public String getDomainUrl() {
        if (domainUrl == null || domainUrl.isEmpty())
            return "";
        else
            return domainUrl.startsWith(DOMAIN_PREFIX) ? domainUrl : DOMAIN_PREFIX + domainUrl;
    }

    /**
     * Created eagerly so the version getters work on a default-constructed config; after
     * setAndroidVersion(null) they throw NullPointerException.
     */
    private AndroidVersion androidVersion = new AndroidVersion();

    public void setAndroidVersion(AndroidVersion androidVersion) {
        this.androidVersion = androidVersion;
    }

    public AndroidVersion getAndroidVersion() {
        return androidVersion;
    }

    /**
     * These four getters read AndroidVersion fields directly, so they always reflect the version
     * object currently set.
     */
    public String getUpdatedBy() {
        return androidVersion.updatedBy;
    }

    public long getUpdatedOn() {
        return androidVersion.updatedOn;
    }

    public String getVersionName() {
        return androidVersion.versionName;
    }

    public int getVersionCode() {
        return androidVersion.versionCode;
    }

    /**
     * Uses a new default Gson rather than PelnomexApp.gson(), so null fields are left out of the
     * text.
     */
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }


    public void setFirebaseUrl(String firebaseUrl) {
        this.firebaseUrl = firebaseUrl;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setPrimaryContact(String primaryContact) {
        this.primaryContact = primaryContact;
    }

    public boolean isPrimaryContactEmail() {
        // True only for the word "email" in any letter case; primaryContact must be non-null.
        return primaryContact.equalsIgnoreCase("email");
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean getContentDownload() {
        // Gives the same result as isDownloadEnabled, with a null flag counted as false.
        return contentDownload != null ? contentDownload : false;
    }


    public boolean isDownloadEnabled() {
        return contentDownload !=null?contentDownload:false;
    }

    /**
     * With both overloads present, a literal true or false selects this one, while a Boolean
     * variable selects the boxed one and may store null.
     */
    public void setContentDownload(boolean contentDownload) {
        this.contentDownload = contentDownload;
    }

    public void setContentDownload(Boolean contentDownload) {
        this.contentDownload = contentDownload;
    }

    public DialogSettings getDialogSettings() {
        return dialogSettings;
    }

    public void setDialogSettings(DialogSettings dialogSettings) {
        this.dialogSettings = dialogSettings;
    }
    /**
     * Returns null if the Long constructor or setKey stored null.
     */
    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }
}
