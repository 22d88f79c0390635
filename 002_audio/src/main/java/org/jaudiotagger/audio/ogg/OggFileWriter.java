/*
 * Writes and deletes Vorbis comment tags in Ogg files through the AudioFileWriter2 base class,
 * with optional listener callbacks around each operation. A write of an empty tag is turned into a
 * delete. update tells the listener before the change, after it succeeds, and always at the end.
 * The Path-based writeTag rewrites the tag in place under an exclusive lock, and the Path-based
 * deleteTag writes a new empty tag the same way. The RandomAccessFile overloads pass the work to
 * OggVorbisTagWriter along with a temporary file.
 */
package org.jaudiotagger.audio.ogg;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ModifyVetoException;
import org.jaudiotagger.audio.generic.AudioFileModificationListener;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

public class OggFileWriter extends AudioFileWriter2{
    public static Logger logger = Logger.getLogger("org.jaudiotagger.audio.ogg");
    /**
     * One writer instance is shared by every tag override in this class.
     */
    private final OggVorbisTagWriter tagWriter = new OggVorbisTagWriter();
    /**
     * Stays null until a listener is set, and update skips every callback while it is null.
     */
    private AudioFileModificationListener modificationListener;

	
	public OggFileWriter()
	{
		super();
	}

    @Override
    public void setAudioFileModificationListener(final AudioFileModificationListener listener) {
        modificationListener = listener;
    }

    @Override
    public void write(AudioFile audioFile) throws CannotWriteException {
        try {
            // An empty tag goes down the delete path, so saving a tag whose fields were all
            // cleared removes the tag instead of writing an empty one.
            update(audioFile, audioFile.getTag().isEmpty());
        } catch (CannotReadException cre) {
            throw new CannotWriteException(cre);
        }
    }


    @Override
    public void delete(final AudioFile audioFile) throws CannotReadException, CannotWriteException {
        update(audioFile, true);
    }

    private void update(final AudioFile audioFile, final boolean delete)
            throws CannotReadException, CannotWriteException {
        // The field is read once so that all three callbacks go to the same listener, even if the
        // setter is called during the operation.
        final AudioFileModificationListener listener = modificationListener;
        try {
            if (listener != null) {
                listener.fileWillBeModified(audioFile, delete);
            }
            if (delete) {
                super.delete(audioFile);
            } else {
                super.write(audioFile);
            }
            if (listener != null) {
                // This is reached only if the base write or delete returned without an exception.
                listener.fileModified(audioFile, audioFile.getFile());
            }
        } catch (final ModifyVetoException mve) {
            // A veto raised anywhere in the try is rethrown as a write failure, and the finally
            // block still runs.
            throw new CannotWriteException(mve);
        } finally {
            if (listener != null) {
                // Runs after success, after a veto and after any other exception.
                listener.fileOperationFinished(audioFile.getFile());
            }
        }
    }

	/**
	 * Writes the tag in place while holding a lock on the file.
     * @param tag
     * @param file
	 *
	 */
    @Override
    protected void writeTag(Tag tag, Path file) throws CannotWriteException {
        try (RandomAccessFile rfile = new RandomAccessFile(file.toFile(), "rw")) {
            // tryLock returns null when another process holds a lock, and throws
            // OverlappingFileLockException when this JVM already holds one. Both cases end as
            // CannotWriteException. The lock is released before the file is closed.
            try (FileLock fileLock = rfile.getChannel().tryLock()) {
                if (fileLock != null) {
                    tagWriter.writeInPlace(tag, rfile);
                } else {
                    throw new CannotWriteException("Ogg file is locked: " + file);
                }
            }
        } catch (IOException | CannotReadException | OverlappingFileLockException e) {
            throw new CannotWriteException("Could not update Ogg tag in " + file, e);
        }
    }

    @Override
    protected void deleteTag(final Tag tag, final Path file) throws CannotWriteException {
        // The given tag is ignored. Deleting means overwriting the existing tag in place with a
        // new empty Vorbis comment tag.
        writeTag(VorbisCommentTag.createNewTag(), file);
    }

    @Override
    protected void writeTag(AudioFile af, Tag tag, RandomAccessFile file, RandomAccessFile tempRaf)
            throws CannotReadException, CannotWriteException, IOException {
        tagWriter.write(tag, file, tempRaf);
    }

    @Override
    public void deleteTag(Tag tag, RandomAccessFile file, RandomAccessFile tempRaf)
            throws CannotReadException, CannotWriteException, IOException {
        tagWriter.delete(file, tempRaf);
    }
}
