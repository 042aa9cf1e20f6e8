/*
 * Lets the game hand the SDK a source it can call for the current screen as a Bitmap.
 */
package com.dalterio.msdk.platform.api;

import android.graphics.Bitmap;

/**
 * The game's screen capture source, handed in through {@link PlatformCore#setmScreenCaptureDrawable}.
 */
public interface ScreenCaptureDrawable {

    Bitmap captureImage();
}
