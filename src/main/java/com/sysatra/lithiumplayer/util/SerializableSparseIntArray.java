package com.sysatra.lithiumplayer.util;

import android.util.SparseIntArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * {@link SparseIntArray} marked as {@link Serializable}. The superclass is not serializable, so
 * its entries are written and read here as size, then key and value pairs.
 */
public class SerializableSparseIntArray extends SparseIntArray implements Serializable {

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(size());
        for (int i = 0; i < size(); i++) {
            out.writeInt(keyAt(i));
            out.writeInt(valueAt(i));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            put(in.readInt(), in.readInt());
        }
    }
}
