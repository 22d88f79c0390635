package org.jaudiotagger.audio.musepack;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;

/**
 * The header of a Musepack stream. SV7 is a bit stream packed in little-endian 32-bit words: a
 * 200-bit header behind "MP+", then frames, each led by its 20-bit length. SV8 is a row of
 * keyed packets behind "MPCK": the stream header "SH", audio packets "AP", and the stream end
 * "SE" after which trailing metadata starts.
 */
final class MusepackStream
{
    private static final int[] SAMPLE_RATES = { 44100, 48000, 37800, 32000 };
    private static final int SV7_HEADER_SIZE = 28;
    private static final int SV7_FRAME_SAMPLES = 1152;
    private static final int SV7_HEADER_BITS = 200;
    private static final int SV7_TRUE_GAPLESS_BIT = 160;
    private static final int SV7_FRAME_LENGTH_BITS = 20;
    private static final int SV7_LAST_FRAME_SAMPLES_BITS = 11;
    private static final int SV8_MAGIC_SIZE = 4;

    private final int version;
    private final long frameCount;
    private final long samples;
    private final int sampleRate;
    private final int channels;
    private final long audioStart;
    /** Where the last whole SV8 packet ends; for SV7 the end of the header. */
    private final long packetsEnd;
    /** Where the SV8 stream-end packet ends, or -1 without one. */
    private final long streamEnd;

    private MusepackStream(final int version, final long frameCount, final long samples, final int sampleRate,
            final int channels, final long audioStart, final long packetsEnd, final long streamEnd)
    {
        this.version = version;
        this.frameCount = frameCount;
        this.samples = samples;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.audioStart = audioStart;
        this.packetsEnd = packetsEnd;
        this.streamEnd = streamEnd;
    }

    /**
     * Tells whether the file starts with an SV7 ("MP+") or SV8 ("MPCK") signature.
     *
     * @param file the file
     * @return true for a Musepack signature
     * @throws IOException if the file cannot be read
     */
    static boolean hasSignature(final RandomAccessFile file) throws IOException
    {
        if (file.length() < SV8_MAGIC_SIZE)
        {
            return false;
        }
        final byte[] magic = new byte[SV8_MAGIC_SIZE];
        file.seek(0);
        file.readFully(magic);
        return magic[0] == 'M' && magic[1] == 'P' && (magic[2] == '+' || magic[2] == 'C' && magic[3] == 'K');
    }

    /**
     * Reads the stream header.
     *
     * @param file the file
     * @return the stream
     * @throws CannotReadException if the file is no Musepack SV7 or SV8 stream
     * @throws IOException if the file cannot be read
     */
    static MusepackStream read(final RandomAccessFile file) throws CannotReadException, IOException
    {
        if (!hasSignature(file))
        {
            throw new CannotReadException("Not a Musepack stream");
        }
        file.seek(2);
        return file.read() == '+' ? readSv7(file) : readSv8(file);
    }

    private static MusepackStream readSv7(final RandomAccessFile file) throws CannotReadException, IOException
    {
        if (file.length() < SV7_HEADER_SIZE || (file.read() & 0x0F) != 7)
        {
            throw new CannotReadException("Not a Musepack SV7 stream");
        }
        final long frames = readIntLE(file);
        final long flags = readIntLE(file);
        return new MusepackStream(7, frames, frames * SV7_FRAME_SAMPLES, SAMPLE_RATES[(int) (flags >>> 16) & 3], 2,
                SV7_HEADER_SIZE, SV7_HEADER_SIZE, -1);
    }

    private static MusepackStream readSv8(final RandomAccessFile file) throws CannotReadException, IOException
    {
        long position = SV8_MAGIC_SIZE;
        long samples = -1;
        int sampleRate = 0;
        int channels = 0;
        long audioStart = -1;
        long streamEnd = -1;
        while (streamEnd < 0 && position + 3 <= file.length())
        {
            file.seek(position);
            final int key = file.readUnsignedByte() << 8 | file.readUnsignedByte();
            final long size = readVarInt(file);
            if (key >>> 8 < 'A' || key >>> 8 > 'Z' || (key & 0xFF) < 'A' || (key & 0xFF) > 'Z'
                    || size < file.getFilePointer() - position || position + size > file.length())
            {
                break;
            }
            if (key == ('S' << 8 | 'H'))
            {
                file.skipBytes(5); // Checksum and stream version.
                samples = readVarInt(file);
                samples -= readVarInt(file); // Silence at the beginning.
                sampleRate = SAMPLE_RATES[file.readUnsignedByte() >>> 5 & 3];
                channels = (file.readUnsignedByte() >>> 4) + 1;
            }
            else if (key == ('A' << 8 | 'P') && audioStart < 0)
            {
                audioStart = position;
            }
            position += size;
            streamEnd = key == ('S' << 8 | 'E') ? position : -1;
        }
        if (samples < 0)
        {
            throw new CannotReadException("Musepack SV8 stream header missing");
        }
        return new MusepackStream(8, 0, samples, sampleRate, channels, audioStart < 0 ? position : audioStart,
                position, streamEnd);
    }

    /**
     * @return true when an SV8 stream-end packet was found
     */
    boolean hasStreamEnd()
    {
        return streamEnd >= 0;
    }

    /**
     * @return where trailing metadata may start at the earliest: behind the stream end, or else
     *         behind the header
     */
    long tagSearchStart()
    {
        return hasStreamEnd() ? streamEnd : audioStart;
    }

    /**
     * Builds the stream properties.
     *
     * @param end where the audio ends when the stream has no end packet
     * @return the stream properties
     */
    GenericAudioHeader toAudioHeader(final long end)
    {
        final long audioEnd = hasStreamEnd() ? streamEnd : end;
        final GenericAudioHeader info = new GenericAudioHeader();
        info.setFormat("Musepack");
        info.setEncodingType("Musepack SV" + version);
        info.setVariableBitRate(true);
        info.setLossless(false);
        info.setChannelNumber(channels);
        info.setSamplingRate(sampleRate);
        info.setAudioDataLength(audioEnd - audioStart);
        if (samples > 0)
        {
            final double seconds = samples / (double) sampleRate;
            info.setNoOfSamples(samples);
            info.setPreciseLength(seconds);
            info.setBitRate((int) Math.round((audioEnd - audioStart) * 8 / seconds / 1000));
        }
        return info;
    }

    /**
     * Makes sure the audio of a stream without an end packet ends where its trailing metadata
     * starts, so that rewriting the metadata cuts no audio and drops nothing unknown. SV7 frames
     * are walked by their lengths, followed in a true-gapless stream by the sample count of the
     * last frame, up to the next whole word; an SV8 stream ends behind its last whole packet.
     *
     * @param file the file
     * @param tagStart where the trailing metadata starts
     * @throws CannotWriteException if the audio ends elsewhere
     * @throws IOException if the file cannot be read
     */
    void validateSv7AudioEnd(final RandomAccessFile file, final long tagStart) throws CannotWriteException, IOException
    {
        long audioEnd = packetsEnd;
        if (version == 7)
        {
            long bit = SV7_HEADER_BITS;
            for (long frame = 0; frame < frameCount && bit / 8 < tagStart; frame++)
            {
                bit += SV7_FRAME_LENGTH_BITS + readBits(file, bit, SV7_FRAME_LENGTH_BITS);
            }
            bit += readBits(file, SV7_TRUE_GAPLESS_BIT, 1) * SV7_LAST_FRAME_SAMPLES_BITS;
            audioEnd = (bit + 31) / 32 * 4;
        }
        if (audioEnd != tagStart)
        {
            throw new CannotWriteException("Musepack audio ends at " + audioEnd
                    + ", not where the trailing metadata starts at " + tagStart);
        }
    }

    /**
     * Reads count bits, count at most 32, at a bit offset from the start of the SV7 stream. Its
     * 32-bit little-endian words are read from their highest bit down; past the file end bits are 0.
     */
    private long readBits(final RandomAccessFile file, final long bit, final int count) throws IOException
    {
        final long word = bit / 32 * 4;
        long value = 0;
        for (int i = 0; i < 2; i++)
        {
            long part = 0;
            if (word + 4 * i + 4 <= file.length())
            {
                file.seek(word + 4 * i);
                part = readIntLE(file);
            }
            value = value << 32 | part;
        }
        return value >>> (64 - bit % 32 - count) & ((1L << count) - 1);
    }

    private static long readIntLE(final RandomAccessFile file) throws IOException
    {
        return Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
    }

    /**
     * Reads a size of SV8: seven bits a byte, the top bit set on every byte but the last.
     */
    private static long readVarInt(final RandomAccessFile file) throws IOException
    {
        long value = 0;
        int next;
        do
        {
            next = file.readUnsignedByte();
            value = value << 7 | next & 0x7F;
        }
        while ((next & 0x80) != 0 && value < Integer.MAX_VALUE);
        return value;
    }
}
