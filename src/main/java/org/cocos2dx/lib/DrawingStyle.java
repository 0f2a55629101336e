/*
 * Describes how a stroke or fill is painted: by solid colour, gradient or pattern. Each setter
 * clears the other two sources, and apply writes the active one into a Paint.
 */
package org.cocos2dx.lib;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

public class DrawingStyle {
    private int color = Color.BLACK;
    private CanvasGradient gradient;
    private CanvasPattern pattern;
    public DrawingStyle() {
    }

    /**
     * Gradient and pattern are cloned, so a saved state keeps its own copies.
     */
    public DrawingStyle(final DrawingStyle that) {
        this.color = that.color;
        if (that.gradient != null) {
            this.gradient = that.gradient.cloneCanvasGradient();
        }
        if (that.pattern != null) {
            this.pattern = new CanvasPattern(that.pattern);
        }
    }

    /**
     * Gradient wins over pattern, which wins over colour; the shader argument is used only in the
     * colour case. Alpha example: colour alpha 255 with globalAlpha 0.5 gives (int)(127.5+0.5) =
     * 128.
     */
    public void apply(Paint paint, final float globalAlpha, final Shader shader) {
        if (gradient != null) {
            gradient.apply(paint, globalAlpha);
        } else if (pattern != null) {
            pattern.apply(paint, globalAlpha);
        } else {
            paint.setShader(shader);
            final int red = Color.red(this.color);
            final int green = Color.green(this.color);
            final int blue = Color.blue(this.color);
            final int alpha = (int) (Color.alpha(this.color) * globalAlpha + 0.5f);
            paint.setARGB(alpha, red, green, blue);
        }
    }

    public void setColor(int color) {
        this.color = color;
        gradient = null;
        pattern = null;
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Setting a null gradient leaves apply on the colour branch with black.
     */
    public void setGradient(final CanvasGradient gradient) {
        this.color = Color.BLACK;
        this.gradient = gradient;
        this.pattern = null;
    }

    public CanvasGradient getGradient() {
        return this.gradient;
    }

    public void setPattern(final CanvasPattern pattern) {
        this.color = Color.BLACK;
        this.gradient = null;
        this.pattern = pattern;
    }

    public CanvasPattern getPattern() {
        return this.pattern;
    }

    public void reset() {
        this.color = Color.BLACK;
        gradient = null;
        pattern = null;
    }
}
