import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.AudioFileWriter;
import org.jaudiotagger.audio.monkey.MonkeyFileReader;
import org.jaudiotagger.audio.musepack.MusepackFileReader;
import org.jaudiotagger.audio.musepack.MusepackFileWriter;
import org.jaudiotagger.audio.ogg.OggOpusFileReader;
import org.jaudiotagger.tag.FieldKey;

/**
 * Example of the audio library: prints the stream properties and the tag of an Opus, Musepack,
 * Monkey's Audio or Ogg Vorbis file; with "title TEXT" sets its title and writes the tag, with
 * "delete" deletes the tag (Musepack and Ogg Vorbis only).
 */
public class AudioExample
{
    public static void main(final String[] args) throws Exception
    {
        final File file = new File(args[0]);
        final String name = file.getName().toLowerCase();
        final AudioFileReader reader = name.endsWith(".opus") ? new OggOpusFileReader()
                : name.endsWith(".mpc") ? new MusepackFileReader()
                : name.endsWith(".ape") ? new MonkeyFileReader() : null;
        final AudioFileWriter writer = name.endsWith(".mpc") ? new MusepackFileWriter() : null;
        final AudioFile audioFile = reader != null ? reader.read(file) : AudioFileIO.read(file);
        if (args.length > 2 && args[1].equals("title"))
        {
            audioFile.getTag().setField(FieldKey.TITLE, args[2]);
            if (writer != null)
            {
                writer.write(audioFile);
            }
            else
            {
                AudioFileIO.write(audioFile);
            }
        }
        else if (args.length > 1 && args[1].equals("delete"))
        {
            if (writer != null)
            {
                writer.delete(audioFile);
            }
            else
            {
                AudioFileIO.delete(audioFile);
            }
        }
        final AudioFile result = reader != null ? reader.read(file) : AudioFileIO.read(file);
        System.out.println(result.getAudioHeader());
        System.out.println(result.getTag());
    }
}
