package com.sysatra.lithiumplayer;

import android.media.audiofx.BassBoost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * The device's bass boost before anything is set: supported, strength 0. Robolectric has no
 * shadow of its own for it and throws when the strength is read before it was set.
 */
@Implements(BassBoost.class)
public class ShadowDeviceBassBoost extends ShadowAudioEffect {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
        ByteBuffer param = key.duplicate().order(ByteOrder.nativeOrder());
        switch (param.getInt(param.position())) {
            case BassBoost.PARAM_STRENGTH_SUPPORTED:
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1));
            case BassBoost.PARAM_STRENGTH:
                return Optional.of(ShadowDeviceEqualizer.shorts((short) 0));
            default:
                return super.getDefaultParameter(key);
        }
    }
}
