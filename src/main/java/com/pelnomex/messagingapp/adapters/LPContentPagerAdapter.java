/*
 * Turns either a list of lesson-plan entries or a list of downloaded offline resources into a
 * swipeable pager of content fragments, one page per entry. The constructor picks which list
 * drives the pager and records that choice in contentType. getCount and getItem both switch on
 * contentType, so the page count and the fragment built for each position come from the same list.
 * Each page is built by an overload of generateFragment, which picks a fragment class from the
 * entry's type and passes the entry's details to it as a Bundle of string-keyed arguments.
 * setPrimaryItem remembers the page the pager currently shows, and callers reach it through
 * getPrimaryFragment.
 */
package com.pelnomex.messagingapp.adapters;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.assessment.LPAssmtFragment;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPDocumentFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPFormFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPImageFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPPdfFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPUnPublishedFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPVideoFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LPYoutubeFragment;
import com.pelnomex.messagingapp.fragments.group.lesplans.LesPlanDetailFragment;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import java.util.ArrayList;

public class LPContentPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<LPMeta> nodesMeta;
    private ArrayList<OfflineResource> offlineResources;
    /**
     * Defaults to lesson plans; the constructor switches it to offline resources only when no
     * lesson-plan list is given.
     */
    private LesPlanDetailFragment.CONTENT_TYPE contentType = LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS;

    /**
     * The fragment the pager last reported as current; it stays null until the first
     * setPrimaryItem call.
     */
    private Fragment mPrimaryFragment;

    public LPContentPagerAdapter(FragmentManager fm, ArrayList<LPMeta> nodesMeta, ArrayList<OfflineResource> offlineResources) {
        super(fm);
        // A non-null lesson-plan list takes precedence, so when both lists are passed the offline
        // list is not stored at all.
        if (nodesMeta != null) {
            this.nodesMeta = nodesMeta;
            contentType = LesPlanDetailFragment.CONTENT_TYPE.LES_PLANS;
        } else if (offlineResources != null) {
            this.offlineResources = offlineResources;
            contentType = LesPlanDetailFragment.CONTENT_TYPE.OFFLINE_RESOURCES;
        }
    }

    public Fragment getPrimaryFragment() {
        return mPrimaryFragment;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks for fragments only at positions below getCount, which reads the same
        // list, so position stays within that list's bounds.
        switch (contentType) {
            case LES_PLANS:
                return generateFragment(nodesMeta.get(position));
            case OFFLINE_RESOURCES:
                return generateFragment(offlineResources.get(position));
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        switch (contentType) {
            case LES_PLANS:
                return nodesMeta.size();
            case OFFLINE_RESOURCES:
                return offlineResources.size();
            default:
                return 0;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this on each layout pass, and the reference is replaced only when a
        // different page becomes current. The superclass call still runs so it can do its own
        // handling of the current page.
        if (mPrimaryFragment != object) {
            mPrimaryFragment = (Fragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Builds the page for one lesson-plan entry: a locked entry becomes a placeholder, otherwise
     * the type and sub type pick the fragment and its type-specific arguments, and then the common
     * arguments are added.
     */
    private Fragment generateFragment(LPMeta content) {
        // The image fragment is the fallback: a type or sub type that no case below matches keeps
        // it, with no PARAM_CONTENT_URL set.
        LuContentFragment luContentFragment = new LPImageFragment();
        Bundle bundle = new Bundle();

        // Whether the entry is locked depends on the selected group: the user's admin role in it,
        // whether it is self-learning, and when the user joined. A locked entry returns a
        // placeholder showing its publish date and gets none of the arguments below.
        if (content.isDisabled(PelnomexApp.getSelectedGroupModel().isUserAdmin(), PelnomexApp.getSelectedGroupModel().isSelfLearningGroup(), PelnomexApp.getSelectedGroupModel().getUserJoinOn())) {
            return LPUnPublishedFragment.newInstance(content.getPublishDate(PelnomexApp.getSelectedGroupModel().isSelfLearningGroup(), PelnomexApp.getSelectedGroupModel().getUserJoinOn()));
        }

        switch (content.getLpType()) {
            case DOCUMENT:
                switch (content.getSubType()) {
                    case PDF:
                        luContentFragment = new LPPdfFragment();
                        // PDF and image entries pass the relative path, while HTML documents and
                        // Amazon-hosted videos pass the full URL.
                        bundle.putString("PARAM_CONTENT_URL", content.getRelPath());
                        break;
                    case HTML:
                        luContentFragment = new LPDocumentFragment();
                        bundle.putString("PARAM_CONTENT_URL", content.getUrl());
                        break;
                }
                break;
            case VIDEO:
                // A video with no sub type is treated as hosted on Amazon, and the default is
                // written back into the entry, so later calls on the same object see it too.
                if (content.getSubType() == null) {
                    content.setSubType(Constants.LP_SUB_TYPE.AMAZON);
                }
                switch (content.getSubType()) {
                    case AMAZON:
                        luContentFragment = new LPVideoFragment();
                        bundle.putString("PARAM_CONTENT_URL", content.getUrl());
                        break;
                    case YOUTUBE:
                        luContentFragment = new LPYoutubeFragment();
                        // YouTube pages get the video id, not a URL, under the same key.
                        bundle.putString("PARAM_CONTENT_URL", content.getYoutubeVideoId());
                        break;
                }
                break;
            case IMAGE:
                luContentFragment = new LPImageFragment();
                bundle.putString("PARAM_CONTENT_URL", content.getRelPath());
                break;
            case FORM:
                luContentFragment = new LPFormFragment();
                bundle.putString("PARAM_CONTENT_URL", content.getRelPath());
                bundle.putString("PARAM_TEMPLATE_ID", content.getTemplateId());
                bundle.putBoolean("PARAM_IS_MEMBER_ONLY_FORM", content.onlyForMember());
                // Member status here comes from the app-wide user's admin flag, not from the
                // selected group's admin flag used in the lock check above.
                bundle.putBoolean("PARAM_IS_USER_MEMBER", !PelnomexApp.userModel().isAdmin());
                break;
            case ASSESSMENT:
                // Assessments and surveys share one fragment class and are told apart only by
                // PARAM_IS_SURVEY; neither gets a content URL.
                luContentFragment = new LPAssmtFragment();
                bundle.putBoolean("PARAM_IS_SURVEY", false);
                break;
            case SURVEY:
                luContentFragment = new LPAssmtFragment();
                bundle.putBoolean("PARAM_IS_SURVEY", true);
                break;
        }

        // These arguments are set for every unlocked entry whatever its type, and the pages are
        // tagged with source type RESOURCES, where offline pages use OFFLINE_RESOURCES.
        bundle.putString("PARAM_CONTENT_NID", content.getId());
        bundle.putString("PARAM_REF_ID", content.getRefId());
        bundle.putString("PARAM_LU_NAME", content.getName());
        bundle.putString("PARAM_GROUP_ID", PelnomexApp.getSelectedGroupModel().getId());
        bundle.putLong("PARAM_LP_PUBLISHED_ON", content.getPublishOn());
        bundle.putInt("PARAM_LP_PAGE_INDEX", content.getPageIndex());
        bundle.putLong("PARAM_LP_DEADLINE", content.getDeadline());
        bundle.putSerializable("PARAM_LU_SOURCE_TYPE", Constants.LU_SOURCE_TYPE.RESOURCES);
        bundle.putSerializable("PARAM_PARENT", content.getBookType());
        luContentFragment.setArguments(bundle);

        return luContentFragment;
    }


    /**
     * Builds the page for a downloaded resource and points it at the file stored on the device for
     * that resource's id.
     */
    private Fragment generateFragment(OfflineResource resource) {
        LuContentFragment luContentFragment = new LPImageFragment();
        Bundle bundle = new Bundle();
        // The stored type string must exactly match a CHAT_DATA_TYPE constant name, since
        // Enum.valueOf throws IllegalArgumentException otherwise. Image, video and pdf get their
        // own fragments, and any other constant falls back to the image fragment.
        Constants.CHAT_DATA_TYPE type = Constants.CHAT_DATA_TYPE.valueOf(resource.getType());

        switch (type) {
            case image:
                luContentFragment = new LPImageFragment();
                break;

            case video:
                luContentFragment = new LPVideoFragment();
                break;
            case pdf:
                luContentFragment = new LPPdfFragment();
                break;
        }
        // The content URL is a local file path built from the app instance and the resource id,
        // not a remote address.
        String offlineFilePath = PelnomexUtils.offlineResourcePath(PelnomexApp.getInstance(), resource.getId());
        bundle.putString("PARAM_CONTENT_NID", resource.getId());
        bundle.putString("PARAM_LU_NAME", resource.getName());
        bundle.putString("PARAM_GROUP_ID", resource.getParent_group_id());
        bundle.putLong("PARAM_LP_PUBLISHED_ON", resource.getPublishOn());
        bundle.putLong("PARAM_LP_DEADLINE", resource.getDeadline());
        bundle.putString("PARAM_CONTENT_URL", offlineFilePath);
        bundle.putSerializable("PARAM_LU_SOURCE_TYPE", Constants.LU_SOURCE_TYPE.OFFLINE_RESOURCES);
        // Reopens the page the user last viewed, and flags the content as offline along with
        // whether an admin downloaded it.
        bundle.putInt("PARAM_LP_PAGE_INDEX", resource.getLastVisitedPage());
        bundle.putBoolean("PARAM_IS_OFFLINE_CONTENT", true);
        bundle.putBoolean("PARAM_IS_ADMIN_DOWNLOADED_CONTENT", resource.getIsUserAdmin());
        bundle.putString("PARAM_OFFLINE_RES_FILE_NAME", resource.getFileName());
        luContentFragment.setArguments(bundle);

        return luContentFragment;
    }
}
