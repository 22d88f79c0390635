package org.jaudiotagger.audio.ogg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.ogg.util.OggCRCFactory;
import org.jaudiotagger.audio.ogg.util.OggPageHeader;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

/**
 * Replaces the comment header of an Ogg Vorbis stream. The identification page is copied as it
 * is, the comment and setup headers are laid out on new pages, and every later page of the stream
 * is renumbered with a new checksum while its audio data stays untouched.
 */
public class OggVorbisTagWriter
{
    private static final int HEADER_TYPE_CONTINUED_PACKET = 1;

    private final OggVorbisCommentTagCreator tagCreator = new OggVorbisCommentTagCreator();

    /**
     * Writes the stream of file into tempFile with an empty comment header.
     *
     * @param file the Ogg Vorbis file to read
     * @param tempFile the file the new stream is written to
     * @throws IOException if a file cannot be read or written
     * @throws CannotReadException if file is no Ogg Vorbis stream
     * @throws CannotWriteException if the header pages cannot be rebuilt
     */
    public void delete(final RandomAccessFile file, final RandomAccessFile tempFile)
            throws IOException, CannotReadException, CannotWriteException
    {
        write(VorbisCommentTag.createNewTag(), file, tempFile);
    }

    /**
     * Writes the stream of file into tempFile with the tag as its comment header.
     *
     * @param tag the tag to write
     * @param file the Ogg Vorbis file to read
     * @param tempFile the file the new stream is written to
     * @throws IOException if a file cannot be read or written
     * @throws CannotReadException if file is no Ogg Vorbis stream
     * @throws CannotWriteException if the header pages cannot be rebuilt
     */
    public void write(final Tag tag, final RandomAccessFile file, final RandomAccessFile tempFile)
            throws IOException, CannotReadException, CannotWriteException
    {
        file.seek(0);
        final OggPageHeader firstPage = OggPageHeader.read(file);
        final int serial = firstPage.getSerialNumber();
        tempFile.write(readPage(file, 0, firstPage));

        // The comment and setup headers start on the second page; any further packet that ends
        // on the last header page is kept after them.
        final List<byte[]> packets = new ArrayList<>();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int nextOldSequence = firstPage.getPageSequence() + 1;
        while (packets.size() < 2 || packet.size() > 0)
        {
            if (file.getFilePointer() >= file.length())
            {
                throw new CannotReadException("Ogg Vorbis header pages are incomplete");
            }
            final long pageStart = file.getFilePointer();
            final OggPageHeader header = OggPageHeader.read(file);
            final byte[] page = readPage(file, pageStart, header);
            int position = page.length - header.getPageLength();
            for (final byte segment : header.getSegmentTable())
            {
                final int length = segment & 0xFF;
                packet.write(page, position, length);
                position += length;
                if (length < OggPageHeader.MAXIMUM_SEGMENT_SIZE)
                {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            nextOldSequence = header.getPageSequence() + 1;
        }
        if (!new OggVorbisTagReader().isVorbisCommentHeader(packets.get(0)))
        {
            throw new CannotReadException("No Vorbis comment header in the Ogg stream");
        }
        packets.set(0, tagCreator.convert(tag).array());

        final int nextSequence = writeHeaderPages(packets, serial, firstPage.getPageSequence() + 1, tempFile);
        final int shift = nextSequence - nextOldSequence;
        while (file.getFilePointer() < file.length())
        {
            final long pageStart = file.getFilePointer();
            final OggPageHeader header = OggPageHeader.read(file);
            final byte[] page = readPage(file, pageStart, header);
            if (header.getSerialNumber() == serial && shift != 0)
            {
                putIntLE(page, OggPageHeader.FIELD_PAGE_SEQUENCE_NO_POS, header.getPageSequence() + shift);
                putChecksum(page);
            }
            tempFile.write(page);
        }
    }

    /**
     * Writes the new stream into the open file itself. The caller holds the file's lock, which
     * stays held: the stream is built in a temporary file and copied back over the original.
     *
     * @param tag the tag to write
     * @param file the Ogg Vorbis file, open for reading and writing
     * @throws IOException if a file cannot be read or written
     * @throws CannotReadException if file is no Ogg Vorbis stream
     * @throws CannotWriteException if the header pages cannot be rebuilt
     */
    public void writeInPlace(final Tag tag, final RandomAccessFile file)
            throws IOException, CannotReadException, CannotWriteException
    {
        final File temp = File.createTempFile("jaudiotagger", ".ogg");
        try (RandomAccessFile tempFile = new RandomAccessFile(temp, "rw"))
        {
            write(tag, file, tempFile);
            final long length = tempFile.length();
            file.getChannel().position(0);
            long copied = 0;
            while (copied < length)
            {
                copied += tempFile.getChannel().transferTo(copied, length - copied, file.getChannel());
            }
            file.setLength(length);
        }
        finally
        {
            temp.delete();
        }
    }

    /**
     * Lays the packets out on pages of at most 255 segments, each with granule position 0, or -1
     * where no packet ends on the page.
     *
     * @return the sequence number that follows the last written page
     */
    private int writeHeaderPages(final List<byte[]> packets, final int serial, int sequence,
            final RandomAccessFile tempFile) throws IOException
    {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        for (final byte[] packet : packets)
        {
            data.write(packet);
            for (int left = packet.length; left >= 0; left -= OggPageHeader.MAXIMUM_SEGMENT_SIZE)
            {
                lacing.write(Math.min(left, OggPageHeader.MAXIMUM_SEGMENT_SIZE));
            }
        }
        final byte[] segments = lacing.toByteArray();
        final byte[] body = data.toByteArray();
        boolean continued = false;
        int bodyPosition = 0;
        for (int first = 0; first < segments.length; first += OggPageHeader.MAXIMUM_NO_OF_SEGMENT_SIZE)
        {
            final int count = Math.min(OggPageHeader.MAXIMUM_NO_OF_SEGMENT_SIZE, segments.length - first);
            int length = 0;
            boolean packetEnds = false;
            for (int i = first; i < first + count; i++)
            {
                length += segments[i] & 0xFF;
                packetEnds |= (segments[i] & 0xFF) < OggPageHeader.MAXIMUM_SEGMENT_SIZE;
            }
            final byte[] page = new byte[OggPageHeader.OGG_PAGE_HEADER_FIXED_LENGTH + count + length];
            System.arraycopy(OggPageHeader.CAPTURE_PATTERN, 0, page, 0, OggPageHeader.CAPTURE_PATTERN.length);
            page[OggPageHeader.FIELD_HEADER_TYPE_FLAG_POS] = (byte) (continued ? HEADER_TYPE_CONTINUED_PACKET : 0);
            if (!packetEnds)
            {
                Arrays.fill(page, OggPageHeader.FIELD_ABSOLUTE_GRANULE_POS,
                        OggPageHeader.FIELD_ABSOLUTE_GRANULE_POS + OggPageHeader.FIELD_ABSOLUTE_GRANULE_LENGTH, (byte) -1);
            }
            putIntLE(page, OggPageHeader.FIELD_STREAM_SERIAL_NO_POS, serial);
            putIntLE(page, OggPageHeader.FIELD_PAGE_SEQUENCE_NO_POS, sequence++);
            page[OggPageHeader.FIELD_PAGE_SEGMENTS_POS] = (byte) count;
            System.arraycopy(segments, first, page, OggPageHeader.OGG_PAGE_HEADER_FIXED_LENGTH, count);
            System.arraycopy(body, bodyPosition, page, OggPageHeader.OGG_PAGE_HEADER_FIXED_LENGTH + count, length);
            bodyPosition += length;
            continued = (segments[first + count - 1] & 0xFF) == OggPageHeader.MAXIMUM_SEGMENT_SIZE;
            putChecksum(page);
            tempFile.write(page);
        }
        return sequence;
    }

    /**
     * Reads the whole page, header and data, whose header was read from pageStart on.
     */
    private static byte[] readPage(final RandomAccessFile file, final long pageStart, final OggPageHeader header)
            throws IOException
    {
        final byte[] page = new byte[header.getRawHeaderData().length + header.getPageLength()];
        file.seek(pageStart);
        file.readFully(page);
        return page;
    }

    private static void putChecksum(final byte[] page)
    {
        putIntLE(page, OggPageHeader.FIELD_PAGE_CHECKSUM_POS, 0);
        final byte[] checksum = OggCRCFactory.computeCRC(page);
        System.arraycopy(checksum, 0, page, OggPageHeader.FIELD_PAGE_CHECKSUM_POS, checksum.length);
    }

    private static void putIntLE(final byte[] page, final int position, final int value)
    {
        for (int i = 0; i < 4; i++)
        {
            page[position + i] = (byte) (value >>> (8 * i));
        }
    }
}
