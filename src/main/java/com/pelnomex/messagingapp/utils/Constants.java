package com.pelnomex.messagingapp.utils;

/**
 * Names shared across the app: the enum values match the strings the backend and Firebase store.
 */
public class Constants {

    public static String getAssmtType(boolean isSurvey) {
        return isSurvey ? "Survey" : "Assessment";
    }

    public enum LP_TYPE {
        FOLDER, DOCUMENT, VIDEO, ASSESSMENT, SURVEY, IMAGE, FORM
    }

    public enum LP_SUB_TYPE {
        PDF_UPLOAD, PDF, HTML, VIDEO, IMAGE, FORM, ASSESSMENT, SURVEY, AMAZON, YOUTUBE
    }

    public enum LP_BOOK_TYPE {
        KEY_NOTES
    }

    public enum LP_ACCESS_TO {
        groupAdmin, groupMember
    }

    public enum CHAT_DATA_SOURCE_TYPE {
        amazon, youtube
    }

    public enum CHAT_DATA_TYPE {
        pdf, html, video, image, form, assessment, survey, audio
    }

    public enum REG_STATUS {
        PENDING, REGISTERED
    }

    public enum FBASE_CHAT_TYPE {
        chat, share, attachment
    }

    public enum JOIN_GROUP_STATUS {
        success, Invalid_Code, Permission_Denied, User_Already_Added, Branch_Limit_Exceed, Group_Limit_Exceed
    }

    public enum LU_SOURCE_TYPE {
        CHAT, RESOURCES, OFFLINE_RESOURCES
    }
}
