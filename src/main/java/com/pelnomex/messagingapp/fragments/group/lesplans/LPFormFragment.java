package com.pelnomex.messagingapp.fragments.group.lesplans;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelnomex.messagingapp.R;
import com.pelnomex.messagingapp.fragments.base.LuContentFragment;
import com.pelnomex.messagingapp.providers.UsageHandler;
import com.pelnomex.messagingapp.utils.Constants;
import com.pelnomex.messagingapp.utils.PelnomexUtils;

/**
 * Lesson fragment for a web form <br><strong>params - PARAM_CONTENT_URL</strong> (relative path),
 * PARAM_TEMPLATE_ID, PARAM_IS_MEMBER_ONLY_FORM, PARAM_IS_USER_MEMBER. A members-only form is not
 * shown to admins. The page reports its steps through the JS interface "androidFormInterface".
 */
public class LPFormFragment extends LuContentFragment {

    private static final String TAG = LPFormFragment.class.getSimpleName();
    private static final String JS_INTERFACE_NAME = "androidFormInterface";

    private WebView webView;
    private String url;
    private String templateId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        luType = Constants.CHAT_DATA_TYPE.form.toString();

        View view = inflater.inflate(R.layout.fragment_lpform, container, false);
        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new FormInterface(), JS_INTERFACE_NAME);

        url = getArguments().getString("PARAM_CONTENT_URL");
        templateId = getArguments().getString("PARAM_TEMPLATE_ID");

        if (getArguments().getBoolean("PARAM_IS_MEMBER_ONLY_FORM") && !getArguments().getBoolean("PARAM_IS_USER_MEMBER")) {
            webView.setVisibility(View.GONE);
            TextView tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setText(R.string.member_form_error);
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            loadContent(url);
        }

        return view;
    }

    @Override
    public void onSignedUrlSuccess(String signedUrl) {
        hideLoader();
        // The page may have been left while the url was signed; it is not started then.
        if (getView() == null)
            return;
        setContentUrl(signedUrl);
        webView.loadUrl(signedUrl);
        setLoaded(true);
        sendFormEvent(UsageHandler.FORM_EVENT_TITLE.LOADED.toString(), templateId);
        if (getUserVisibleHint() && !isStarted)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Time on the page counts while it is shown: started once the form is there, finished
        // when the page is left.
        if (!isVisibleToUser)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.FINISHED);
        else if (isLoaded() && !isStarted)
            sendLuEvent(UsageHandler.LU_EVENT_TITLE.STARTED);
    }

    /**
     * Called by the form page, off the main thread: title is a FORM_EVENT_TITLE wire name
     * (e.g. "formSubmittedSuccessfully"), formData a JSON object string or null.
     */
    private class FormInterface {
        @JavascriptInterface
        public void formEvent(final String title, final String formData) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendFormEvent(title, templateId, formData);
                }
            });
        }
    }

    public DialogInterface.OnClickListener networkAlertReloadClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            loadContent(url);
        }
    };
}
