/*
 * Wraps the platform AudioFocusRequest.Builder constructor and returns a new builder for the given
 * focus gain.
 */
package com.bellenor.zhuobo;

/**
 * AudioFocusRequest.Builder construction.
 */
public abstract class AudioFocusHelper {
    public static android.media.AudioFocusRequest.Builder createFocusRequestBuilder(int focusGain) {
        return new android.media.AudioFocusRequest.Builder(focusGain);
    }
}
