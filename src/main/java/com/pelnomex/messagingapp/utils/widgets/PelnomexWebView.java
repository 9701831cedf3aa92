package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView for the HTML of questions and options. A tap on the content is reported to the click
 * listener, because a WebView does not pass taps on to its parent's click listener.
 */
public class PelnomexWebView extends WebView {

    private OnClickListener clickListener;
    private GestureDetector gestureDetector;

    public PelnomexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick();
                }
                return false;
            }
        });
    }

    public void loadData(String html) {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public interface OnClickListener {
        void onClick();
    }
}
