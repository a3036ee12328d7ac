/*
 * Checks that WaveDesc.parse reads a WAVE header's format fields and finds where its samples
 * start, even when another chunk sits between fmt and data. It also checks that WaveFile turns
 * channel count and bit depth into AudioFormat constants, and that a header cut short throws
 * IOException. Each test builds its bytes with wav, parses them with a new WaveDesc, then makes a
 * WaveFile from the two.
 */
package com.dradavex.hydra.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.media.AudioFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveParsingTest {

    /** A RIFF WAVE file with a LIST chunk before the data, as editors write them. */
    static byte[] wav(int channels, int rate, int bits, int frames) {
        // Bytes per frame: 2 channels of 16 bits give 4, so 100 frames give the 400 data bytes
        // asserted below.
        int blockAlign = channels * bits / 8;
        int dataSize = frames * blockAlign;
        // The plain header takes 44 bytes (RIFF 12, fmt 24, data header 8) and the LIST chunk
        // takes 12 more, so wav(2, 22050, 16, 100) is 456 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 12 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 456 - 8 = 448 = 36 + 12 + 400.
        b.put("RIFF".getBytes()).putInt(36 + 12 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
        // The LIST chunk's 4-byte body holds only INFO, so a parser has to skip the chunk by its
        // declared size to reach data at offset 56.
        b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
        b.put("data".getBytes()).putInt(dataSize);
        // Sample bytes count up from 0 and wrap as bytes do, so the first sample is 0 and
        // data[desc.dataOffset] shows the offset lands on it.
        for (int i = 0; i < dataSize; i++) b.put((byte) i);
        return b.array();
    }

    @Test
    public void parsesFormatAndLocatesSamples() throws IOException {
        byte[] data = wav(2, 22050, 16, 100);
        WaveDesc desc = new WaveDesc("sfx/pop.wav");
        desc.parse(data);
        WaveFile file = new WaveFile(desc, data);

        // Format tag 1 is PCM, the value wav writes.
        assertEquals(1, desc.encoding);
        assertEquals(2, desc.channels);
        assertEquals(22050, desc.rate);
        assertEquals(400, desc.dataSize);
        assertEquals(56, desc.dataOffset);
        assertEquals(0, data[desc.dataOffset]);
        assertEquals(AudioFormat.CHANNEL_CONFIGURATION_STEREO, file.channelConfig);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, file.encodingFormat);

        WaveDesc mono8 = new WaveDesc("m");
        byte[] m = wav(1, 11025, 8, 10);
        mono8.parse(m);
        WaveFile f8 = new WaveFile(mono8, m);
        assertEquals(AudioFormat.CHANNEL_CONFIGURATION_MONO, f8.channelConfig);
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, f8.encodingFormat);
    }

    @Test
    public void truncatedFileIsAnIOException() {
        byte[] data = wav(1, 22050, 16, 100);
        try {
            // The cut at 30 bytes falls inside the fmt chunk, which spans bytes 12 to 35.
            new WaveDesc("cut.wav").parse(Arrays.copyOf(data, 30));
            fail("a file cut inside its fmt chunk must not parse");
        } catch (IOException expected) {
        }
    }
}
