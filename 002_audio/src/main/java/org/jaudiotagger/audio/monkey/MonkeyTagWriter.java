package org.jaudiotagger.audio.monkey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringJoiner;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagTextField;

/**
 * Replaces the trailing metadata of a stream with an APEv2 tag, with header and footer.
 */
public final class MonkeyTagWriter
{
    private static final int APE_VERSION = 2000;
    private static final int APE_FLAG_IS_HEADER = 0x20000000;

    private final MonkeyTagReader tagReader = new MonkeyTagReader();

    /**
     * Cuts the file where its trailing metadata starts and writes the tag's text fields and the
     * items kept as read there. A tag without fields leaves an empty APEv2 tag.
     *
     * @param tag the tag to write
     * @param raf the file, open for writing
     * @param searchStart where the stream ends, or where the audio may end at the earliest
     * @param hasStreamEnd whether the stream marks its end itself
     * @throws IOException if the file cannot be written
     */
    public void writeTrailing(final Tag tag, final RandomAccessFile raf, final long searchStart,
            final boolean hasStreamEnd) throws IOException
    {
        final long start = tagReader.metadataStart(raf, searchStart, hasStreamEnd);
        final ByteArrayOutputStream items = new ByteArrayOutputStream();
        int count = 0;
        final Set<String> written = new HashSet<>();
        for (final Iterator<TagField> fields = tag.getFields(); fields.hasNext();)
        {
            final TagField field = fields.next();
            if (field instanceof TagTextField && written.add(field.getId()))
            {
                // APEv2 holds each key once: the values of a key form one item, split by zero bytes.
                final StringJoiner values = new StringJoiner("\0");
                for (final TagField same : tag.getFields(field.getId()))
                {
                    if (same instanceof TagTextField && !same.isEmpty())
                    {
                        values.add(((TagTextField) same).getContent());
                    }
                }
                if (values.length() > 0)
                {
                    final byte[] value = values.toString().getBytes(StandardCharsets.UTF_8);
                    writeIntLE(items, value.length);
                    writeIntLE(items, 0);
                    items.write(field.getId().getBytes(StandardCharsets.US_ASCII));
                    items.write(0);
                    items.write(value);
                    count++;
                }
            }
            else if (field.isBinary())
            {
                // Binary items and external links are written back as they were read.
                items.write(field.getRawContent());
                count++;
            }
        }
        final int size = items.size() + MonkeyTagHelper.APE_HEADER_SIZE;
        raf.setLength(start);
        raf.seek(start);
        raf.write(headerOrFooter(size, count, MonkeyTagHelper.APE_FLAG_HAS_HEADER | APE_FLAG_IS_HEADER));
        raf.write(items.toByteArray());
        raf.write(headerOrFooter(size, count, MonkeyTagHelper.APE_FLAG_HAS_HEADER));
    }

    private static byte[] headerOrFooter(final int size, final int count, final int flags)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(MonkeyTagHelper.APE_PREAMBLE);
        writeIntLE(out, APE_VERSION);
        writeIntLE(out, size);
        writeIntLE(out, count);
        writeIntLE(out, flags);
        out.writeBytes(new byte[8]);
        return out.toByteArray();
    }

    private static void writeIntLE(final ByteArrayOutputStream out, final int value)
    {
        for (int i = 0; i < 4; i++)
        {
            out.write(value >>> (8 * i));
        }
    }
}
