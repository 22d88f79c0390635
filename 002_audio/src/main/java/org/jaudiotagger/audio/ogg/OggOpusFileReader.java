/*
 * Reads Ogg Opus files by way of OggOpusStream. isOpus probes a file path, getEncodingInfo builds
 * the audio header, and getTag takes the comment bytes from the tag packet and parses them with
 * VorbisCommentReader.
 */
package org.jaudiotagger.audio.ogg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentReader;

public class OggOpusFileReader extends AudioFileReader {
    public static boolean isOpus(final File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The file is opened only for this probe and is closed by try-with-resources, even if
            // the check throws.
            return OggOpusStream.isOpus(raf);
        }
    }

    @Override
    protected GenericAudioHeader getEncodingInfo(RandomAccessFile raf) throws CannotReadException, IOException {
        return new OggOpusStream(raf, false).readAudioHeader(raf);
    }

    @Override
    protected Tag getTag(RandomAccessFile raf) throws CannotReadException, IOException {
        final OggOpusStream stream = new OggOpusStream(raf, true);
        // Comment data follows the tag packet's magic signature
        final byte[] comments = Arrays.copyOfRange(stream.tagPacket, OggOpusStream.TAG_MAGIC.length, stream.commentsEnd);
        // Only the bytes from the end of the magic up to commentsEnd are parsed, so any trailing
        // packet bytes are excluded.
        return new VorbisCommentReader().read(comments, false, null);
    }
}
