/*
 * A node of a lesson plan tree whose type checks all delegate to its meta. The meta must be set
 * before isFolder, isForm or onlyForAdmin is called.
 */
package com.pelnomex.messagingapp.model.group;

import com.pelnomex.messagingapp.utils.Constants;

import java.util.ArrayList;

/**
 * One node of a group's lesson plan tree: its meta and, for folders, its sub nodes.
 */
public class LPNode {

    private LPMeta meta;
    /**
     * Starts empty, so a leaf has an empty list rather than null, unless setSubNodes passes null.
     */
    private ArrayList<LPNode> subNodes = new ArrayList<>();

    public LPMeta getMeta() {
        return meta;
    }

    public void setMeta(LPMeta meta) {
        this.meta = meta;
    }

    public ArrayList<LPNode> getSubNodes() {
        return subNodes;
    }

    public void setSubNodes(ArrayList<LPNode> subNodes) {
        this.subNodes = subNodes;
    }

    public boolean isFolder() {
        return meta.getLpType() == Constants.LP_TYPE.FOLDER;
    }

    public boolean isForm() {
        return meta.getLpType() == Constants.LP_TYPE.FORM;
    }

    public boolean onlyForAdmin() {
        return meta.onlyForAdmin();
    }
}
