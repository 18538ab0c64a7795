package com.d.tiles;

import android.graphics.Rect;

/**
 * Stand-in for the tile of the outside GL tile renderer that TileLayer uses (no registry serves
 * it). It keeps its key, size and last drawn area and level; it draws nothing, since GL does not
 * render under the host this build runs on.
 */
class Tile {

    private final int key;
    private int width;
    private int height;
    private final Rect lastSrc = new Rect();
    private final Rect lastDst = new Rect();
    private int lastLevel;

    Tile(int key) {
        this.key = key;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void draw(Rect src, Rect dst, int level) {
        lastSrc.set(src);
        lastDst.set(dst);
        lastLevel = level;
    }
}
