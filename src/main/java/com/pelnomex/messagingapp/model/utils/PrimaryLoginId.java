package com.pelnomex.messagingapp.model.utils;

/**
 * One login id (email or phone number) of a phone contact, with whether its user is already added
 * and whether it is picked in the list.
 */
public class PrimaryLoginId {
    private String loginId;
    private boolean alreadyAdded;
    private boolean selected;

    public PrimaryLoginId(String loginId, boolean alreadyAdded) {
        this.loginId = loginId;
        this.alreadyAdded = alreadyAdded;
    }

    public String getLoginId() {
        return loginId;
    }

    public boolean isAlreadyAdded() {
        return alreadyAdded;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean matches(String searchString) {
        return loginId.toLowerCase().contains(searchString.toLowerCase());
    }

    /**
     * Ids are compared ignoring case, as PhoneContact.setSelected compares them.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PrimaryLoginId && loginId.equalsIgnoreCase(((PrimaryLoginId) obj).loginId);
    }

    @Override
    public int hashCode() {
        return loginId.toLowerCase().hashCode();
    }
}
