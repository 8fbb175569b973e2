package com.jjoe64.graphview;

import android.graphics.Bitmap;

public class ImageUtil {

    /**
     * The bitmap scaled to w x h pixels (rounded).
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float w, float h) {
        return Bitmap.createScaledBitmap(bitmap, Math.round(w), Math.round(h), true);
    }
}
