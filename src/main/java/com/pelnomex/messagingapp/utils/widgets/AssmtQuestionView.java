/*
 * Card that shows one question: a numbered circle and the question content in a PelnomexWebView,
 * with a progress spinner while the page loads. setInfo fills both parts. The WebViewClient hides
 * the web view and shows the spinner when a page starts, and reverses this when it finishes.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;

import com.pelnomex.messagingapp.R;

public class AssmtQuestionView extends CardView {

    private ProgressBar progressBar;
    private PelnomexWebView wvQuestion;
    private AssmtQuesNoView tvQuesNo;
    /**
     * Field initializers run before the constructor body, so the client exists when init attaches
     * it. Its callbacks use views that init assigns.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // INVISIBLE keeps the web view's space in the layout while the spinner shows.
            wvQuestion.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            wvQuestion.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
            super.onPageFinished(view, url);
        }
    };

    public AssmtQuestionView(Context context) {
        super(context);
        init();
    }

    public AssmtQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AssmtQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.item_assmt_question, this);
        tvQuesNo = findViewById(R.id.qv_ques_no);
        // Fixed 13sp text size, set in code whatever the layout says.
        tvQuesNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        progressBar = findViewById(R.id.progress_bar);
        wvQuestion = findViewById(R.id.wv_question);
        wvQuestion.setWebViewClient(webViewClient);
    }

    public void setInfo(int quesNo, String question, AssmtQuesNoView.THEME theme) {
        // quesNo is zero-based, so 0 is shown as "1".
        tvQuesNo.setText(Integer.toString(quesNo + 1));
        wvQuestion.loadData(question);
        tvQuesNo.setTheme(theme);
    }

    /**
     * Only recolors the number circle; the loaded question is left as it is.
     */
    public void updateTheme(AssmtQuesNoView.THEME theme) {
        tvQuesNo.setTheme(theme);
    }
}
