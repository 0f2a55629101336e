/*
 * Builds an EGL attribute list once from six sizes, then asks EGL for its first matching config
 * each time GLSurfaceView needs one, throwing when none matches.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2 config with the red, green, blue, alpha, depth and stencil sizes given.
 */
public class Cocos2dxEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL10 has no constant for the ES 2 renderable bit.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int[] mConfigAttributes;

    /**
     * attrs holds {red, green, blue, alpha, depth, stencil}.
     */
    public Cocos2dxEGLConfigChooser(int[] attrs) {
        // Key-value pairs ended by EGL_NONE; attrs must hold at least six entries. For example,
        // {8,8,8,8,24,8} asks for at least 8 bits per colour, a 24-bit depth buffer and an 8-bit
        // stencil.
        mConfigAttributes = new int[] {
                EGL10.EGL_RED_SIZE, attrs[0],
                EGL10.EGL_GREEN_SIZE, attrs[1],
                EGL10.EGL_BLUE_SIZE, attrs[2],
                EGL10.EGL_ALPHA_SIZE, attrs[3],
                EGL10.EGL_DEPTH_SIZE, attrs[4],
                EGL10.EGL_STENCIL_SIZE, attrs[5],
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one config is requested, so configs[0] is EGL's first choice; a false return or
        // zero matches throws.
        if (!egl.eglChooseConfig(display, mConfigAttributes, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("No EGL config with the sizes asked for");
        }
        return configs[0];
    }
}
