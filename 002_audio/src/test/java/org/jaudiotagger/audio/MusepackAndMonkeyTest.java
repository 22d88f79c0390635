/*
 * Reads and writes Musepack files through one shared reader and writer, and reads Monkey's Audio.
 * The inputs are a shipped SV8 file and SV7, Monkey's Audio and APEv2 bytes built by
 * AudioTestFiles. Each test works on copies in its own temporary folder, so writes never reach the
 * shipped resources. Write tests read the file back to check what was stored. Tests of refused
 * writes check that the file keeps its length.
 */
package org.jaudiotagger.audio;

import static org.jaudiotagger.audio.AudioTestFiles.apeTag;
import static org.jaudiotagger.audio.AudioTestFiles.ascii;
import static org.jaudiotagger.audio.AudioTestFiles.id3v2;
import static org.jaudiotagger.audio.AudioTestFiles.le;
import static org.jaudiotagger.audio.AudioTestFiles.sv7;
import static org.jaudiotagger.audio.AudioTestFiles.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.monkey.MonkeyFileReader;
import org.jaudiotagger.audio.musepack.MusepackFileReader;
import org.jaudiotagger.audio.musepack.MusepackFileWriter;
import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusepackAndMonkeyTest
{
    @TempDir
    Path folder;

    private final MusepackFileReader reader = new MusepackFileReader();

    private final MusepackFileWriter writer = new MusepackFileWriter();

    @Test
    void readsSv8PropertiesAndWritesThenDeletesItsTag() throws Exception
    {
        final File mpc = AudioTestFiles.copy("test.mpc", folder).toFile();
        final long audioLength = mpc.length();
        AudioFile audioFile = reader.read(mpc);
        assertEquals("Musepack SV8", audioFile.getAudioHeader().getEncodingType());
        assertEquals(22050, audioFile.getAudioHeader().getNoOfSamples());
        assertTrue(audioFile.getTag().isEmpty());

        audioFile.getTag().setField(FieldKey.TITLE, "Titel ü");
        writer.write(audioFile);
        audioFile = reader.read(mpc);
        assertEquals("Titel ü", audioFile.getTag().getFirst(FieldKey.TITLE));
        // The stream-end packet bounds the audio, so the bit rate stays as it was.
        assertEquals(49, audioFile.getAudioHeader().getBitRateAsNumber());

        writer.delete(audioFile);
        assertTrue(reader.read(mpc).getTag().isEmpty());
        // After the tag is written and deleted again, the file is expected to be exactly 64 bytes
        // longer than the untagged copy, so the deletion is checked by length as well as by
        // reading.
        assertEquals(audioLength + 64, mpc.length());
    }

    @Test
    void readsSv7AndWritesBehindItsAudio() throws Exception
    {
        // Three frames make the header's frame count 3, so 3 × 1152 samples are expected; the
        // APEv2 tag follows the stream directly.
        final byte[] stream = sv7(100, 50, 30);
        final File mpc = write(folder, "a.mpc", stream, apeTag("Title", "Old", "Artist", "Band")).toFile();
        AudioFile audioFile = reader.read(mpc);
        assertEquals("Musepack SV7", audioFile.getAudioHeader().getEncodingType());
        assertEquals(48000, audioFile.getAudioHeader().getSampleRateAsNumber());
        assertEquals(3 * 1152, audioFile.getAudioHeader().getNoOfSamples());
        assertEquals(stream.length - 28, audioFile.getAudioHeader().getAudioDataLength());
        assertEquals("Old", audioFile.getTag().getFirst(FieldKey.TITLE));

        audioFile.getTag().setField(FieldKey.TITLE, "New");
        // Only TITLE is changed here, so reading back must still give the untouched ARTIST value.
        writer.write(audioFile);
        audioFile = reader.read(mpc);
        assertEquals("New", audioFile.getTag().getFirst(FieldKey.TITLE));
        assertEquals("Band", audioFile.getTag().getFirst(FieldKey.ARTIST));
    }

    @Test
    void keepsBinaryItemsAndWritesTheValuesOfAKeyAsOneItem() throws Exception
    {
        final byte[] stream = sv7(100);
        // The cover value holds a NUL and two characters above ASCII, encoded as UTF-8 by apeTag.
        // Its key starts with "Cover Art", so apeTag gives it flag 2 and it must come back byte
        // for byte as a binary item.
        final String cover = "front.jpg\0\u00ff\u00d8";
        final File mpc = write(folder, "d.mpc", stream,
                apeTag("Title", "Old", "Artist", "Alice\0Bob", "Cover Art (Front)", cover)).toFile();
        final AudioFile audioFile = reader.read(mpc);
        // The NUL inside the ARTIST item splits it into two values on reading.
        assertEquals(List.of("Alice", "Bob"), audioFile.getTag().getAll(FieldKey.ARTIST));

        audioFile.getTag().setField(FieldKey.TITLE, "Neu");
        writer.write(audioFile);
        // Text keys that name generic fields come back upper-cased, as ApeTag.addItem stores them,
        // while the binary key keeps its case; the expected bytes also fix the order of the items.
        final byte[] expected = apeTag("TITLE", "Neu", "ARTIST", "Alice\0Bob", "Cover Art (Front)", cover);
        // Expected less its 32-byte footer is just the items, compared with the written file
        // between the 32-byte header right after the stream and the 32-byte footer at the end.
        final byte[] written = Files.readAllBytes(mpc.toPath());
        // Between the written header and footer stand the items.
        assertArrayEquals(Arrays.copyOf(expected, expected.length - 32),
                Arrays.copyOfRange(written, stream.length + 32, written.length - 32));
    }

    @Test
    void refusesSv7WriteWhenUnknownDataFollowsTheAudio() throws Exception
    {
        // Four unknown bytes stand between the audio and the tag, so the write must be refused and
        // must leave the file's length as it was.
        final File mpc = write(folder, "b.mpc", sv7(1000), new byte[] { 1, 2, 3, 4 }, apeTag("Title", "Old")).toFile();
        final AudioFile audioFile = reader.read(mpc);
        final byte[] before = Files.readAllBytes(mpc.toPath());
        assertThrows(CannotWriteException.class, () -> writer.write(audioFile));
        assertEquals(before.length, Files.readAllBytes(mpc.toPath()).length);
    }

    @Test
    void refusesABadSignatureAndALockedFile() throws Exception
    {
        // These signature bytes are not a Musepack signature, so both the quick check and a full
        // read must refuse the file.
        final File bad = write(folder, "c.mpc", ascii("MP-7"), new byte[200]).toFile();
        assertFalse(MusepackFileReader.isMusepack(bad));
        assertThrows(CannotReadException.class, () -> reader.read(bad));

        final File mpc = AudioTestFiles.copy("test.mpc", folder).toFile();
        final AudioFile audioFile = reader.read(mpc);
        // While this exclusive lock on the whole file is held, the write must fail with
        // CannotWriteException; the lock is released when the try block ends.
        try (RandomAccessFile raf = new RandomAccessFile(mpc, "rw"); FileLock lock = raf.getChannel().lock())
        {
            assertThrows(CannotWriteException.class, () -> writer.write(audioFile));
        }
    }

    @Test
    void readsMonkeysAudioBehindALeadingTag() throws Exception
    {
        // The descriptor declares version 3990, shown as 3.99, its own 52 bytes counting "MAC ", a
        // 24-byte header and 1,000,000 bytes of frame data, although only 100 bytes follow.
        final byte[] descriptor = le(3990, 2, 0, 2, 52, 4, 24, 4, 0, 4, 0, 4, 1_000_000, 4, 0, 4, 0, 4, 0, 8, 0, 8);
        // Ten frames of 73728 blocks with 1000 in the last give 9 × 73728 + 1000 = 664552 samples,
        // and 1,000,000 bytes over 664552 / 44100 ≈ 15.07 s matches the expected 531 kbps.
        final byte[] header = le(2000, 2, 0, 2, 73728, 4, 1000, 4, 10, 4, 16, 2, 2, 2, 44100, 4);
        // The reader must skip the 30-byte ID3v2 tag in front to find "MAC ", and the APEv2 tag at
        // the end supplies the title.
        final File ape = write(folder, "a.ape", id3v2(20), ascii("MAC "), descriptor, header, new byte[100],
                apeTag("TITLE", "Monkey")).toFile();
        final AudioFile audioFile = new MonkeyFileReader().read(ape);
        assertEquals("Monkey's Audio 3.99", audioFile.getAudioHeader().getEncodingType());
        assertEquals(664552, audioFile.getAudioHeader().getNoOfSamples());
        assertEquals(531, audioFile.getAudioHeader().getBitRateAsNumber());
        assertEquals("Monkey", audioFile.getTag().getFirst(FieldKey.TITLE));

        // The same audio without any tag must give an empty tag rather than fail.
        final File untagged = write(folder, "b.ape", ascii("MAC "), descriptor, header, new byte[100]).toFile();
        assertTrue(new MonkeyFileReader().read(untagged).getTag().isEmpty());
    }
}
