package org.jaudiotagger.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test files: copies of the shipped ones, and Musepack SV7, Monkey's Audio and tag bytes built
 * by hand.
 */
final class AudioTestFiles
{
    private AudioTestFiles()
    {
    }

    static Path copy(final String resource, final Path folder) throws IOException
    {
        final Path target = folder.resolve(resource);
        try (InputStream in = AudioTestFiles.class.getResourceAsStream("/" + resource))
        {
            Files.copy(in, target);
        }
        return target;
    }

    static Path write(final Path folder, final String name, final byte[]... parts) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] part : parts)
        {
            out.writeBytes(part);
        }
        return Files.write(folder.resolve(name), out.toByteArray());
    }

    /** Little-endian bytes of each value, each given with its byte width as {value, width}. */
    static byte[] le(final long... valueAndWidth)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < valueAndWidth.length; i += 2)
        {
            for (int b = 0; b < valueAndWidth[i + 1]; b++)
            {
                out.write((int) (valueAndWidth[i] >>> (8 * b)));
            }
        }
        return out.toByteArray();
    }

    static byte[] ascii(final String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A true-gapless SV7 stream at 48 kHz laid out as the SV7 specification says: a bit stream
     * packed MSB first into little-endian 32-bit words, its 200-bit header followed at once by
     * frames of the given bit lengths, each led by a 20-bit length, then the 11-bit sample count
     * of the last frame.
     */
    static byte[] sv7(final int... frameBits)
    {
        final StringBuilder bits = new StringBuilder();
        appendBits(bits, 0x172B504DL, 32); // "MP+" and stream version 7, read as one word
        appendBits(bits, frameBits.length, 32);
        appendBits(bits, 1L << 16, 32); // sample frequency index 1: 48 kHz
        appendBits(bits, 0, 64); // title and album gain and peak
        appendBits(bits, 1L << 31 | 576L << 20, 32); // true gapless, last frame length
        appendBits(bits, 115, 8); // encoder version
        for (final int length : frameBits)
        {
            appendBits(bits, length, 20);
            bits.append("1".repeat(length));
        }
        appendBits(bits, 576, 11);
        while (bits.length() % 32 != 0)
        {
            bits.append('0');
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bits.length(); i += 32)
        {
            out.writeBytes(le(Long.parseLong(bits.substring(i, i + 32), 2), 4));
        }
        return out.toByteArray();
    }

    private static void appendBits(final StringBuilder bits, final long value, final int count)
    {
        for (int i = count - 1; i >= 0; i--)
        {
            bits.append(value >>> i & 1);
        }
    }

    /**
     * An APEv2 tag with footer only, holding the given key/value items: text items, but binary
     * ones for "Cover Art" keys.
     */
    static byte[] apeTag(final String... keysAndValues)
    {
        final ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            final byte[] value = keysAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            items.writeBytes(le(value.length, 4, keysAndValues[i].startsWith("Cover Art") ? 2 : 0, 4));
            items.writeBytes(ascii(keysAndValues[i] + "\0"));
            items.writeBytes(value);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(items.toByteArray());
        out.writeBytes(ascii("APETAGEX"));
        out.writeBytes(le(2000, 4, items.size() + 32, 4, keysAndValues.length / 2, 4, 0, 4, 0, 8));
        return out.toByteArray();
    }

    /** An ID3v2.4 tag of the given body length, filled with zeros. */
    static byte[] id3v2(final int bodyLength)
    {
        final byte[] tag = new byte[10 + bodyLength];
        System.arraycopy(ascii("ID3"), 0, tag, 0, 3);
        tag[3] = 4;
        tag[8] = (byte) (bodyLength >> 7);
        tag[9] = (byte) (bodyLength & 0x7F);
        return tag;
    }
}
