/*
 * Wraps a bitmap as a paint shader tiled in both directions, with the global alpha applied to the
 * paint.
 */
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * A pattern: its bitmap, repeated.
 */
public class CanvasPattern {
    private final Bitmap mBitmap;

    public CanvasPattern(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public CanvasPattern(CanvasPattern that) {
        // Takes a mutable copy of the bitmap in its own config, so the two patterns never share
        // pixels.
        mBitmap = that.mBitmap.copy(that.mBitmap.getConfig(), true);
    }

    public void apply(Paint paint, final float globalAlpha) {
        paint.setShader(new BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        // Unlike the gradient, alpha goes on the paint itself: 0.5 gives 128.
        paint.setAlpha((int) (255 * globalAlpha + 0.5f));
    }
}
