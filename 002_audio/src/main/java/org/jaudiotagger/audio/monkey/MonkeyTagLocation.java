package org.jaudiotagger.audio.monkey;

/**
 * Where a tag in front of the audio lies: removing it leaves the stream starting at its removal
 * end.
 */
final class MonkeyTagLocation
{
    private final long removalEnd;

    MonkeyTagLocation(final long removalEnd)
    {
        this.removalEnd = removalEnd;
    }

    /**
     * @return the offset just behind the tag, where the audio starts
     */
    long getRemovalEnd()
    {
        return removalEnd;
    }
}
