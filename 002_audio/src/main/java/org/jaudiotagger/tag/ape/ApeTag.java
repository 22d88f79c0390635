package org.jaudiotagger.tag.ape;

import java.util.Locale;

import org.jaudiotagger.audio.generic.GenericTag;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.TagField;

/**
 * An APEv2 tag. Its text items are fields named by their item keys; a key that names one of the
 * generic fields, whatever its case, is held under that field's name.
 */
public class ApeTag extends GenericTag
{
    /**
     * Creates an empty tag.
     *
     * @return a tag without items
     */
    public static ApeTag createDefaultTag()
    {
        return new ApeTag();
    }

    /**
     * Adds a text item as read from a file.
     *
     * @param key the item key
     * @param value the item value
     */
    public void addItem(final String key, final String value)
    {
        final String upper = key.toUpperCase(Locale.ROOT);
        final boolean generic = getSupportedKeys().stream().anyMatch(fieldKey -> fieldKey.name().equals(upper));
        addField(new GenericTagTextField(generic ? upper : key, value));
    }

    /**
     * The generic fields hold no compilation flag.
     *
     * @throws KeyNotFoundException always
     */
    @Override
    public TagField createCompilationField(final boolean value) throws KeyNotFoundException
    {
        throw new KeyNotFoundException("APEv2 tags hold no compilation field here");
    }
}
