/*
 * Reads the stream properties of a Monkey's Audio file. It first skips any leading tag that
 * MonkeyTagHelper finds, then checks the signature and reads the little-endian version. Version
 * 3980 and later use the descriptor-based header parsed by readModernHeader; earlier versions use
 * readLegacyHeader. Both parsers return a Header, which read validates before it derives the
 * sample count, duration and bit rate for a GenericAudioHeader.
 */
package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Locale;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;

final class MonkeyInfoReader
{
    /**
     * readInt is big-endian, so the signature is compared in file byte order, unlike the
     * little-endian fields that follow.
     */
    private static final int SIGNATURE = 0x4D414320; // "MAC "
    private static final int FIRST_DESCRIPTOR_VERSION = 3980;
    private static final int DESCRIPTOR_SIZE = 52;
    private static final int MODERN_HEADER_SIZE = 24;
    private static final int LEGACY_FLAG_8_BIT = 1;
    private static final int LEGACY_FLAG_HAS_PEAK_LEVEL = 4;
    private static final int LEGACY_FLAG_24_BIT = 8;
    private static final int LEGACY_FLAG_HAS_SEEK_ELEMENTS = 16;
    private static final int LEGACY_FLAG_CREATE_WAV_HEADER = 32;

    GenericAudioHeader read(final Path path) throws CannotReadException, IOException
    {
        try (final RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r"))
        {
            final MonkeyTagLocation leadingTag = MonkeyTagHelper.locateStartingTag(raf);
            // Audio begins where the leading tag's removal range ends, or at offset 0 if there is
            // no leading tag.
            final long audioStart = leadingTag == null ? 0 : leadingTag.getRemovalEnd();
            // Six bytes are the minimum needed for the four-byte signature and the two-byte
            // version.
            if (raf.length() - audioStart < 6)
            {
                throw new CannotReadException("Not a Monkey's Audio file");
            }
            raf.seek(audioStart);
            if (raf.readInt() != SIGNATURE)
            {
                throw new CannotReadException("Not a Monkey's Audio file");
            }

            final int version = readUnsignedShortLE(raf);

            // Both parsers start reading with the file pointer just past the version field.
            final Header header = version >= FIRST_DESCRIPTOR_VERSION
                    ? readModernHeader(raf, audioStart)
                    : readLegacyHeader(raf, version);
            // totalFrames == 0 is rejected first, so totalFrames - 1 cannot go negative. The last
            // test keeps (totalFrames - 1) * blocksPerFrame + finalFrameBlocks within a long, and
            // the sampleRate bound makes the int cast below lossless.
            if (header.sampleRate <= 0 || header.sampleRate > Integer.MAX_VALUE || header.channels == 0
                    || header.bitsPerSample == 0 || header.totalFrames == 0 || header.blocksPerFrame == 0
                    || header.finalFrameBlocks > header.blocksPerFrame
                    || header.totalFrames - 1 > (Long.MAX_VALUE - header.finalFrameBlocks) / header.blocksPerFrame)
            {
                throw new CannotReadException("Invalid Monkey's Audio header");
            }

            // For example, 10 frames of 73728 blocks with 1000 blocks in the final frame give 9 *
            // 73728 + 1000 = 664552 samples, which is about 15.07 s at 44100 Hz.
            final long samples = (header.totalFrames - 1) * header.blocksPerFrame + header.finalFrameBlocks;
            final double seconds = samples / (double) header.sampleRate;

            final GenericAudioHeader info = new GenericAudioHeader();
            info.setFormat("Monkey's Audio");
            info.setEncodingType("Monkey's Audio " + versionString(version));
            info.setLossless(true);
            info.setVariableBitRate(true);
            info.setChannelNumber(header.channels);
            info.setBitsPerSample(header.bitsPerSample);
            info.setSamplingRate((int) header.sampleRate);
            // Samples can be zero only when there is one frame and finalFrameBlocks is zero;
            // length is then left unset.
            if (samples > 0)
            {
                info.setNoOfSamples(samples);
                info.setPreciseLength(seconds);
            }
            if (header.frameBytes > 0)
            {
                info.setAudioDataLength(header.frameBytes);
            }
            // The result is in kbps. For example, 1,000,000 bytes over 10 s rounds to 800.
            final int bitRate = header.frameBytes > 0 && seconds > 0
                    ? (int) Math.round(header.frameBytes * 8.0 / seconds / 1000.0) : 0;
            info.setBitRate(bitRate);
            return info;
        }
    }

    private static Header readModernHeader(final RandomAccessFile raf, final long audioStart) throws IOException,
            CannotReadException
    {
        // This reads the field right after the version only to move past it.
        readUnsignedShortLE(raf); // Skipped descriptor field.
        final long descriptorBytes = readUnsignedIntLE(raf);
        final long headerBytes = readUnsignedIntLE(raf);
        // The descriptor and header must meet their minimum sizes and together fit in the bytes
        // after audioStart.
        if (descriptorBytes < DESCRIPTOR_SIZE
                || headerBytes < MODERN_HEADER_SIZE
                || descriptorBytes + headerBytes > raf.length() - audioStart)
        {
            throw new CannotReadException("Invalid Monkey's Audio descriptor or header length");
        }
        readUnsignedIntLE(raf); // Skipped descriptor field.
        readUnsignedIntLE(raf); // Skipped descriptor field.
        final long frameBytesLow = readUnsignedIntLE(raf);
        final long frameBytesHigh = readUnsignedIntLE(raf);
        // The two halves form a 64-bit byte count; for example, high 1 and low 16 give 4294967312.
        final long frameBytes = frameBytesHigh << 32 | frameBytesLow;

        // The header lies right after the descriptor, and its offset is measured from the
        // signature at audioStart.
        raf.seek(audioStart + descriptorBytes);
        readUnsignedShortLE(raf); // Compression level.
        readUnsignedShortLE(raf); // Format flags.
        final long blocksPerFrame = readUnsignedIntLE(raf);
        final long finalFrameBlocks = readUnsignedIntLE(raf);
        final long totalFrames = readUnsignedIntLE(raf);
        final int bitsPerSample = readUnsignedShortLE(raf);
        final int channels = readUnsignedShortLE(raf);
        final long sampleRate = readUnsignedIntLE(raf);
        return new Header(blocksPerFrame, finalFrameBlocks, totalFrames, bitsPerSample, channels, sampleRate,
                frameBytes);
    }

    /**
     * In this layout the header fields come directly after the version, with no descriptor.
     */
    private static Header readLegacyHeader(final RandomAccessFile raf, final int version) throws IOException
    {
        final int compressionLevel = readUnsignedShortLE(raf);
        final int formatFlags = readUnsignedShortLE(raf);
        final int channels = readUnsignedShortLE(raf);
        final long sampleRate = readUnsignedIntLE(raf);
        final long wavHeaderBytes = readUnsignedIntLE(raf);
        final long wavTailBytes = readUnsignedIntLE(raf);
        final long totalFrames = readUnsignedIntLE(raf);
        final long finalFrameBlocks = readUnsignedIntLE(raf);
        // The 8-bit flag takes precedence over the 24-bit flag, and 16 bits is the default.
        final int bitsPerSample = (formatFlags & LEGACY_FLAG_8_BIT) != 0 ? 8
                : (formatFlags & LEGACY_FLAG_24_BIT) != 0 ? 24 : 16;
        // Versions 3950 and later give 294912 blocks per frame. Versions 3900 to 3949, or 3800 and
        // later with compression level 4000 or more, give 73728. All others give 9216.
        final long blocksPerFrame = version >= 3950
                ? 73728 * 4
                : version >= 3900 || (version >= 3800 && compressionLevel >= 4000) ? 73728 : 9216;

        // The peak level is read only to move past it.
        if ((formatFlags & LEGACY_FLAG_HAS_PEAK_LEVEL) != 0)
        {
            readUnsignedIntLE(raf);
        }
        // Without the seek-element flag, the seek table is assumed to hold one entry per frame.
        final long seekEntries = (formatFlags & LEGACY_FLAG_HAS_SEEK_ELEMENTS) != 0
                ? readUnsignedIntLE(raf) : totalFrames;
        // Frame data starts after the seek table at four bytes per entry. The stored WAV header is
        // added when the create-WAV-header flag is clear, and one byte per frame is added for
        // versions below 3810.
        long frameStart = raf.getFilePointer() + seekEntries * 4;
        if ((formatFlags & LEGACY_FLAG_CREATE_WAV_HEADER) == 0)
        {
            frameStart += wavHeaderBytes;
        }
        if (version < 3810)
        {
            frameStart += totalFrames;
        }

        final MonkeyTagHelper.ScanResult scan = MonkeyTagHelper.scan(raf);
        // Audio ends where trailing metadata begins, less the stored WAV tail.
        final long frameEnd = scan.metadataInsertionOffset() - wavTailBytes;
        // A seek table shorter than the frame count gives 0, so read leaves the audio data length
        // unset and the bit rate at 0; a negative span is clamped to 0.
        final long frameBytes = seekEntries >= totalFrames ? Math.max(0, frameEnd - frameStart) : 0;
        return new Header(blocksPerFrame, finalFrameBlocks, totalFrames, bitsPerSample, channels, sampleRate,
                frameBytes);
    }

    private static String versionString(final int version)
    {
        // For example, 3990 gives minor 990 and "3.99", while 3981 gives "3.981".
        final int minor = version % 1000;
        return minor % 10 == 0
                ? String.format(Locale.ROOT, "%d.%02d", version / 1000, minor / 10)
                : String.format(Locale.ROOT, "%d.%03d", version / 1000, minor);
    }

    private static long readUnsignedIntLE(final RandomAccessFile raf) throws IOException
    {
        // The big-endian int is byte-reversed to read a little-endian field, then widened so
        // values above 2^31 stay positive.
        return Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
    }

    private static int readUnsignedShortLE(final RandomAccessFile raf) throws IOException
    {
        return Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
    }

    /**
     * Holds the fields shared by both header layouts, unvalidated until read checks them.
     */
    private static final class Header
    {

        private final long blocksPerFrame;
        private final long finalFrameBlocks;
        private final long totalFrames;
        private final int bitsPerSample;
        private final int channels;
        private final long sampleRate;
        private final long frameBytes;

        private Header(final long blocksPerFrame, final long finalFrameBlocks, final long totalFrames,
                final int bitsPerSample, final int channels, final long sampleRate, final long frameBytes)
        {
            this.blocksPerFrame = blocksPerFrame;
            this.finalFrameBlocks = finalFrameBlocks;
            this.totalFrames = totalFrames;
            this.bitsPerSample = bitsPerSample;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.frameBytes = frameBytes;
        }
    }
}
