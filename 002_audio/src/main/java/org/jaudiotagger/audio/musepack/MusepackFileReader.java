package org.jaudiotagger.audio.musepack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.monkey.MonkeyTagReader;
import org.jaudiotagger.tag.Tag;

/**
 * Reads Musepack header fields and APEv2 trailing metadata.
 */
public final class MusepackFileReader extends AudioFileReader
{
    private final MonkeyTagReader tagReader = new MonkeyTagReader();

    /**
     * Returns true when the file has a Musepack signature.
     *
     * @param mpcFile file to inspect
     * @return true when a Musepack signature is found
     * @throws IOException if the file cannot be read
     */
    public static boolean isMusepack(final File mpcFile) throws IOException
    {
        try (final RandomAccessFile file = new RandomAccessFile(mpcFile, "r"))
        {
            return MusepackStream.hasSignature(file);
        }
    }

    /**
     * Reads Musepack stream properties.
     *
     * @param file opened Musepack file
     * @return generic audio header
     * @throws CannotReadException if file is not valid Musepack
     * @throws IOException if file cannot be read
     */
    @Override
    protected GenericAudioHeader getEncodingInfo(final RandomAccessFile file) throws CannotReadException, IOException
    {
        final MusepackStream stream = MusepackStream.read(file);
        // With a stream end marker, the file length is passed. Otherwise audio is bounded by where
        // trailing metadata begins, searched from tagSearchStart.
        final long end = stream.hasStreamEnd()
                ? file.length()
                : tagReader.getTrailingMetadataStart(file, stream.tagSearchStart());
        return stream.toAudioHeader(end);
    }

    /**
     * Reads trailing APEv2 metadata.
     *
     * @param file opened Musepack file
     * @return parsed tag
     * @throws CannotReadException if file is not valid Musepack
     * @throws IOException if file cannot be read
     */
    @Override
    protected Tag getTag(final RandomAccessFile file) throws CannotReadException, IOException
    {
        // The stream is read again here so tag reading does not depend on getEncodingInfo having
        // run first.
        final MusepackStream stream = MusepackStream.read(file);
        return tagReader.readTrailing(file, stream.tagSearchStart(), stream.hasStreamEnd());
    }
}
