/*
 * Holds a linear gradient's end points and stops, and installs them on a Paint as an Android
 * LinearGradient shader, folding a global alpha into each stop colour.
 */
package org.cocos2dx.lib;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * A linear gradient: its end points and its colour stops.
 */
public class CanvasGradient {
    private final float mX0;
    private final float mY0;
    private final float mX1;
    private final float mY1;
    /**
     * mColors and mPositions are parallel arrays kept by reference; apply reads them but never
     * changes them.
     */
    private final int[] mColors;
    private final float[] mPositions;

    public CanvasGradient(float x0, float y0, float x1, float y1, int[] colors, float[] positions) {
        mX0 = x0;
        mY0 = y0;
        mX1 = x1;
        mY1 = y1;
        mColors = colors;
        mPositions = positions;
    }

    /**
     * Both arrays are cloned, so the copy and this gradient never share stop data.
     */
    public CanvasGradient cloneCanvasGradient() {
        return new CanvasGradient(mX0, mY0, mX1, mY1, mColors.clone(), mPositions.clone());
    }

    /**
     * The global alpha scales each colour's alpha, so the paint itself is left opaque.
     */
    public void apply(Paint paint, final float globalAlpha) {
        int[] colors = new int[mColors.length];
        for (int i = 0; i < colors.length; i++) {
            // Rounds to nearest: alpha 255 with globalAlpha 0.5 gives 127.5 + 0.5 = 128 after the
            // int cast.
            int alpha = (int) (Color.alpha(mColors[i]) * globalAlpha + 0.5f);
            // Keeps the RGB bits and replaces the top byte with the scaled alpha.
            colors[i] = (mColors[i] & 0x00ffffff) | (alpha << 24);
        }
        // CLAMP repeats the end colours beyond the two end points.
        paint.setShader(new LinearGradient(mX0, mY0, mX1, mY1, colors, mPositions, Shader.TileMode.CLAMP));
        paint.setAlpha(255);
    }
}
