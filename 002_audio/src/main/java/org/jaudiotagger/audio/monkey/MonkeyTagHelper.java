package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Finds the tags around an audio stream: an ID3v2 tag in front of it, and trailing metadata, an
 * APEv2 tag and/or an ID3v1 tag, at the end of the file. The one scan serves reading, writing and
 * the stream readers.
 */
final class MonkeyTagHelper
{
    static final byte[] APE_PREAMBLE = "APETAGEX".getBytes(StandardCharsets.US_ASCII);
    static final int APE_HEADER_SIZE = 32;
    static final int APE_FLAG_HAS_HEADER = 0x80000000;
    private static final byte[] ID3V1_MAGIC = "TAG".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ID3V2_MAGIC = "ID3".getBytes(StandardCharsets.US_ASCII);
    private static final int ID3V1_SIZE = 128;
    private static final int ID3V2_HEADER_SIZE = 10;
    private static final int ID3V2_FLAG_FOOTER = 0x10;

    private MonkeyTagHelper()
    {
    }

    /**
     * Finds an ID3v2 tag at the start of the file.
     *
     * @param raf the file
     * @return its location, or null when the file starts with no whole ID3v2 tag
     * @throws IOException if the file cannot be read
     */
    static MonkeyTagLocation locateStartingTag(final RandomAccessFile raf) throws IOException
    {
        final byte[] header = read(raf, 0, ID3V2_HEADER_SIZE);
        if (header == null || !startsWith(header, ID3V2_MAGIC))
        {
            return null;
        }
        // The size is syncsafe: seven bits a byte, the top bit always clear.
        long size = 0;
        for (int i = 6; i < ID3V2_HEADER_SIZE; i++)
        {
            if ((header[i] & 0x80) != 0)
            {
                return null;
            }
            size = size << 7 | header[i];
        }
        final long end = ID3V2_HEADER_SIZE + size + ((header[5] & ID3V2_FLAG_FOOTER) != 0 ? ID3V2_HEADER_SIZE : 0);
        return end <= raf.length() ? new MonkeyTagLocation(end) : null;
    }

    /**
     * Finds the trailing metadata: an ID3v1 tag in the last 128 bytes, and an APEv2 tag whose
     * footer ends the file or stands just before the ID3v1 tag.
     *
     * @param raf the file
     * @return what was found
     * @throws IOException if the file cannot be read
     */
    static ScanResult scan(final RandomAccessFile raf) throws IOException
    {
        long end = raf.length();
        final byte[] id3v1 = read(raf, end - ID3V1_SIZE, ID3V1_MAGIC.length);
        if (id3v1 != null && startsWith(id3v1, ID3V1_MAGIC))
        {
            end -= ID3V1_SIZE;
        }
        final byte[] footer = read(raf, end - APE_HEADER_SIZE, APE_HEADER_SIZE);
        if (footer != null && startsWith(footer, APE_PREAMBLE))
        {
            // The stored size counts the items and the footer, not the header.
            final long size = readIntLE(footer, 12);
            final long itemsStart = end - size;
            final long tagStart = itemsStart - ((readIntLE(footer, 20) & APE_FLAG_HAS_HEADER) != 0 ? APE_HEADER_SIZE : 0);
            if (size >= APE_HEADER_SIZE && tagStart >= 0)
            {
                return new ScanResult(tagStart, itemsStart, size - APE_HEADER_SIZE, readIntLE(footer, 16));
            }
        }
        return new ScanResult(end, -1, 0, 0);
    }

    /**
     * Reads length bytes from position on, or gives null when they are not all in the file.
     */
    private static byte[] read(final RandomAccessFile raf, final long position, final int length) throws IOException
    {
        if (position < 0 || position + length > raf.length())
        {
            return null;
        }
        final byte[] data = new byte[length];
        raf.seek(position);
        raf.readFully(data);
        return data;
    }

    private static boolean startsWith(final byte[] data, final byte[] magic)
    {
        return Arrays.equals(data, 0, magic.length, magic, 0, magic.length);
    }

    static long readIntLE(final byte[] data, final int position)
    {
        long value = 0;
        for (int i = 3; i >= 0; i--)
        {
            value = value << 8 | data[position + i] & 0xFF;
        }
        return value;
    }

    /**
     * What the scan found.
     *
     * @param metadataInsertionOffset where trailing metadata starts, or the file length when there
     *            is none
     * @param apeItemsStart where the APEv2 items start, or -1 without an APEv2 tag
     * @param apeItemsLength the byte length of the items
     * @param apeItemCount the number of items
     */
    record ScanResult(long metadataInsertionOffset, long apeItemsStart, long apeItemsLength, long apeItemCount)
    {
    }
}
