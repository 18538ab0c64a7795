package com.sysatra.lithiumplayer.util;

import android.util.SparseIntArray;

import java.io.Serializable;

/**
 * {@link SparseIntArray} marked as {@link Serializable}.
 */
public class SerializableSparseIntArray extends SparseIntArray implements Serializable {
}
