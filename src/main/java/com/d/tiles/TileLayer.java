/*
 * Base for a layer of int-keyed tiles: subclasses supply the bitmap, and drawing goes through
 * getOrCreateTile, which makes and stores a Tile for a key on first use so later draws with that
 * key reuse it.
 */
package com.d.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

abstract public class TileLayer {


    protected SparseArray<Tile> tiles;
    protected int level;
    protected int tileWidth;
    protected int tileHeight;
    protected int offset;

    public TileLayer() {
        this.tiles = new SparseArray<Tile>();
    }


    protected abstract Bitmap createBitmap(Context context);


    protected SparseArray<Tile> getTiles() {
        return tiles;
    }


    protected int getLevel() {
        return level;
    }


    protected void setLevel(int level) {
        this.level = level;
    }

    /**
     * Only tiles created after this call get the new size; tiles already in the map keep the size
     * they were given.
     */
    protected void setTileSize(int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;
    }

    protected void drawTile(Rect src, Rect dst, int drawLevel, int drawKey) {
        getOrCreateTile(drawKey).draw(src, dst, drawLevel);
    }


    // new tiles are created lazily and get the current tile size
    protected Tile getOrCreateTile(int key) {
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = new Tile(key);
            tiles.put(key, tile);
            tile.setSize(tileWidth, tileHeight);
        }

        return tile;
    }



}
