/*
 * Describes one voice note of an offline resource: the URL to fetch it from, plus the resource and
 * page it belongs to. Every field is mutable and is serialized as it stands.
 */
package com.pelnomex.messagingapp.model.offline;

import java.io.Serializable;

/**
 * A voice note on one page of an offline resource. Serializable because DownloadVoiceNoteJob,
 * which holds it, is persisted.
 */
public class OfflineVoiceNote implements Serializable {

    private String id;
    /**
     * Together with parentResId, this ties the note to one page of that resource. Nothing here
     * checks that the page exists.
     */
    private int pageNo;
    private String url;
    private String parentResId;

    public OfflineVoiceNote(String id, int pageNo, String url, String parentResId) {
        this.id = id;
        this.pageNo = pageNo;
        this.url = url;
        this.parentResId = parentResId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParentResId() {
        return parentResId;
    }

    public void setParentResId(String parentResId) {
        this.parentResId = parentResId;
    }
}
