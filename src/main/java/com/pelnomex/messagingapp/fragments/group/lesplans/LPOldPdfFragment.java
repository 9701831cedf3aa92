/*
 * Shows a lesson-plan PDF inside a WebView that loads the JavaScript viewer bundled in the app
 * assets, passing the PDF location and start page as query parameters. Loading waits until both
 * onCreateView and setUserVisibleHint(true) have run, with canLoadPdf as the gate. Online, the
 * signed URL arrives in onSignedUrlSuccess; offline, the decrypted file path arrives in
 * onDecryptCompleted. The viewer reports its page count back through JsPdfInterface, which hands
 * off to mHandler to update the toolbar and mark the content loaded. Page moves from the buttons,
 * swipes or the page field all go through showPage, which renders the page in JavaScript and
 * reports usage events.
 */
package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.activities.PelnomexBaseActivity;
import com.pelnomex.messagingapp.app.PelnomexApp;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.fragments.group.chat.AudioPlaybackDialogFragment;
import com.pelnomex.messagingapp.providers.GroupProvider;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;
import com.pelnomex.messagingapp.utils.widgets.PdfWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Lesson fragment for Lessonplan pdf, rendered with the web pdf viewer in the assets.
 */

public class LPOldPdfFragment extends LuContentFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, GroupProvider.AddVoiceNoteResultListener,
        GroupProvider.LoadVoiceNotesResultListener, AudioPlaybackDialogFragment.PlaybackListener {

    private static final String TAG = LPOldPdfFragment.class.getSimpleName();

    // Message sent by the JS interface once the total page count is known
    private static final int MSG_SET_TOTAL_PAGE = 512;

    private ImageButton ibtnBookmark;
    private EditText etPageNo;
    private PdfWebView webView;
    private boolean isPaused;
    /**
     * The page count the viewer reports, which stays 0 until then. While it is 0, showNextPage
     * cannot advance and offline page entry accepts no number.
     */
    private int totalPages;
    private TextView tvTotalPages;
    private View pdfToolbar;
    private TextView tvPageNoLable;
    /**
     * Set by whichever of onCreateView or setUserVisibleHint(true) runs first, so the second of
     * them calls loadPdf. The PDF is fetched only once the view exists and the page is visible.
     */
    private boolean canLoadPdf;
    private GestureDetectorCompat mGestureDetectorCompat;

    /**
     * The PDF location is appended as the value of the file parameter, which is why callers
     * URL-encode it first.
     */
    private final String PDF_VIEWER_PATH = "file:///android_asset/pdfviewer/index.html?file=";
    private final String PDF_PAGE_NO = "pageNo=";
    private final String JS_INTERFACE_NAME = "androidPdfInterface";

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

        View rootView = inflater.inflate(R.layout.fragment_lppdfold, container, false);

        if(PelnomexApp.userModel() == null) {
            return rootView;    // No signed-in user: leave the view empty
        }

        webView = rootView.findViewById(R.id.webview);

        if (isOfflineViewing) {
            webView.setCanScrollLeft(true);
            webView.setCanScrollRight(true);
        } else {
            webView.setCanScrollLeft(false);
            webView.setCanScrollRight(false);
        }

        pdfToolbar = rootView.findViewById(R.id.pdf_toolbar);

        mGestureDetectorCompat = new GestureDetectorCompat(getActivity(), gestureListener);
        // A touch is withheld from the WebView only when the detector reports it handled, so
        // ordinary scrolling and pinch zoom still reach the viewer.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetectorCompat.onTouchEvent(event);
            }
        });

        ibtnBookmark = rootView.findViewById(R.id.ibtn_bookmark);
        ibtnBookmark.setOnClickListener(this);

        rootView.findViewById(R.id.ibtn_next).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_prev).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_zoom_in).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_zoom_out).setOnClickListener(this);
        etPageNo = rootView.findViewById(R.id.et_page);
        etPageNo.setText("" + currentPage);
        etPageNo.setOnEditorActionListener(this);

        tvTotalPages = rootView.findViewById(R.id.tv_total_pages);
        tvPageNoLable = rootView.findViewById(R.id.tv_pageno_label);

        // The viewer's JavaScript calls back through this name. The object is registered before
        // loadPdf can trigger loadUrl, since the WebView exposes an added interface only to pages
        // loaded afterwards.
        webView.addJavascriptInterface(new JsPdfInterface(mHandler), JS_INTERFACE_NAME);

        // For KEY_NOTES books the page-number label and field are hidden, so page moves then come
        // only from the buttons and swipes.
        if(bookType == Constants.LP_BOOK_TYPE.KEY_NOTES) {
            tvPageNoLable.setVisibility(View.GONE);
            etPageNo.setVisibility(View.GONE);
        }

        // If setUserVisibleHint(true) came first, it only armed the flag and the PDF loads here.
        // Otherwise this arms the flag for that later call.
        if (canLoadPdf) {
            loadPdf();
        } else {
            canLoadPdf = true;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateBookmarkState();
    }

    /**
     * Offline bookmarks are keyed by page number and online ones by nId, matching how onClick
     * writes them.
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
     * Moves to a given 1-based page. Unlike showNextPage and showPrevPage, it makes no bounds
     * check.
     */
    public void showPage(int position) {
        currentPage = position;
        showPage();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Each return to visibility calls loadPdf again. Once the content is loaded, that call
            // only reports STARTED instead of fetching again.
            if (canLoadPdf) {
                loadPdf();
            } else {
                canLoadPdf = true;
            }
        } else {
            // Leaving the page restores the controls so they show the next time it is seen.
            // FINISHED is reported only if loading had been armed, meaning the view was created or
            // the page had already been visible.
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
     * Loaded content only reopens the usage session. Otherwise the loader shows and loadContent is
     * given the PARAM_CONTENT_URL argument; mHandler hides the loader once the viewer reports its
     * page count.
     */
    private void loadPdf() {
        if (isLoaded()) {
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        } else {
            showLoader();
            String contentUrl = getArguments().getString("PARAM_CONTENT_URL");
            loadContent(contentUrl);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // PAUSED is sent only for the visible page, only after STARTED has gone out, and never
        // while the activity is finishing. isPaused makes onResume send RESUMED rather than a
        // second STARTED.
        if (getUserVisibleHint()) {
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
            // Without a pause, isStarted means STARTED was held back, for example by mHandler
            // while the fragment was not resumed, so it is sent now.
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
        setContentUrl(contentUrl);
        try {
            // The URL is encoded because it becomes the value of the viewer's file parameter,
            // where an unencoded & or ? would split the query. For example, "a/b.pdf" becomes
            // "a%2Fb.pdf". If encoding fails, the raw URL is used.
            contentUrl = URLEncoder.encode(contentUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Online, the viewer always opens at page 1. Example: the viewer path, then
        // "a%2Fb.pdf&pageNo=1".
        String pdfFullUrl = PDF_VIEWER_PATH + contentUrl + "&" + PDF_PAGE_NO + "1";
        webView.loadUrl(pdfFullUrl);
    }

    private class JsPdfInterface {
        private Handler handler;

        public JsPdfInterface(Handler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void setTotalPage(int totalPage) {
            totalPages = totalPage;
            handler.sendEmptyMessage(MSG_SET_TOTAL_PAGE);
        }
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        error.printStackTrace();
        // The offline case is recognised only by this exact message, compared ignoring case. Any
        // other error, including one with no message, gets the generic network alert, whose reload
        // button reruns loadPdf.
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
        try {
            // Offline, the viewer opens at pageIndex, the page this fragment was created for,
            // rather than at page 1.
            String pdfFullUrl = PDF_VIEWER_PATH + URLEncoder.encode(filePath, "utf-8") + "&" + PDF_PAGE_NO + pageIndex;
            webView.loadUrl(pdfFullUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_bookmark:
                boolean bookmarkState;
                if (isOfflineViewing) {
                    // The new state is the inverse of what the listener holds, not of the button's
                    // selected flag, so the button always ends up matching the stored bookmark.
                    // The base class onClick then also runs.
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

            case R.id.ibtn_next:
                showNextPage();
                break;

            case R.id.ibtn_prev:
                showPrevPage();
                break;

            case R.id.ibtn_zoom_in:
                webView.zoomIn();
                break;

            case R.id.ibtn_zoom_out:
                webView.zoomOut();
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    public boolean showNextPage() {
        // Bounded by the viewer's count. With totalPages 10, page 10 stays put and false is
        // returned.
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
            // Offline, out-of-range numbers such as 0 or totalPages + 1 are ignored without a
            // message, and the field is reset below.
            if (tempPageNo <= totalPages && tempPageNo >= 1) {
                currentPage = tempPageNo;
                showPage();
            }
        } else {
            // Online, the number goes to pageSearchListener, which returns whether it handled it.
            // A null listener or a false result shows the invalid-page toast instead.
            if(pageSearchListener != null && pageSearchListener.onPageSearch(tempPageNo)) {
                // The page search listener takes care of showing the page
            } else {
                PelnomexUtils.showToast(R.string.invalid_page_no, true);
            }
        }

        ((PelnomexBaseActivity) getActivity()).closeKeyboard(etPageNo);
        // The field always ends up showing currentPage, which offline is the page just rendered.
        etPageNo.setText(""+currentPage);

        // Returning false leaves the editor action unconsumed, so the keyboard's default handling
        // still runs.
        return false;
    }

    private void showPage() {
        // Asks the loaded viewer page to draw the 1-based currentPage. The page field, bookmark
        // and listener are then synced to it.
        webView.loadUrl("javascript:renderPage("+currentPage+")");
        etPageNo.setText(""+currentPage);
        updateBookmarkState();
        pageSearchListener.onPageChanged(currentPage);

        if (isOfflineViewing) {
            // Offline, each page is reported as its own item: FINISHED for the page left, then
            // STARTED once nId has moved to the new page, since every page has its own node id.
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
            nId = pageSearchListener.getPageNid(currentPage);
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
        }

        // SEEK goes last, after nId may have moved and the voice-note UI has switched to the new
        // page.
        prepareCurrentPageVoiceNoteUI();
        sendLuEvent(UsageHandler.LU_EVENT_TITLE.SEEK, currentPage);
    }

    private void switchReadingMode() {
        if(isControlsShowing){
            hideControls();
        }else{
            showControls();
        }
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        // Distances are in pixels and velocities in pixels per second, as GestureDetector reports
        // them.
        private final int SWIPE_MIN_DISTANCE = 100;
        private final int SWIPE_THRESHOLD_VELOCITY = 800;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            switchReadingMode();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Multi-finger or incomplete gestures are not page turns.
            if(e1 == null || e2 == null ||
                    e1.getPointerCount() > 1 || e2.getPointerCount() > 1){
                return false;
            }

            // While the page is zoomed, flings are left to the WebView.
            if(webView.isZoomed()){
                return false;
            }

            // Motion that is more vertical than horizontal counts as scrolling, not a page turn.
            if(Math.abs(e1.getX() - e2.getX()) < Math.abs(e1.getY() - e2.getY())){
                return false;
            }

            try {
                //right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showNextPage();
                    return true;
                }

                //left to right swipe
                if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showPrevPage();
                    return true;
                }
            } catch (Exception e) {

            }
            return false;
        }
    };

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

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, so this
     * work leaves the JavaScript thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message may arrive after the fragment was detached. In that case only the loader
            // is hidden.
            if(isAdded()) {
                etPageNo.setText("" + currentPage);
                tvTotalPages.setText(String.format(getString(R.string.total_pages_), totalPages));
                length = totalPages;
                // STARTED goes out now if the fragment is resumed. Otherwise isStarted lets
                // onResume send it. setLoaded(true) makes later loadPdf calls only report STARTED.
                if (isResumed()) {
                    sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
                } else {
                    isStarted = true;
                }
                setLoaded(true);
            }

            hideLoader();
        }
    };
}
