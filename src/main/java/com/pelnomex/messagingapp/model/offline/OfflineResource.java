/*
 * Holds one downloadable resource that belongs to an offline group through parent_group_id. It
 * also carries a download id and completion flag, publish and deadline times, an admin flag and
 * the last visited page. Most members are plain accessors, but three getters derive values: the
 * name falls back to the id, the icon is picked from the type, and a null admin flag reads as
 * false.
 */
package com.pelnomex.messagingapp.model.offline;

import android.text.TextUtils;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.utils.Constants;

public class OfflineResource  {

    private String id;
    private String name;
    private String type;
    private String fileName;
    private String parent_group_id;
    private boolean isDownloadComplete = false;
    private long downloadId;
    private long publishOn;
    private long deadline;
    /**
     * Boxed so it can stay null when unset; getIsUserAdmin turns null into false.
     */
    private Boolean isUserAdmin;
    /**
     * Starts at 1 for objects built by the no-argument constructor; the full constructor
     * overwrites it.
     */
    private int lastVisitedPage = 1;

    /**
     * The parameter order differs from the field order: fileName comes before type, so callers
     * must pass them in this order.
     */
    public OfflineResource(String id, String name, String fileName, String type,
            String parent_group_id, boolean isDownloadComplete, long downloadId,
            long publishOn, long deadline, Boolean isUserAdmin,
            int lastVisitedPage) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.type = type;
        this.parent_group_id = parent_group_id;
        this.isDownloadComplete = isDownloadComplete;
        this.downloadId = downloadId;
        this.publishOn = publishOn;
        this.deadline = deadline;
        this.isUserAdmin = isUserAdmin;
        this.lastVisitedPage = lastVisitedPage;
    }

    public OfflineResource() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        // A null or empty name falls back to the id, so the resource still has a label whenever
        // its id is set.
        if(!TextUtils.isEmpty(name))
            return name;
        else
            return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParent_group_id() {
        return parent_group_id;
    }

    public void setParent_group_id(String parent_group_id) {
        this.parent_group_id = parent_group_id;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getIsDownloadComplete() {
        return this.isDownloadComplete;
    }

    public void setIsDownloadComplete(boolean isDownloadComplete) {
        this.isDownloadComplete = isDownloadComplete;
    }

    public int getPicto() {
        int pictoId = R.drawable.ic_picto_image_white;
        // type must be the exact name of a Constants.CHAT_DATA_TYPE constant; Enum.valueOf throws
        // IllegalArgumentException for any other text and NullPointerException for null. pdf and
        // video get their own icons, and every other constant keeps the image icon.
        switch(Constants.CHAT_DATA_TYPE.valueOf(type)){

            case pdf:
                pictoId = R.drawable.ic_picto_pdf_white;
                break;
            case video:
                pictoId =  R.drawable.ic_picto_video_white;
                break;

        }
        return pictoId;
    }

    public long getPublishOn() {
        return this.publishOn;
    }

    public void setPublishOn(long publishOn) {
        this.publishOn = publishOn;
    }

    public long getDeadline() {
        return this.deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public Boolean getIsUserAdmin() {

        Boolean admin = this.isUserAdmin;
        // An unset flag reads as not admin.
        if(admin != null)
            return admin;
        else
            return false;
    }

    public void setIsUserAdmin(Boolean isUserAdmin) {
        this.isUserAdmin = isUserAdmin;
    }

    public int getLastVisitedPage() {
        return lastVisitedPage;
    }

    public void setLastVisitedPage(int lastVisitedPage) {
        this.lastVisitedPage = lastVisitedPage;
    }
}
