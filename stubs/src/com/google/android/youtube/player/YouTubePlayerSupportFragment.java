// Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment (YouTube Android Player API, not
// served by any registry), built on the androidx Fragment so that a layout can name it. Its view is a
// YouTubePlayerView; initialize() answers with a player that plays no real video but reports the playback of a
// 60-second one to the app's listeners: loadVideo -> onLoading, onLoaded, onVideoStarted, onPlaying, and
// onStopped, onVideoEnded when the time is up; a tap on the view pauses (onPaused) or resumes (onPlaying).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new YouTubePlayerView(inflater.getContext());
    }

    /**
     * The developer key is ignored, and onInitializationSuccess is always posted, never
     * onInitializationFailure; the library checks the key and the installed YouTube service and
     * can fail, for example with SERVICE_MISSING.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final Player player = new Player();
        if (getView() != null) {
            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player.mPlaying)
                        player.pause();
                    else
                        player.play();
                }
            });
        }
        player.mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    private static final class Player implements YouTubePlayer {
        private static final int DURATION_MILLIS = 60000;

        final Handler mHandler = new Handler(Looper.getMainLooper());
        private OnFullscreenListener mFullscreenListener;
        private PlaybackEventListener mPlaybackListener;
        private PlayerStateChangeListener mStateListener;
        private String mVideoId;
        private boolean mReleased;
        private boolean mFullscreen;
        boolean mPlaying;
        private int mPositionMillis;
        private long mPlayingSince;

        private final Runnable mEnd = new Runnable() {
            @Override
            public void run() {
                mPositionMillis = DURATION_MILLIS;
                mPlaying = false;
                if (mPlaybackListener != null)
                    mPlaybackListener.onStopped();
                if (mStateListener != null)
                    mStateListener.onVideoEnded();
            }
        };

        // Runs the call on the main thread later, unless the player has been released by then.
        private void report(final Runnable call) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mReleased)
                        call.run();
                }
            });
        }

        private void checkNotReleased() {
            if (mReleased)
                throw new IllegalStateException("This YouTubePlayer has been released");
        }

        @Override
        public void loadVideo(final String videoId) {
            checkNotReleased();
            mHandler.removeCallbacks(mEnd);
            mVideoId = videoId;
            mPositionMillis = 0;
            mPlaying = false;
            // The events come in one burst with no network wait, and onAdStarted, onBuffering and
            // onError are never raised here, though the library raises them.
            report(new Runnable() {
                @Override
                public void run() {
                    if (mStateListener != null) {
                        mStateListener.onLoading();
                        mStateListener.onLoaded(videoId);
                    }
                    startPlaying();
                    if (mStateListener != null)
                        mStateListener.onVideoStarted();
                    if (mPlaybackListener != null)
                        mPlaybackListener.onPlaying();
                }
            });
        }

        private void startPlaying() {
            mPlaying = true;
            mPlayingSince = SystemClock.uptimeMillis();
            mHandler.postDelayed(mEnd, DURATION_MILLIS - mPositionMillis);
        }

        @Override
        public void play() {
            checkNotReleased();
            if (mVideoId == null || mPlaying)
                return;
            if (mPositionMillis >= DURATION_MILLIS)
                mPositionMillis = 0;
            startPlaying();
            report(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackListener != null)
                        mPlaybackListener.onPlaying();
                }
            });
        }

        @Override
        public void pause() {
            checkNotReleased();
            if (!mPlaying)
                return;
            mPositionMillis = getCurrentTimeMillis();
            mPlaying = false;
            mHandler.removeCallbacks(mEnd);
            report(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackListener != null)
                        mPlaybackListener.onPaused();
                }
            });
        }

        @Override
        public void release() {
            mReleased = true;
            mPlaying = false;
            mHandler.removeCallbacks(mEnd);
        }

        @Override
        public void setFullscreen(final boolean fullscreen) {
            checkNotReleased();
            if (fullscreen == mFullscreen)
                return;
            // Only the listener hears of the change, and nothing on screen changes, unlike the
            // library, which switches the view to fullscreen.
            mFullscreen = fullscreen;
            report(new Runnable() {
                @Override
                public void run() {
                    if (mFullscreenListener != null)
                        mFullscreenListener.onFullscreen(fullscreen);
                }
            });
        }

        @Override
        public void setFullscreenControlFlags(int controlFlags) {
            // The flags are dropped here, while the library uses them to decide how fullscreen is
            // handled, such as whether the app lays out the view itself.
            checkNotReleased();
        }

        @Override
        public void seekToMillis(final int milliSeconds) {
            checkNotReleased();
            mPositionMillis = Math.max(0, Math.min(milliSeconds, DURATION_MILLIS));
            if (mPlaying) {
                mHandler.removeCallbacks(mEnd);
                startPlaying();
            }
            report(new Runnable() {
                @Override
                public void run() {
                    if (mPlaybackListener != null)
                        mPlaybackListener.onSeekTo(milliSeconds);
                }
            });
        }

        @Override
        public int getCurrentTimeMillis() {
            checkNotReleased();
            if (!mPlaying)
                return mPositionMillis;
            return (int) Math.min(DURATION_MILLIS, mPositionMillis + SystemClock.uptimeMillis() - mPlayingSince);
        }

        @Override
        public int getDurationMillis() {
            checkNotReleased();
            return mVideoId == null ? 0 : DURATION_MILLIS;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            checkNotReleased();
            mFullscreenListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            checkNotReleased();
            mPlaybackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            checkNotReleased();
            mStateListener = listener;
        }
    }
}
