/*
 * Pairs a parsed WaveDesc with the raw file bytes and derives AudioFormat constants for the
 * channel layout and PCM sample width. Each instance takes the next id from a static counter and
 * carries a reference count that callers raise and lower.
 */
package com.dradavex.hydra.sound;

import android.media.AudioFormat;

public final class WaveFile {

    /**
     * Shared by all instances; each construction takes the current value and advances it by one.
     */
    public static int mNextID = 0;

    public final int channelConfig;
    public final WaveDesc mDesc;
    public final byte[] mData;
    public final int encodingFormat;

    public int mID;
    /**
     * Starts at 0; incRef and decRef return the count after the change.
     */
    public int mRef;

    // ------------------------------------------------------------------------
    // Ctor
    // ------------------------------------------------------------------------
    public WaveFile(final WaveDesc desc, final byte[] data) {
        mDesc = desc;
        mData = data;
        mRef = 0;
        mID = mNextID++;

        if (mDesc.channels == 1) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        } else if (mDesc.channels == 2) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        } else {
            // Anything other than 1 or 2 channels is marked invalid.
            channelConfig = AudioFormat.CHANNEL_INVALID;
        }

        // Needs a parsed fmt chunk: rate or channels of 0 makes this integer division throw. For
        // 44100 Hz stereo, abps 176400 / (44100 * 2) = 2 bytes.
        final int bytesPerSample = mDesc.abps / (mDesc.rate * mDesc.channels);
        // Encoding code 1 is uncompressed PCM; any other code, or a width other than 1 or 2 bytes,
        // is invalid.
        if ((mDesc.encoding == 1) && (bytesPerSample == 1)) {
            encodingFormat = AudioFormat.ENCODING_PCM_8BIT;
        } else if ((mDesc.encoding == 1) && (bytesPerSample == 2)) {
            encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            encodingFormat = AudioFormat.ENCODING_INVALID;
        }
    }

    public final int incRef() {
        return ++mRef;
    }

    public final int decRef() {
        return --mRef;
    }

    public final int getRef() {
        return mRef;
    }
}
