package org.jaudiotagger.audio.musepack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.audio.monkey.MonkeyTagReader;
import org.jaudiotagger.audio.monkey.MonkeyTagWriter;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.ape.ApeTag;

/**
 * Rewrites APEv2 metadata behind a Musepack stream.
 */
public final class MusepackFileWriter extends AudioFileWriter2
{
    private final MonkeyTagWriter tagWriter = new MonkeyTagWriter();

    /**
     * Writes metadata behind the Musepack stream.
     *
     * @param tag tag to write
     * @param path destination file
     * @throws CannotWriteException if the file cannot be updated
     */
    @Override
    protected void writeTag(final Tag tag, final Path path) throws CannotWriteException
    {
        // Resources close in reverse order, so the lock is released before the file closes.
        try (final RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
             final FileLock lock = file.getChannel().tryLock())
        {
            // tryLock returns null when another process holds the lock. The write then fails at
            // once instead of waiting.
            if (lock == null)
            {
                throw new CannotWriteException("Musepack file is locked: " + path);
            }
            final MusepackStream stream = MusepackStream.read(file);
            // Without an end marker, the audio must end where the current trailing metadata starts
            // before anything after it is rewritten.
            if (!stream.hasStreamEnd())
            {
                final long tagStart = new MonkeyTagReader().getTrailingMetadataStart(file, stream.tagSearchStart());
                stream.validateSv7AudioEnd(file, tagStart);
            }
            tagWriter.writeTrailing(tag, file, stream.tagSearchStart(), stream.hasStreamEnd());
        }
        catch (IOException | CannotReadException | OverlappingFileLockException cause)
        {
            // An overlapping lock already held within this JVM is reported the same way as I/O
            // errors.
            throw new CannotWriteException("Unable to update Musepack tag in " + path, cause);
        }
    }

    /**
     * Deletes metadata at the end of a Musepack file.
     *
     * @param tag tag to delete
     * @param path destination file
     * @throws CannotWriteException if the file cannot be updated
     */
    @Override
    protected void deleteTag(final Tag tag, final Path path) throws CannotWriteException
    {
        // Deletion writes the default APE tag through the same locked path instead of truncating
        // the file.
        writeTag(ApeTag.createDefaultTag(), path);
    }
}
