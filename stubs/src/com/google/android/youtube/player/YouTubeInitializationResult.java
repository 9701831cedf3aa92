// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (YouTube Android Player API, not
// served by any registry). The stand-in always initializes successfully.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR
}
