package com.d.tiles;

import android.graphics.Rect;

/**
 * Stand-in for the tile of the outside GL tile renderer that TileLayer uses (no registry serves
 * it). It draws nothing, since GL does not render under the host this build runs on.
 */
class Tile {

    Tile(int key) {
    }

    void setSize(int width, int height) {
    }

    void draw(Rect src, Rect dst, int level) {
    }
}
