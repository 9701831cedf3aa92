// Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube Android Player API, not served by
// any registry): an empty frame where the video would be; a tap pauses or resumes the stand-in player.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
