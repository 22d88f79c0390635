package org.jaudiotagger.audio.ogg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.ogg.util.OggPageHeader;

/**
 * The header packets of an Ogg Opus stream (RFC 7845): the identification header on the first
 * page and, when asked for, the comment header joined across the pages it spans.
 */
final class OggOpusStream
{
    static final byte[] HEAD_MAGIC = "OpusHead".getBytes(StandardCharsets.US_ASCII);
    static final byte[] TAG_MAGIC = "OpusTags".getBytes(StandardCharsets.US_ASCII);
    private static final int HEAD_MIN_LENGTH = 19;
    private static final int DECODER_SAMPLE_RATE = 48000;

    /** The whole comment packet, or null when it was not asked for. */
    final byte[] tagPacket;

    /** Where the comment list ends inside tagPacket; what may follow is padding. */
    final int commentsEnd;

    private final int serial;
    private final int channels;
    private final int preSkip;
    private final long inputSampleRate;

    /**
     * Reads the identification header and, when readTags is set, the comment header.
     *
     * @param raf the file, read from its start
     * @param readTags whether the comment packet is read too
     * @throws CannotReadException if the file is no Ogg Opus stream
     * @throws IOException if the file cannot be read
     */
    OggOpusStream(final RandomAccessFile raf, final boolean readTags) throws CannotReadException, IOException
    {
        raf.seek(0);
        if (raf.length() < OggPageHeader.OGG_PAGE_HEADER_FIXED_LENGTH)
        {
            throw new CannotReadException("Not an Ogg Opus stream");
        }
        serial = OggPageHeader.read(raf).getSerialNumber();
        raf.seek(0);
        final byte[] head = readPacket(raf);
        if (head.length < HEAD_MIN_LENGTH || !startsWith(head, HEAD_MAGIC))
        {
            throw new CannotReadException("Not an Ogg Opus stream");
        }
        channels = head[9] & 0xFF;
        preSkip = (int) readLE(head, 10, 2);
        inputSampleRate = readLE(head, 12, 4);
        if (!readTags)
        {
            tagPacket = null;
            commentsEnd = 0;
            return;
        }
        tagPacket = readPacket(raf);
        if (!startsWith(tagPacket, TAG_MAGIC))
        {
            throw new CannotReadException("No Opus comment header");
        }
        long position = TAG_MAGIC.length;
        position += 4 + readLength(position);
        final long count = readLength(position);
        position += 4;
        for (long i = 0; i < count; i++)
        {
            position += 4 + readLength(position);
        }
        if (position > tagPacket.length)
        {
            throw new CannotReadException("Opus comment header is truncated");
        }
        commentsEnd = (int) position;
    }

    /**
     * Tells whether the file starts with an Opus identification header.
     *
     * @param raf the file
     * @return true for an Ogg Opus stream
     * @throws IOException if the file cannot be read
     */
    static boolean isOpus(final RandomAccessFile raf) throws IOException
    {
        try
        {
            new OggOpusStream(raf, false);
            return true;
        }
        catch (final CannotReadException notOpus)
        {
            return false;
        }
    }

    /**
     * Reads the stream properties. The length is the last granule position less the pre-skip, in
     * samples at 48 kHz; the bit rate counts the pages after the two header packets.
     *
     * @param raf the file
     * @return the stream properties
     * @throws CannotReadException if a page is broken
     * @throws IOException if the file cannot be read
     */
    GenericAudioHeader readAudioHeader(final RandomAccessFile raf) throws CannotReadException, IOException
    {
        raf.seek(0);
        int headerPackets = 0;
        long audioStart = raf.length();
        long lastGranule = 0;
        while (raf.getFilePointer() < raf.length())
        {
            final OggPageHeader page = OggPageHeader.read(raf);
            raf.seek(raf.getFilePointer() + page.getPageLength());
            if (page.getSerialNumber() != serial)
            {
                continue;
            }
            if (headerPackets < 2)
            {
                for (final byte segment : page.getSegmentTable())
                {
                    headerPackets += (segment & 0xFF) < OggPageHeader.MAXIMUM_SEGMENT_SIZE ? 1 : 0;
                }
                audioStart = raf.getFilePointer();
            }
            else
            {
                // A granule position of -1 marks a page on which no packet ends.
                final long granule = readLE(page.getRawHeaderData(), OggPageHeader.FIELD_ABSOLUTE_GRANULE_POS, 8);
                lastGranule = granule >= 0 ? granule : lastGranule;
            }
        }
        final GenericAudioHeader info = new GenericAudioHeader();
        info.setFormat("Opus");
        info.setEncodingType("Opus");
        info.setVariableBitRate(true);
        info.setChannelNumber(channels);
        info.setSamplingRate((int) (inputSampleRate > 0 ? inputSampleRate : DECODER_SAMPLE_RATE));
        final long samples = lastGranule - preSkip;
        if (samples > 0)
        {
            final double seconds = samples / (double) DECODER_SAMPLE_RATE;
            info.setNoOfSamples(samples);
            info.setPreciseLength(seconds);
            info.setAudioDataLength(raf.length() - audioStart);
            info.setBitRate((int) Math.round((raf.length() - audioStart) * 8 / seconds / 1000));
        }
        return info;
    }

    /**
     * Joins the segments of the packet that starts on the page at the file pointer.
     */
    private static byte[] readPacket(final RandomAccessFile raf) throws CannotReadException, IOException
    {
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        while (raf.getFilePointer() < raf.length())
        {
            final OggPageHeader page = OggPageHeader.read(raf);
            final byte[] data = new byte[page.getPageLength()];
            raf.readFully(data);
            int position = 0;
            for (final byte segment : page.getSegmentTable())
            {
                final int length = segment & 0xFF;
                packet.write(data, position, length);
                position += length;
                if (length < OggPageHeader.MAXIMUM_SEGMENT_SIZE)
                {
                    return packet.toByteArray();
                }
            }
        }
        throw new CannotReadException("Ogg packet is truncated");
    }

    private long readLength(final long position) throws CannotReadException
    {
        if (position + 4 > tagPacket.length)
        {
            throw new CannotReadException("Opus comment header is truncated");
        }
        return readLE(tagPacket, (int) position, 4);
    }

    private static boolean startsWith(final byte[] data, final byte[] magic)
    {
        return data.length >= magic.length && Arrays.equals(Arrays.copyOf(data, magic.length), magic);
    }

    private static long readLE(final byte[] data, final int position, final int length)
    {
        long value = 0;
        for (int i = length - 1; i >= 0; i--)
        {
            value = value << 8 | data[position + i] & 0xFF;
        }
        return value;
    }
}
