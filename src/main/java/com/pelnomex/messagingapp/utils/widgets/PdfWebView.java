package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for the pdf.js page viewer: horizontal scrolling can be switched off, so flings turn
 * pages instead of panning.
 */
public class PdfWebView extends WebView {

    private boolean canScrollLeft = true;
    private boolean canScrollRight = true;

    public PdfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrollLeft(boolean canScrollLeft) {
        this.canScrollLeft = canScrollLeft;
    }

    public void setCanScrollRight(boolean canScrollRight) {
        this.canScrollRight = canScrollRight;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return (direction < 0 ? canScrollLeft : canScrollRight) && super.canScrollHorizontally(direction);
    }

    /**
     * Zoomed in beyond the page-fit scale.
     */
    public boolean isZoomed() {
        return canZoomOut();
    }
}
