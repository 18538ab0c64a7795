package com.render.tiles;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the frame callback of an outside GL sprite library that no registry serves.
 * SpriteRenderer calls it once per frame.
 */
public interface FrameDrawer {
    void onDrawFrame(GL10 gl, SpriteRenderer owner);
}
