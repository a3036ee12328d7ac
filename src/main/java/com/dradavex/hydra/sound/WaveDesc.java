/*
 * Reads the header of a RIFF/WAVE byte array and records the format fields and where the sample
 * data lies. parse walks the buffer chunk by chunk: it reads a 4-byte tag, and the matching
 * handler consumes that chunk's body so the loop resumes at the next tag. Fields of a chunk that
 * never appears keep their defaults of 0. Any read past the end of the array surfaces as an
 * IOException.
 */
package com.dradavex.hydra.sound;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class WaveDesc {

    public int abps; // Average bytes per second
    public int channels; // Number of channels
    public int dataOffset; // Start of channel data
    public int dataSize; // Length of channel data
    public int encoding; // Encoding type
    public String name; // Name of wave file
    public int numFrames; // Number of data frames
    public int rate; // Samples per second

    // ------------------------------------------------------------------------
    // Ctor
    // ------------------------------------------------------------------------
    public WaveDesc(final String name) {
        this.name = name;
    }

    // ------------------------------------------------------------------------
    // parse
    // ------------------------------------------------------------------------
    public void parse(final byte[] data) throws IOException {
        final ByteBuffer buf = ByteBuffer.wrap(data, 0, data.length);
        // Little-endian order makes the first four bytes of each chunk id match the constants
        // below, and also reads the size fields correctly.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (buf.hasRemaining()) {
                switch (buf.getInt()) {
                case 0x46464952: // "RIFF"
                    // Only 8 bytes are consumed, not the declared size, because the RIFF size
                    // spans the whole file and the fmt and data chunks sit inside it.
                    parseRIFF(buf);
                    break;
                case 0x20746d66: // "fmt "
                    parseFMT(buf);
                    break;
                case 0x61746164: // "data"
                    parseDATA(buf);
                    break;
                default:
                    parseUnknown(buf);
                    break;
                }
            }
        } catch (BufferUnderflowException ex) {
            // A truncated file ends up here, with no message or cause attached.
            throw new IOException();
        }
    }

    // ------------------------------------------------------------------------
    // parseRIFF
    // ------------------------------------------------------------------------
    private void parseRIFF(final ByteBuffer buf) throws BufferUnderflowException {
        // Neither the size nor the format tag is checked.
        buf.getInt(); // ChunkSize
        buf.getInt(); // Format
    }

    // ------------------------------------------------------------------------
    // parseFMT
    // ------------------------------------------------------------------------
    private void parseFMT(final ByteBuffer buf) throws BufferUnderflowException {
        // Plain PCM uses a 16-byte fmt body, which the six reads below consume exactly.
        final int subChunkSize = buf.getInt(); // Subchunk1Size
        encoding = buf.getShort(); // AudioFormat
        channels = buf.getShort(); // NumChannels
        rate = buf.getInt(); // Sample rate
        abps = buf.getInt(); // ByteRate
        buf.getShort(); // BlockAlign
        buf.getShort(); // BitsPerSample

        // Skip any leftovers
        if (subChunkSize > 16) {
            // When the body exceeds 16 bytes a 2-byte extra-size field follows and that many bytes
            // are skipped; for example, size 18 with extra 0 skips nothing.
            final short extra = buf.getShort();
            ((Buffer) buf).position(buf.position() + extra);
        }
    }

    // ------------------------------------------------------------------------
    // parseDATA
    // ------------------------------------------------------------------------
    private void parseDATA(final ByteBuffer buf) throws BufferUnderflowException {
        // Remember where data starts
        dataSize = buf.getInt(); // Subchunk2Size
        // Because the buffer wraps the array from index 0, this is an absolute index; a canonical
        // 44-byte header (12 RIFF + 24 fmt + 8 data header) gives 44.
        dataOffset = buf.position();

        // Skip over data
        ((Buffer) buf).position(buf.position() + dataSize);
    }

    // ------------------------------------------------------------------------
    // parseUnknown
    // ------------------------------------------------------------------------
    private void parseUnknown(final ByteBuffer buf) throws BufferUnderflowException {
        // Unrecognised chunks are skipped using their own declared size.
        final int chunkSize = buf.getInt();
        ((Buffer) buf).position(buf.position() + chunkSize);
    }

}
