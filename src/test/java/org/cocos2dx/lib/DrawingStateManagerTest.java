/*
 * Checks DrawingStateManager's save and restore stack of DrawingState, and DrawingStyle's three
 * mutually exclusive paint sources: colour, gradient and pattern. save pushes a copy whose
 * gradient and pattern are new objects, so changes made after a save are undone by restore. Once
 * only the base state is left, restore returns false and keeps it. reset replaces everything with
 * a default state.
 */
package org.cocos2dx.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawingStateManagerTest {
    /**
     * A red-to-blue gradient running 10 units horizontally.
     */
    private static CanvasGradient gradient() {
        return new CanvasGradient(0, 0, 10, 0, new int[] {Color.RED, Color.BLUE}, new float[] {0, 1});
    }

    private static CanvasPattern pattern() {
        return new CanvasPattern(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void saveRestoreAndReset() {
        DrawingStateManager manager = new DrawingStateManager();
        DrawingState base = manager.getCurrentDrawingState();
        CanvasGradient gradient = gradient();
        CanvasPattern pattern = pattern();
        base.fillStyle.setColor(Color.RED);
        base.strokeStyle.setGradient(gradient);
        base.transform.setTranslate(5, 5);
        // The clipping path must survive the save as well.
        base.clippingPath = new Path();
        manager.save();

        DrawingState saved = manager.getCurrentDrawingState();
        assertNotSame(base, saved);
        // Even the gradient object is copied, not shared, in the saved state.
        assertNotSame(gradient, saved.strokeStyle.getGradient());
        assertNotNull(saved.clippingPath);
        saved.fillStyle.setPattern(pattern);
        saved.transform.setScale(2, 2);
        manager.save();
        assertNotSame(pattern, manager.getCurrentDrawingState().fillStyle.getPattern());

        // Two saves undone by two restores bring back the very same base object with its red fill,
        // its gradient and its translation; the pattern and scale set after the first save are
        // gone.
        assertTrue(manager.restore());
        assertTrue(manager.restore());
        assertSame(base, manager.getCurrentDrawingState());
        assertEquals(Color.RED, base.fillStyle.getColor());
        assertNull(base.fillStyle.getPattern());
        assertSame(gradient, base.strokeStyle.getGradient());
        Matrix translate = new Matrix();
        translate.setTranslate(5, 5);
        assertEquals(translate, base.transform);

        // Restoring with nothing saved returns false and leaves the base state current.
        assertFalse(manager.restore());
        assertSame(base, manager.getCurrentDrawingState());

        // Reset gives a new state with a black fill, no gradient, the identity transform and
        // nothing saved.
        manager.reset();
        DrawingState fresh = manager.getCurrentDrawingState();
        assertNotSame(base, fresh);
        assertEquals(Color.BLACK, fresh.fillStyle.getColor());
        assertNull(fresh.strokeStyle.getGradient());
        assertTrue(fresh.transform.isIdentity());
        assertFalse(manager.restore());
    }

    @Test
    public void styleAppliesColourGradientOrPattern() {
        DrawingStyle style = new DrawingStyle();
        Paint paint = new Paint();
        style.setColor(Color.rgb(10, 20, 30));
        // The colour's alpha is scaled by the global alpha: 255 times 0.5 is 127.5, which ends up
        // as 128, and no shader is set.
        style.apply(paint, 0.5f, null);
        assertEquals(Color.argb(128, 10, 20, 30), paint.getColor());
        assertNull(paint.getShader());

        style.setGradient(gradient());
        // A gradient becomes a LinearGradient shader with alpha 255, so the 0.5 is not applied
        // here, while a pattern below gets 128.
        style.apply(paint, 0.5f, null);
        assertTrue(paint.getShader() instanceof LinearGradient);
        assertEquals(255, paint.getAlpha());

        style.setPattern(pattern());
        style.apply(paint, 0.5f, null);
        assertTrue(paint.getShader() instanceof BitmapShader);
        assertEquals(128, paint.getAlpha());
    }

    @Test
    public void styleSettersClearTheOthers() {
        DrawingStyle style = new DrawingStyle();
        // Each setter clears the other two sources; after setGradient the colour reads back as
        // black.
        style.setColor(Color.RED);
        style.setGradient(gradient());
        assertEquals(Color.BLACK, style.getColor());
        style.setPattern(pattern());
        assertNull(style.getGradient());
        style.setColor(Color.RED);
        assertNull(style.getPattern());
    }
}
