/*
 * Shows the units of a lesson plan, or a set of downloaded resources, as swipeable pages, and
 * keeps bookmarks, page search, autoplay and usage events in step with them. onCreate picks the
 * mode from the PARAM_LP_CONTENT_TYPE intent extra and loads that mode's node list, page map and
 * bookmarks. onCreateView then builds the pager at the selected position, so the two must run in
 * that order. Child content pages call back through the listener interfaces for bookmark state,
 * autoplay and page lookups. Bookmarks are one shared list of node ids, and page numbers become
 * ids through pageIndexMapping, keyed "<plan id>_<page>".
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.activities.LesPlanContentActivity;
import com.pelnomex.messagingapp.activities.OfflineContentActivity;
import com.pelnomex.messagingapp.adapters.LPContentPagerAdapter;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.dao.OfflineGroupDao;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.fragments.group.BookmarksDialogFragment;
import com.pelnomex.messagingapp.model.group.GroupModel;
import com.pelnomex.messagingapp.model.group.LPMeta;
import com.pelnomex.messagingapp.model.offline.OfflineGroup;
import com.pelnomex.messagingapp.model.offline.OfflineResource;
import com.pelnomex.messagingapp.providers.BookmarkProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.AutoPlayStatusManager;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class LesPlanDetailFragment extends Fragment implements ViewPager.OnPageChangeListener,
        LuContentFragment.VoiceNoteAutoplayEventListener, LuContentFragment.BookmarkStateListener,
        LuContentFragment.PageSearchListener, BookmarkProvider.BookmarksListener,
        BookmarksDialogFragment.OnBookmarkSelectedListener {

    /**
     * Replaced in onCreate from the intent extra, and every later branch keys off it.
     */
    private CONTENT_TYPE contentType = CONTENT_TYPE.LES_PLANS;

    private GroupModel mGroupModel;
    private OfflineGroup mOfflineGroup;
    /**
     * Only the list for the current mode is filled; the other stays null, and both are handed to
     * the pager adapter.
     */
    private ArrayList<LPMeta> allChildNodes;
    private ArrayList<OfflineResource> allOfflineResources;

    private View btnNext, btnPrev;
    private ViewPager viewPager;

    /**
     * Index of the shown pager page. The buttons, bookmark jumps and onPlaybackCompleted change it
     * before moving the pager, while swipes set it in onPageSelected.
     */
    private int currentPosition;
    private LPContentPagerAdapter pagerAdapter;
    private BookmarkProvider bookmarkProvider;
    /**
     * Stays empty until a mapping is loaded, and lookups in an empty map return null.
     */
    private HashMap<String, String> pageIndexMapping = new HashMap<>();
    /**
     * Starts empty, so the bookmarks menu item stays hidden until the provider answers or the
     * offline row supplies a list.
     */
    private ArrayList<String> bookmarks = new ArrayList<>();
    private SwitchCompat menuAutoPlaySwitch;
    /**
     * Read from storage only for LES_PLANS; offline content keeps true because its switch is
     * hidden.
     */
    private boolean isAutoplayEnabled = true;

    private OnLPNodeChangeListener mOnLPNodeChangeListener;

    public void setOnLPNodeChangeListener(OnLPNodeChangeListener onLPNodeChangeListener) {
        this.mOnLPNodeChangeListener = onLPNodeChangeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode comes from the activity's intent rather than fragment arguments, so that
        // activity must put this extra.
        this.contentType = (CONTENT_TYPE) getActivity().getIntent().getExtras()
                .getSerializable("PARAM_LP_CONTENT_TYPE");

        switch (contentType) {
            case LES_PLANS: {
                Type childType = new TypeToken<ArrayList<LPMeta>>() {
                }.getType();
                // Nodes come from a static list and the group from app state, so both must be set
                // before this screen opens.
                allChildNodes = PelnomexUtils.allChildNodes;
                mGroupModel = PelnomexApp.getSelectedGroupModel();

                pageIndexMapping = mGroupModel.getPageIndexMapping();

                // The loader stays up until onLoadBookmarksSuccess hides it.
                contentActivity().showLoader();
                bookmarkProvider = new BookmarkProvider(this);
                bookmarkProvider.loadUserBookmarks(mGroupModel.getId());
            }
            break;

            case OFFLINE_RESOURCES: {
                Type childType = new TypeToken<ArrayList<OfflineResource>>() {
                }.getType();
                // The JSON must hold at least one resource, since the first one's id picks the
                // offline group and later stores the last visited page.
                allOfflineResources = PelnomexApp.gson().fromJson(getArgs().getString("PARAM_LP_CHILD_NODES_JSON"), childType);
                // offline group matching the first resource; without one the pages have no node
                // ids and bookmarks stay in memory. A group whose page map never arrived (its
                // request failed during the download) keeps the empty map, and no page has an id.
                mOfflineGroup = PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao()
                        .queryBuilder()
                        .where(OfflineGroupDao.Properties.Id.eq(allOfflineResources.get(0).getId()))
                        .unique();

                if (mOfflineGroup != null) {
                    Type indexType = new TypeToken<HashMap<String, String>>() {}.getType();
                    HashMap<String, String> storedMapping = PelnomexApp.gson().fromJson(mOfflineGroup.getPageIndexMapping(), indexType);
                    // A stored mapping that parses to null keeps the empty map.
                    if (storedMapping != null)
                        pageIndexMapping = storedMapping;
                    bookmarks = mOfflineGroup.getBookmarks();
                }
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesplan_detail, container, false);

        btnNext = view.findViewById(R.id.img_btn_next);
        btnNext.setOnClickListener(onNextClickListener);

        btnPrev = view.findViewById(R.id.img_btn_prev);
        btnPrev.setOnClickListener(onPrevClickListener);

        viewPager = view.findViewById(R.id.view_pager);
        // Needs viewPager and both buttons, so it runs only after they are looked up.
        loadResources();

        setHasOptionsMenu(true);

        return view;
    }

    private void loadResources() {
        // The start index also comes from the activity's intent extras, through getArgs.
        currentPosition = getArgs().getInt("PARAM_LP_SELECTED_NODE_POS");

        pagerAdapter = new LPContentPagerAdapter(getChildFragmentManager(), allChildNodes, allOfflineResources);
        viewPager.setAdapter(pagerAdapter);
        // The listener is added afterwards, so reaching the start position fires no
        // onPageSelected; the title and buttons are set directly below instead.
        viewPager.setCurrentItem(currentPosition);
        viewPager.addOnPageChangeListener(this);
        updateTitle();
        updatePrevNextButtons();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (contentType == CONTENT_TYPE.LES_PLANS) {
            // Autoplay is stored per group id, and this runs before the options menu reads the
            // flag.
            isAutoplayEnabled = AutoPlayStatusManager.getStatus(getActivity(), mGroupModel.getId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.content_screen, menu);
        // The autoplay switch is stored per group, so offline content has none.
        MenuItem autoPlayItem = menu.findItem(R.id.menu_auto_play);
        autoPlayItem.setVisible(contentType == CONTENT_TYPE.LES_PLANS);
        menuAutoPlaySwitch = (SwitchCompat) autoPlayItem.getActionView();
        // The checked state is set before the listener is attached, so restoring it does not write
        // the status back.
        menuAutoPlaySwitch.setChecked(isAutoplayEnabled);
        menuAutoPlaySwitch.setOnCheckedChangeListener(onAutoplayChanged);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_view_bookmarks) {
            HashMap<String, LPMeta> bookmarkPairs = new HashMap<>();

            if (contentType == CONTENT_TYPE.LES_PLANS) {
                for (LPMeta meta : allChildNodes) {
                    if (bookmarks.contains(meta.getId())) {
                        bookmarkPairs.put(meta.getId(), meta);
                    }
                }
            } else {
                // Offline pages are walked as 1 to the map size; with a 3-entry map and page 2
                // bookmarked, the dialog gets one entry labelled "Page 2" with index 2.
                for (int i = 1; i <= pageIndexMapping.size(); i++) {
                    String pageNid = getPageNid(i);

                    if (bookmarks.contains(pageNid)) {
                        LPMeta meta = new LPMeta("Page " + i, i);
                        bookmarkPairs.put(pageNid, meta);
                    }
                }
            }

            // The dialog reports the chosen entry back through onBookmarkSelected.
            BookmarksDialogFragment.newInstance(bookmarkPairs, this)
                    .show(getChildFragmentManager(), "");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-run after each invalidateOptionsMenu call below, so the item appears once the first
        // bookmark exists.
        menu.findItem(R.id.menu_view_bookmarks).setVisible(haveBookmarks());
        super.onPrepareOptionsMenu(menu);
    }

    private boolean haveBookmarks() {
        return bookmarks.size() > 0;
    }

    @Override
    public void onLoadBookmarksSuccess(String id, ArrayList<String> bookmarks) {
        // The list is kept even if the screen is gone, and this object is the one updateBookmark
        // later changes and saves.
        this.bookmarks = bookmarks;
        // The screen may have been left before the bookmarks loaded.
        if (getActivity() == null)
            return;
        contentActivity().hideLoader();

        //Update the current bookmark state to PDF fragment
        if (pagerAdapter.getPrimaryFragment() instanceof LPPdfFragment) {
            ((LPPdfFragment) pagerAdapter.getPrimaryFragment()).updateBookmarkState();
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isBookmarked(String id) {
        return this.bookmarks.contains(id);
    }

    @Override
    public boolean isBookmarked(int pageIndex) {
        // Page numbers resolve through getPageNid, which only knows offline groups and yields null
        // in LES_PLANS.
        return isBookmarked(getPageNid(pageIndex));
    }


    /**
     * Adding does not check for duplicates, and removing drops only the first match. LES_PLANS
     * saves the list through the provider and also writes it to the local group row with the same
     * id, when the book was downloaded. Offline content only writes the local row.
     */
    @Override
    public void updateBookmark(String id, boolean isBookmarked) {
        if (isBookmarked) {
            this.bookmarks.add(id);
        } else {
            this.bookmarks.remove(id);
        }

        if (contentType == CONTENT_TYPE.LES_PLANS) {
            // The provider receives the whole list, not just the changed id.
            bookmarkProvider.saveUserBookmark(mGroupModel.getId(), bookmarks);

            // Same id lookup as in onCreate, so a downloaded copy of this group gets the same
            // bookmarks.
            OfflineGroup groupAsResource = PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao()
                    .queryBuilder()
                    .where(OfflineGroupDao.Properties.Id.eq(mGroupModel.getId()))
                    .unique();
            if (groupAsResource != null)
                updateLocalBookmarks(groupAsResource);
        } else if (contentType == CONTENT_TYPE.OFFLINE_RESOURCES && mOfflineGroup != null) {

            updateLocalBookmarks(mOfflineGroup);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    private void updateLocalBookmarks(OfflineGroup groupAsResource) {
        // Overwrites the row's bookmarks with the full in-memory list before the DAO update.
        groupAsResource.setBookmarks(bookmarks);
        PelnomexApp.getInstance().getUserResDaoSession().getOfflineGroupDao()
                .update(groupAsResource);
    }

    @Override
    public void updateBookmark(int pageIndex, boolean isBookmarked) {
      // Page-based bookmarks are stored under the page's node id, so they share the list with unit
      // bookmarks.
      updateBookmark(getPageNid(pageIndex), isBookmarked);
    }

    /**
     * Only the offline branch reads meta's page index. In LES_PLANS, an id that matches no child
     * node leaves the page unchanged.
     */
    @Override
    public void onBookmarkSelected(String nodeId, LPMeta meta) {
        if (contentType == CONTENT_TYPE.LES_PLANS) {
            for (int i = 0; i < allChildNodes.size(); i++) {
                if (allChildNodes.get(i).getId().equals(nodeId)) {
                    // currentPosition is set first, so onPageSelected sees no change and logs no
                    // next or previous event for this jump.
                    currentPosition = i;
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        } else {
            // Offline bookmarks point into the PDF shown on the current pager page, so the PDF
            // scrolls instead of the pager.
            if (pagerAdapter.getPrimaryFragment() instanceof LPPdfFragment) {
                ((LPPdfFragment) pagerAdapter.getPrimaryFragment()).showPage(meta.getPageIndex());
            }
        }
    }

    @Override
    public boolean onPageSearch(int pageNumber) {
        // Uses the same "<plan id>_<page>" key shape as getPageNid, taking the plan id from the
        // group model, or offline, where there is none, through getPageNid itself.
        String nodeId = contentType == CONTENT_TYPE.LES_PLANS
                ? pageIndexMapping.get(mGroupModel.getLesPlanId() + "_" + pageNumber) : getPageNid(pageNumber);
        // False tells the caller no page has that number in the map.
        if (nodeId != null) {
            onBookmarkSelected(nodeId, new LPMeta("Page " + pageNumber, pageNumber));
        }
        return nodeId != null;
    }

    @Override
    public void onPageChanged(int page) {
        if (contentType == CONTENT_TYPE.OFFLINE_RESOURCES) {
            if (mOfflineGroup != null) {
                // Only the first resource records its last visited page, and only when its offline
                // group was found.
                allOfflineResources.get(0).setLastVisitedPage(page);
                PelnomexApp.getInstance().getUserResDaoSession().getOfflineResourceDao().update(allOfflineResources.get(0));
            }
        }
    }

    @Override
    public String getPageNid(int pageIndex) {
        if(mOfflineGroup!=null) {
            // For a plan id of 42 and page 3 the key is "42_3", whose value is that page's node
            // id.
            String key = String.format("%s_%d", (mOfflineGroup.getLessPlanId()), pageIndex);
            return pageIndexMapping.get(key);
        }

        return null;
    }

    private Bundle getArgs() {
        return contentActivity().getIntent().getExtras();
    }

    private PelnomexBaseActivity contentActivity() {
        // The cast follows the mode, so each mode must be hosted by its matching activity.
        return contentType == CONTENT_TYPE.LES_PLANS
                ? (LesPlanContentActivity) getActivity() : (OfflineContentActivity) getActivity();
    }

    private void updatePrevNextButtons() {
        // With 5 pages, position 4 hides only next; with a single page both buttons are hidden.
        if (currentPosition == pagerAdapter.getCount() - 1) btnNext.setVisibility(View.GONE);
        else btnNext.setVisibility(View.VISIBLE);

        if (currentPosition == 0) btnPrev.setVisibility(View.GONE);
        else btnPrev.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Both stay empty when no group model is set.
        String groupId = "";
        String openedComponentNid = "";

        // current unit or lesson info
        if (contentType == CONTENT_TYPE.LES_PLANS) {
            openedComponentNid = allChildNodes.get(position).getId();

            if (mGroupModel != null) {
                groupId = mGroupModel.getId();
            }
        } else if (contentType == CONTENT_TYPE.OFFLINE_RESOURCES) {
            openedComponentNid = allOfflineResources.get(position).getId();
            // Offline events use the resource id as group id too, the same id that selects the
            // offline group in onCreate.
            groupId = allOfflineResources.get(position).getId();
        }

        // pagination type, next or previous
        if (position > currentPosition) {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.NEXT_LU,
                    new Pair<>("groupId", groupId), new Pair<>("luNid", openedComponentNid));
        } else if (position < currentPosition) {
            UsageHandler.eventClickedOn(UsageHandler.CLICK_EVENT_TITLE.PREVIOUS_LU,
                    new Pair<>("groupId", groupId), new Pair<>("luNid", openedComponentNid));
        }

        // Updated only after logging, since the comparison above needs the previous value.
        currentPosition = position;
        updateTitle();
        updatePrevNextButtons();

        //Report that the selected node is changed
        if (mOnLPNodeChangeListener != null) {
            mOnLPNodeChangeListener.onLPNodeChanged(openedComponentNid);
        }
    }

    private void updateTitle() {
        String title = "";
        if (contentType == CONTENT_TYPE.LES_PLANS) {
            // currentPosition must be a valid index into the current mode's list.
            title = allChildNodes.get(currentPosition).getName();
        } else if (contentType == CONTENT_TYPE.OFFLINE_RESOURCES) {
            title = allOfflineResources.get(currentPosition).getName();
        }

        contentActivity().setTitle(title);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // The video's media controller is hidden as soon as a drag starts, before the page
            // leaves the screen.
            if (pagerAdapter.getPrimaryFragment() instanceof LPVideoFragment) {
                ((LPVideoFragment) pagerAdapter.getPrimaryFragment()).hideMediaController();
            }
        }
    }

    @Override
    public boolean isAutoplayEnabled() {
        return isAutoplayEnabled;
    }

    CompoundButton.OnCheckedChangeListener onAutoplayChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isAutoplayEnabled = isChecked;
            // Uses the group id, which only LES_PLANS has; offline screens hide this switch.
            AutoPlayStatusManager.updateStatus(getActivity(), mGroupModel.getId(), isChecked);
        }
    };

    @Override
    public void onPlaybackCompleted() {
        // Stops at the last page; with 3 pages, finishing the video at index 2 leaves the pager
        // where it is.
        if (isAutoplayEnabled && currentPosition < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(++currentPosition, true);
        }
    }

    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Next is hidden on the last page, so the increment stays within the adapter's count.
            viewPager.setCurrentItem(++currentPosition);
        }
    };

    private View.OnClickListener onPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prev is hidden on the first page, so the index never goes below zero here.
            viewPager.setCurrentItem(--currentPosition);
        }
    };

    /**
     * The mode passed in the PARAM_LP_CONTENT_TYPE extra.
     */
    public enum CONTENT_TYPE {
        LES_PLANS,
        OFFLINE_RESOURCES;
    }

    /**
     * Told the node id of each page selected after the first; the start page set in loadResources
     * is not reported.
     */
    public interface OnLPNodeChangeListener {
        void onLPNodeChanged(String nodeId);
    }
}
