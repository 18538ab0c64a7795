package com.render.tiles;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plain stand-in for the renderer of an outside GL sprite library that no registry serves. GL
 * does not render under the host this build runs on, so it draws nothing itself: each frame it
 * hands the GL to its FrameDrawer, and drawSprite does nothing.
 */
public class SpriteRenderer implements GLSurfaceView.Renderer {

    private final FrameDrawer drawer;

    public SpriteRenderer(Context context, int[] resIds, FrameDrawer drawer) {
        this.drawer = drawer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawer.onDrawFrame(gl, this);
    }

    /**
     * Would draw the part src of the drawable resId into dst, tinted with the ARGB colour.
     */
    public void drawSprite(int resId, Rect src, Rect dst, int level, int argbColor) {
    }
}
