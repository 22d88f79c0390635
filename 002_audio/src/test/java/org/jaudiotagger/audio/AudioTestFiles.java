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
     * An SV7 stream at 48 kHz: its header, then frames of the given bit lengths, each led by a
     * 20-bit length, packed MSB first into little-endian 32-bit words.
     */
    static byte[] sv7(final int... frameBits)
    {
        final StringBuilder bits = new StringBuilder();
        for (final int length : frameBits)
        {
            final String prefix = Integer.toBinaryString(length);
            bits.append("0".repeat(20 - prefix.length())).append(prefix).append("1".repeat(length));
        }
        while (bits.length() % 32 != 0)
        {
            bits.append('0');
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ascii("MP+"));
        out.write(0x17);
        out.writeBytes(le(frameBits.length, 4, 1L << 16, 4));
        out.writeBytes(new byte[16]);
        for (int i = 0; i < bits.length(); i += 32)
        {
            out.writeBytes(le(Long.parseLong(bits.substring(i, i + 32), 2), 4));
        }
        return out.toByteArray();
    }

    /** An APEv2 tag with footer only, holding the given key/value text items. */
    static byte[] apeTag(final String... keysAndValues)
    {
        final ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            final byte[] value = keysAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            items.writeBytes(le(value.length, 4, 0, 4));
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
