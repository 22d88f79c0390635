package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.ape.ApeTag;

/**
 * Reads the APEv2 tag among the trailing metadata of a stream.
 */
public final class MonkeyTagReader
{
    private static final int ITEM_TYPE_MASK = 6;

    /**
     * Gives where trailing metadata starts.
     *
     * @param raf the file
     * @param searchStart where the audio may end at the earliest
     * @return the start of the trailing metadata, never before searchStart; the file length when
     *         there is none
     * @throws IOException if the file cannot be read
     */
    public long getTrailingMetadataStart(final RandomAccessFile raf, final long searchStart) throws IOException
    {
        return Math.max(searchStart, MonkeyTagHelper.scan(raf).metadataInsertionOffset());
    }

    /**
     * Reads the trailing APEv2 tag. With a stream end, all behind searchStart is metadata;
     * without one, the metadata starts where the scan finds it.
     *
     * @param raf the file
     * @param searchStart where the stream ends, or where the audio may end at the earliest
     * @param hasStreamEnd whether the stream marks its end itself
     * @return the tag, empty when there is none
     * @throws CannotReadException if the tag is broken
     * @throws IOException if the file cannot be read
     */
    public Tag readTrailing(final RandomAccessFile raf, final long searchStart, final boolean hasStreamEnd)
            throws CannotReadException, IOException
    {
        final ApeTag tag = ApeTag.createDefaultTag();
        final MonkeyTagHelper.ScanResult scan = MonkeyTagHelper.scan(raf);
        if (scan.apeItemsStart() < 0 || scan.metadataInsertionOffset() < metadataStart(raf, searchStart, hasStreamEnd))
        {
            return tag;
        }
        final byte[] items = new byte[(int) scan.apeItemsLength()];
        raf.seek(scan.apeItemsStart());
        raf.readFully(items);
        int position = 0;
        for (long i = 0; i < scan.apeItemCount(); i++)
        {
            if (position + 8 > items.length)
            {
                throw new CannotReadException("APEv2 tag is truncated");
            }
            final long valueLength = MonkeyTagHelper.readIntLE(items, position);
            final long flags = MonkeyTagHelper.readIntLE(items, position + 4);
            int keyEnd = position + 8;
            while (keyEnd < items.length && items[keyEnd] != 0)
            {
                keyEnd++;
            }
            if (keyEnd + 1 + valueLength > items.length)
            {
                throw new CannotReadException("APEv2 tag is truncated");
            }
            final String key = new String(items, position + 8, keyEnd - position - 8, StandardCharsets.US_ASCII);
            final int itemEnd = keyEnd + 1 + (int) valueLength;
            // UTF-8 text items are read as fields; binary items and external links are kept as read.
            if ((flags & ITEM_TYPE_MASK) == 0)
            {
                final String value = new String(items, keyEnd + 1, (int) valueLength, StandardCharsets.UTF_8);
                for (final String part : value.split("\0"))
                {
                    tag.addItem(key, part);
                }
            }
            else
            {
                tag.addRawItem(key, Arrays.copyOfRange(items, position, itemEnd));
            }
            position = itemEnd;
        }
        return tag;
    }

    /**
     * Where the trailing metadata starts: behind the stream end, or where the scan finds it.
     */
    long metadataStart(final RandomAccessFile raf, final long searchStart, final boolean hasStreamEnd)
            throws IOException
    {
        return hasStreamEnd ? searchStart : getTrailingMetadataStart(raf, searchStart);
    }
}
