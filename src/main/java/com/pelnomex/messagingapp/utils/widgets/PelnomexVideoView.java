/*
 * VideoView that tells an optional listener about each pause, start and seek, right after the
 * platform call returns.
 */
package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class PelnomexVideoView extends VideoView {

    /**
     * Holds one listener at a time; a new one replaces the old. Null means no notifications.
     */
    private PlaybackListener mListener;

    public interface PlaybackListener {
        void onPaused();

        void onPlaying();

        void onSeekTo(int pos);
    }

    public PelnomexVideoView(Context context) {
        super(context);
    }

    public PelnomexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PelnomexVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlaybackListener(PlaybackListener mListener){
        this.mListener = mListener;
    }

    @Override
    public void pause() {
        // The listener is called after super.pause() on every call, even if playback was already
        // paused.
        super.pause();
        if (mListener != null)
            mListener.onPaused();
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null)
            mListener.onPlaying();
    }

    @Override
    public void seekTo(int pos) {
        // pos is in milliseconds and is passed to the listener unchanged.
        super.seekTo(pos);
        if (mListener != null)
            mListener.onSeekTo(pos);
    }
}
