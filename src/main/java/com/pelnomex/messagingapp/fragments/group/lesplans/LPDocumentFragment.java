package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * Lesson fragment for an HTML document <br><strong>param - PARAM_CONTENT_URL</strong>. A full URL
 * is shown as it is; anything else is signed first, as LPVideoFragment does.
 */
public class LPDocumentFragment extends LuContentFragment {

    private static final String TAG = LPDocumentFragment.class.getSimpleName();

    private WebView webView;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.html.toString();

        View view = inflater.inflate(R.layout.fragment_lpdocument, container, false);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());

        url = getArguments().getString("PARAM_CONTENT_URL");
        if (URLUtil.isValidUrl(url))
            showDocument(url);
        else
            loadContent(url);

        return view;
    }

    @Override
    public void onSignedUrlSuccess(String signedUrl) {
        hideLoader();
        // The page may have been left while the url was signed; it is not started then.
        if (getView() != null)
            showDocument(signedUrl);
    }

    @Override
    public void onSignedUrlError(VolleyError error) {
        hideLoader();
        if (error.getMessage() != null && error.getMessage().equalsIgnoreCase("Device Offline")) {
            showOfflineAlert();
        } else {
            PelnomexUtils.showNetworkErrorAlert(networkAlertReloadClickListener, networkAlertCancelClickListener);
        }
    }

    private void showDocument(String documentUrl) {
        setContentUrl(documentUrl);
        webView.loadUrl(documentUrl);
        setLoaded(true);
        if (getUserVisibleHint() && !isStarted)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Time on the page counts while it is shown: started once the document is there, finished
        // when the page is left.
        if (!isVisibleToUser)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        else if (isLoaded() && !isStarted)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            loadContent(url);
        }
    };
}
