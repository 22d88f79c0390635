/*
 * Checks the Ogg Opus reader's audio properties and comments, and that it refuses an Ogg Vorbis
 * file. Also checks writing and deleting Vorbis comments through AudioFileIO, on copies of shipped
 * files in a temporary folder. The write test registers a modification listener on the shared
 * default AudioFileIO and removes it in a finally block, because that instance outlives the test.
 * The locked-file test expects CannotWriteException and then checks that the old title is still
 * there.
 */
package org.jaudiotagger.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.generic.AudioFileModificationAdapter;
import org.jaudiotagger.audio.ogg.OggOpusFileReader;
import org.jaudiotagger.audio.ogg.util.OggPageHeader;
import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpusAndOggTest
{
    @TempDir
    Path folder;

    @Test
    void readsOpusPropertiesAndComments() throws Exception
    {
        final AudioFile opus = new OggOpusFileReader().read(AudioTestFiles.copy("test.opus", folder).toFile());
        assertEquals("Opus", opus.getAudioHeader().getFormat());
        assertEquals("2", opus.getAudioHeader().getChannels());
        // 44100 is expected although samples are counted at 48 kHz, so the reported sample rate is
        // not the decoding rate.
        assertEquals(44100, opus.getAudioHeader().getSampleRateAsNumber());
        // The last granule position 24312 less the pre-skip 312, at 48 kHz; the padding after the
        // comments is not read as a comment
        assertEquals(24000, opus.getAudioHeader().getNoOfSamples());
        assertEquals("Opus Title", opus.getTag().getFirst(FieldKey.TITLE));
        assertEquals(4, opus.getTag().getFieldCount() - 1);
    }

    @Test
    void refusesVorbisAsOpus() throws Exception
    {
        final File ogg = AudioTestFiles.copy("test.ogg", folder).toFile();
        // The Vorbis file's first packet is no Opus header, so the quick check returns false and a
        // full read throws CannotReadException.
        assertFalse(OggOpusFileReader.isOpus(ogg));
        assertThrows(CannotReadException.class, () -> new OggOpusFileReader().read(ogg));
    }

    @Test
    void writesAndDeletesVorbisCommentsInPlaceThroughAudioFileIO() throws Exception
    {
        final File ogg = AudioTestFiles.copy("test.ogg", folder).toFile();
        // Each modification event records the file it names, which lets the test count the writes
        // and see which file was written.
        final List<File> reported = new ArrayList<>();
        final AudioFileModificationAdapter listener = new AudioFileModificationAdapter()
        {
            @Override
            public void fileModified(final AudioFile original, final File temporary)
            {
                reported.add(temporary);
            }
        };
        // The listener goes on the shared default instance, so it must be removed in the finally
        // block or later tests would still feed it.
        AudioFileIO.getDefaultAudioFileIO().addAudioFileModificationListener(listener);
        try
        {
            final AudioFile audioFile = AudioFileIO.read(ogg);
            // Long enough to spread the comment header over several pages.
            audioFile.getTag().setField(FieldKey.TITLE, "t".repeat(70000));
            AudioFileIO.write(audioFile);
            // One event naming the original file itself shows the comments were written in place
            // rather than to a separate file.
            assertEquals(List.of(ogg), reported);
            final AudioFile written = AudioFileIO.read(ogg);
            assertEquals(70000, written.getTag().getFirst(FieldKey.TITLE).length());
            assertEquals("Vorbis Artist", written.getTag().getFirst(FieldKey.ARTIST));
            // The track length must still read as about 0.5 s after the comment pages are rebuilt.
            assertEquals(0.5, written.getAudioHeader().getPreciseTrackLength(), 0.01);
            try (RandomAccessFile raf = new RandomAccessFile(ogg, "r"))
            {
                // Skips the first page to reach the next one. The granule position is the 8 bytes
                // at offset 6 of its header. -1 has every bit set, so reading it big-endian
                // through ByteBuffer gives the same value as the little-endian field.
                raf.skipBytes(OggPageHeader.read(raf).getPageLength());
                // No packet ends on the second page: it takes granule position -1.
                assertEquals(-1, ByteBuffer.wrap(OggPageHeader.read(raf).getRawHeaderData(), 6, 8).getLong());
            }

            // Deleting rewrites the file, so a second event is expected, and the artist no longer
            // reads back.
            AudioFileIO.delete(written);
            assertTrue(AudioFileIO.read(ogg).getTag().getFirst(FieldKey.ARTIST).isEmpty());
            assertEquals(2, reported.size());
        }
        finally
        {
            AudioFileIO.getDefaultAudioFileIO().removeAudioFileModificationListener(listener);
        }
    }

    @Test
    void refusesWritingALockedOggFile() throws Exception
    {
        final File ogg = AudioTestFiles.copy("test.ogg", folder).toFile();
        final AudioFile audioFile = AudioFileIO.read(ogg);
        audioFile.getTag().setField(FieldKey.TITLE, "locked");
        // With the file locked, AudioFileIO.write must fail; once the lock is released, the old
        // title must still read back, so the failed write left the tag as it was.
        try (RandomAccessFile raf = new RandomAccessFile(ogg, "rw"); FileLock lock = raf.getChannel().lock())
        {
            assertThrows(CannotWriteException.class, () -> AudioFileIO.write(audioFile));
        }
        assertEquals("Vorbis Title", AudioFileIO.read(ogg).getTag().getFirst(FieldKey.TITLE));
    }
}
