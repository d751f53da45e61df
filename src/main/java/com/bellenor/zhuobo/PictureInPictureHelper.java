/*
 * Returns a new, empty platform PictureInPictureParams.Builder for callers to configure and build.
 */
package com.bellenor.zhuobo;

/**
 * PictureInPictureParams.Builder construction.
 */
public abstract class PictureInPictureHelper {
    public static android.app.PictureInPictureParams.Builder createPipParamsBuilder() {
        return new android.app.PictureInPictureParams.Builder();
    }
}
