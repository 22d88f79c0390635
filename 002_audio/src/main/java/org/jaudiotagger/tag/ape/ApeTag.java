package org.jaudiotagger.tag.ape;

import java.util.Locale;

import org.jaudiotagger.audio.generic.GenericTag;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.TagField;

/**
 * An APEv2 tag. Its text items are fields named by their item keys; a key that names one of the
 * generic fields, whatever its case, is held under that field's name. Binary items and external
 * links are kept as read.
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
     * Adds a binary item or external link as read from a file, to be written back unchanged.
     *
     * @param key the item key
     * @param item the whole item: value length, flags, key and value
     */
    public void addRawItem(final String key, final byte[] item)
    {
        addField(new RawItemField(key, item));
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

    /**
     * An item that is no text, held as its whole item; its raw content is that item.
     */
    private static final class RawItemField implements TagField
    {
        private final String key;
        private final byte[] item;

        private RawItemField(final String key, final byte[] item)
        {
            this.key = key;
            this.item = item;
        }

        @Override
        public void copyContent(final TagField field)
        {
            // An item kept as read is not changed.
        }

        @Override
        public String getId()
        {
            return key;
        }

        @Override
        public byte[] getRawContent()
        {
            return item.clone();
        }

        @Override
        public boolean isBinary()
        {
            return true;
        }

        @Override
        public void isBinary(final boolean binary)
        {
            // Always binary.
        }

        @Override
        public boolean isCommon()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return item.length + " bytes";
        }
    }
}
