/*
 * Holds one snapshot of 2D canvas drawing settings: transform, clip path, stroke and fill styles,
 * alpha, line and shadow parameters, compositing mode, font and text layout. A state is built with
 * defaults, deep-copied from another state for a save, or reset in place to the same defaults.
 */
package org.cocos2dx.lib;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

public class DrawingState {
    /**
     * Integer text alignment codes; the default is LEFT.
     */
    public static final int TEXT_ALIGN_LEFT = 0;
    public static final int TEXT_ALIGN_CENTER = 1;
    public static final int TEXT_ALIGN_RIGHT = 2;

    /**
     * Integer baseline codes; the default is BOTTOM.
     */
    public static final int TEXT_BASELINE_TOP = 0;
    public static final int TEXT_BASELINE_MIDDLE = 1;
    public static final int TEXT_BASELINE_BOTTOM = 2;
    public static final int TEXT_BASELINE_ALPHABETIC = 3;

    public static final int DIRECTION_LTR = 0;
    public static final int DIRECTION_RTL = 1;
    public static final int DIRECTION_INHERIT = 2;

    /**
     * Each state owns its own Matrix, so editing the current transform never alters a saved copy.
     */
    public Matrix transform;
    /**
     * Null means no clipping; the copy constructor copies it only when present, and reset() sets
     * it back to null.
     */
    public Path clippingPath;

    public DrawingStyle strokeStyle;
    public DrawingStyle fillStyle;

    /**
     * Multiplies the style colour's alpha in DrawingStyle.apply; 1.0 leaves it unchanged.
     */
    public float globalAlpha;

    public float lineWidth;
    public Paint.Cap lineCap;
    public Paint.Join lineJoin;
    public float miterLimit;
    public float lineDashOffset;

    public float shadowOffsetX;
    public float shadowOffsetY;
    public float shadowBlur;
    /**
     * ARGB colour; the default 0 is fully transparent.
     */
    public int shadowColor;

    public PorterDuff.Mode globalCompositeOperationMode;

    public String fontName;
    public float fontSize;
    public boolean isBoldFont;

    public int textAlign;
    public int textBaseline;
    public int direction;

    public boolean imageSmoothingEnabled;

    /**
     * These defaults are repeated value for value in reset(), so a change to one must be made in
     * both.
     */
    public DrawingState() {
        transform = new Matrix();
        strokeStyle = new DrawingStyle();
        fillStyle = new DrawingStyle();
        globalAlpha = 1.0f;
        lineWidth = 1.0f;
        lineCap = Paint.Cap.BUTT;
        lineJoin = Paint.Join.MITER;
        miterLimit = 10.0f;
        lineDashOffset = 0.0f;
        shadowOffsetX = 0.0f;
        shadowOffsetY = 0.0f;
        shadowBlur = 0.0f;
        shadowColor = 0;

        globalCompositeOperationMode = PorterDuff.Mode.SRC_OVER;

        fontName = "sans-serif";

        fontSize = 10.0f;
        isBoldFont = false;
        textAlign = TEXT_ALIGN_LEFT;
        textBaseline = TEXT_BASELINE_BOTTOM;
        direction = DIRECTION_INHERIT;

        imageSmoothingEnabled = true;
    }

    /**
     * Matrix, Path and both styles are copied into new objects; enums, strings and primitives are
     * plain assignments.
     */
    public DrawingState(final DrawingState that) {
        transform = new Matrix(that.transform);
        if (that.clippingPath != null) {
            clippingPath = new Path(that.clippingPath);
        }
        strokeStyle = new DrawingStyle(that.strokeStyle);
        fillStyle = new DrawingStyle(that.fillStyle);

        globalAlpha = that.globalAlpha;

        lineWidth = that.lineWidth;
        lineCap = that.lineCap;
        lineJoin = that.lineJoin;
        miterLimit = that.miterLimit;
        lineDashOffset = that.lineDashOffset;
        shadowOffsetX = that.shadowOffsetX;
        shadowOffsetY = that.shadowOffsetY;
        shadowBlur = that.shadowBlur;
        shadowColor = that.shadowColor;

        globalCompositeOperationMode = that.globalCompositeOperationMode;
        fontName = that.fontName;
        fontSize = that.fontSize;
        isBoldFont = that.isBoldFont;

        textAlign = that.textAlign;
        textBaseline = that.textBaseline;
        direction = that.direction;

        imageSmoothingEnabled = that.imageSmoothingEnabled;
    }

    /**
     * Reuses the existing Matrix and style objects, resetting them in place rather than allocating
     * new ones.
     */
    public void reset() {
        transform.reset();
        clippingPath = null;

        strokeStyle.reset();
        fillStyle.reset();
        globalAlpha = 1.0f;

        lineWidth = 1.0f;
        lineCap = Paint.Cap.BUTT;
        lineJoin = Paint.Join.MITER;
        miterLimit = 10.0f;
        lineDashOffset = 0.0f;
        shadowOffsetX = 0.0f;
        shadowOffsetY = 0.0f;
        shadowBlur = 0.0f;
        shadowColor = 0;

        globalCompositeOperationMode = PorterDuff.Mode.SRC_OVER;

        fontName = "sans-serif";
        fontSize = 10.0f;
        isBoldFont = false;
        textAlign = TEXT_ALIGN_LEFT;
        textBaseline = TEXT_BASELINE_BOTTOM;
        direction = DIRECTION_INHERIT;

        imageSmoothingEnabled = true;
    }
}
