/*
 * Shows a lesson-plan PDF in a PDFViewPager, one pager item per page. Online, onSignedUrlSuccess
 * downloads the signed URL into a cache file named by nId and sets a PDFPagerAdapter on it.
 * Offline, onDecryptCompleted sets the adapter on the decrypted file and opens at the current
 * page. Loading waits until both onCreateView and setUserVisibleHint(true) have run, with
 * canLoadPdf as the gate. Moves made in code go through showPage and swipes arrive in
 * onPageSelected; both end in updatePageChanged, which syncs the page field, bookmark and
 * voice-note UI and reports usage events.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.DownloadPdfTask;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;

import java.io.File;

/**
 * Lesson fragment for Lessonplan pdf, shown with the PDFViewPager library.
 */

public class LPPdfFragment extends LuContentFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, GroupProvider.AddVoiceNoteResultListener,
        GroupProvider.LoadVoiceNotesResultListener, AudioPlaybackDialogFragment.PlaybackListener {

    private static final String TAG = LPPdfFragment.class.getSimpleName();

    private ImageButton ibtnBookmark;
    private EditText etPageNo;
    private PDFViewPager pdfViewPager;
    private boolean isPaused;
    /**
     * Set from the adapter's item count in onDecryptCompleted. It bounds showNextPage and offline
     * page entry.
     */
    private int totalPages;
    private View pdfToolbar;
    /**
     * Set by whichever of onCreateView or setUserVisibleHint(true) runs first, so the second of
     * them calls loadPdf.
     */
    private boolean canLoadPdf;
    private GestureDetectorCompat mGestureDetectorCompat;
    /**
     * Kept in a field so the download callback opens the same file the download wrote.
     */
    private String pdfDownloadPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts at the page this fragment was created for. Offline, each page has its own nId,
        // which is looked up from that page number.
        currentPage = pageIndex;
        if(isOfflineViewing) {
            nId = pageSearchListener.getPageNid(currentPage);
        }
        luType = Constants.CHAT_DATA_TYPE.pdf.toString();

        View rootView = inflater.inflate(R.layout.fragment_lppdf, container, false);

        if(PelnomexApp.userModel() == null) {
            return rootView;    // No signed-in user: leave the view empty
        }

        pdfViewPager = rootView.findViewById(R.id.pdfViewPager);

        pdfToolbar = rootView.findViewById(R.id.pdf_toolbar);

        ibtnBookmark = rootView.findViewById(R.id.ibtn_bookmark);
        ibtnBookmark.setOnClickListener(this);

        etPageNo = rootView.findViewById(R.id.et_page);
        etPageNo.setText("" + currentPage);
        etPageNo.setOnEditorActionListener(this);

        // For KEY_NOTES books the page-number field is hidden.
        if(bookType == Constants.LP_BOOK_TYPE.KEY_NOTES) {
            etPageNo.setVisibility(View.GONE);
        }

        // Voice-note views are bound here, and updatePageChanged refreshes them for each new page.
        setupVoiceNoteUI(rootView);

        // If setUserVisibleHint(true) came first, it only armed the flag and the content loads
        // here. Otherwise this arms the flag for that later call.
        if (canLoadPdf) {
            loadPdf();
        } else {
            canLoadPdf = true;
        }

        pdfViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Pager positions are 0-based and pages 1-based, so item 0 is page 1. A move made
                // by showPage or by opening at the page last read has set currentPage already, and
                // showPage reports it itself.
                if (currentPage != position + 1) {
                    currentPage = position + 1;
                    updatePageChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the adapter releases the open pdf. There is no adapter if no pdf was loaded yet,
        // and no pager without a signed-in user.
        if(pdfViewPager != null && pdfViewPager.getAdapter() != null) {
            ((PDFPagerAdapter)pdfViewPager.getAdapter()).close();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateBookmarkState();
    }

    /**
     * Offline bookmarks are keyed by page number and online ones by nId, matching onClick.
     */
    public void updateBookmarkState() {
        // Without a signed-in user onCreateView left the view empty, with no bookmark button.
        if (ibtnBookmark == null)
            return;
        if (isOfflineViewing) {
            ibtnBookmark.setSelected(bookmarkStateListener.isBookmarked(currentPage));
        } else {
            ibtnBookmark.setSelected(bookmarkStateListener.isBookmarked(nId));
        }
    }

    /**
     * Moves to a given 1-based page with no bounds check.
     */
    public void showPage(int position) {
        currentPage = position;
        showPage();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Each return to visibility calls loadPdf again. Once the content is loaded, that call
            // only reports STARTED.
            if (canLoadPdf) {
                loadPdf();
            } else {
                canLoadPdf = true;
            }
        } else {
            // Leaving the page restores the controls for the next visit. FINISHED is reported only
            // if loading had been armed.
            if(!isControlsShowing) {
                showControls();
            }

            if (canLoadPdf) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            }
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loaded content only reports STARTED. Otherwise loadContent is given the PARAM_CONTENT_URL
     * argument.
     */
    private void loadPdf() {
        if (isLoaded()) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        } else {
            String contentUrl = getArguments().getString("PARAM_CONTENT_URL");
            loadContent(contentUrl);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            // PAUSED is sent only for the visible page, after STARTED, and not while the activity
            // finishes. isPaused turns the next onResume into RESUMED.
            if (!getActivity().isFinishing() && isStarted) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.PAUSED);
                isPaused = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            if (isPaused) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.RESUMED);
                isPaused = false;
            } else if (isStarted) {
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
            }
        }
    }

    @Override
    public void onSignedUrlSuccess(String contentUrl) {
        // The page may have been left while the url was signed.
        if (getView() == null)
            return;
        setContentUrl(contentUrl);

        // Each unit has its own file in the cache directory, named by its node id, so a download
        // for another page cannot overwrite the pdf this page shows.
        pdfDownloadPath = getContext().getCacheDir().getAbsolutePath() + File.separator + nId + ".pdf";
        // Download pdf and load into pdfviewerpager
        DownloadPdfTask task = new DownloadPdfTask(contentUrl, pdfDownloadPath, new DownloadPdfTask.DownloadPdfListener() {

            @Override
            public void onDownloadSuccess() {
                // The loader is hidden before the view check, so it goes away even when the page
                // was already left.
                hideLoader();
                // The page may have been left while the pdf downloaded.
                if (getView() == null)
                    return;
                // STARTED is reported when the file is ready. Unlike the offline path, no
                // setCurrentItem follows the new adapter.
                sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                pdfViewPager.setAdapter(new PDFPagerAdapter(getContext(), pdfDownloadPath));
            }

            @Override
            public void onDownloadFailed() {
                hideLoader();
                // A failed download only shows a toast. Nothing here retries it.
                PelnomexUtils.showToast(R.string.error_download_pdf, true);
            }
        });

        task.execute();
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        error.printStackTrace();
        // Only this exact message, ignoring case, counts as offline. Other errors, including one
        // with no message, get the network alert whose reload reruns loadPdf.
        if(error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    @Override
    public void onDecryptCompleted(boolean isSuccess, String fileName, String filePath) {
        super.onDecryptCompleted(isSuccess, fileName, filePath);
        // A failed decryption has no file to show; super's dialog leaves the screen.
        if (!isSuccess)
            return;
        // STARTED is reported once the file is decrypted, as it is online once it is downloaded. A
        // file decrypted before the page resumes is left for onResume to report, once.
        if (isResumed())
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        else
            isStarted = true;
        // The adapter opens the decrypted file directly, with no download step.
        pdfViewPager.setAdapter(new PDFPagerAdapter(getContext(), filePath));
        // Opens at the page last read (pages are 1-based, pager items 0-based).
        pdfViewPager.setCurrentItem(currentPage - 1, false);
        // Read after the adapter is set, as one pager item per PDF page.
        totalPages = pdfViewPager.getAdapter().getCount();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_bookmark:
                boolean bookmarkState;
                if (isOfflineViewing) {
                    // The new state inverts what the listener holds, not the button's flag, so the
                    // button ends up matching the stored bookmark.
                    bookmarkState = !bookmarkStateListener.isBookmarked(currentPage);
                } else {
                    bookmarkState = !bookmarkStateListener.isBookmarked(nId);
                }
                ibtnBookmark.setSelected(bookmarkState);
                if (isOfflineViewing) {
                    bookmarkStateListener.updateBookmark(currentPage, bookmarkState);
                } else {
                    bookmarkStateListener.updateBookmark(nId, bookmarkState);
                }
                super.onClick(view);
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    public boolean showNextPage() {
        // With totalPages 12, page 12 stays put and false is returned.
        if (currentPage < totalPages){
            currentPage++;
            showPage();
            return true;
        }
        return false;
    }

    public boolean showPrevPage() {
        // Pages are 1-based, so page 1 is the lower limit.
        if (currentPage > 1){
            currentPage --;
            showPage();
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

        // An empty field is refilled with the current page and no move happens.
        if(textView.getText().toString().isEmpty()){
            textView.setText(""+currentPage);
            return false;
        }

        int tempPageNo;
        try {
            tempPageNo = Integer.parseInt(textView.getText().toString());
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            PelnomexUtils.showToast(R.string.invalid_page_no, true);
            etPageNo.setText(""+currentPage);
            return false;
        }

        if (isOfflineViewing) {
            // Offline, numbers outside 1 to totalPages are ignored without a message.
            if (tempPageNo <= totalPages && tempPageNo >= 1) {
                currentPage = tempPageNo;
                showPage();
            }
        } else {
            // Online, the number goes to pageSearchListener. A null listener or a false result
            // shows the invalid-page toast.
            if(pageSearchListener != null && pageSearchListener.onPageSearch(tempPageNo)) {
                // The page search listener takes care of showing the page
            } else {
                PelnomexUtils.showToast(R.string.invalid_page_no, true);
            }
        }

        ((PelnomexBaseActivity) getActivity()).closeKeyboard(etPageNo);
        // The field always ends up showing currentPage.
        etPageNo.setText(""+currentPage);

        // Returning false leaves the editor action unconsumed for the keyboard's default handling.
        return false;
    }

    private void showPage() {
        // Example: currentPage 3 scrolls smoothly to item 2. onPageSelected(2) finds 3 == 2 + 1
        // and skips, so the move is reported once, on the next line.
        pdfViewPager.setCurrentItem(currentPage - 1, true);
        updatePageChanged();
    }

    /**
     * The single reporting path for both code-driven moves and swipes.
     */
    private void updatePageChanged() {
        etPageNo.setText("" + currentPage);
        updateBookmarkState();
        pageSearchListener.onPageChanged(currentPage);

        if (isOfflineViewing) {
            // Offline, each page is reported as its own item: FINISHED for the page left, then
            // STARTED once nId has moved to the new page, since every page has its own node id.
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            nId = pageSearchListener.getPageNid(currentPage);
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }

        prepareCurrentPageVoiceNoteUI();
        // SEEK goes last, after nId and the voice-note UI have moved to the new page.
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, currentPage);
    }

    private void switchReadingMode() {
        // Flips between showing and hiding the controls, the toolbar included.
        if(isControlsShowing){
            hideControls();
        }else{
            showControls();
        }
    }

    @Override
    protected void showControls() {
        super.showControls();
        // The toolbar's visibility follows the base class controls, both ways.
        pdfToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideControls() {
        super.hideControls();
        pdfToolbar.setVisibility(View.GONE);
    }

    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Reruns loadPdf, which fetches again unless the content is already loaded.
            loadPdf();
        }
    };
}
