package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader2;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;

/**
 * Reads Monkey's Audio stream properties and APEv2 trailing metadata.
 */
public final class MonkeyFileReader extends AudioFileReader2
{
    private final MonkeyTagReader tagReader = new MonkeyTagReader();

    /**
     * Reads Monkey's Audio stream properties.
     *
     * @param path Monkey's Audio file
     * @return generic audio header
     * @throws CannotReadException if file is not valid Monkey's Audio
     * @throws IOException if file cannot be read
     */
    @Override
    protected GenericAudioHeader getEncodingInfo(final Path path) throws CannotReadException, IOException
    {
        return new MonkeyInfoReader().read(path);
    }

    /**
     * Reads trailing APEv2 metadata, searched behind any leading tag.
     *
     * @param path Monkey's Audio file
     * @return parsed tag
     * @throws CannotReadException if the tag is broken
     * @throws IOException if file cannot be read
     */
    @Override
    protected Tag getTag(final Path path) throws CannotReadException, IOException
    {
        try (final RandomAccessFile file = new RandomAccessFile(path.toFile(), "r"))
        {
            final MonkeyTagLocation leadingTag = MonkeyTagHelper.locateStartingTag(file);
            return tagReader.readTrailing(file, leadingTag == null ? 0 : leadingTag.getRemovalEnd(), false);
        }
    }
}
