package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 Scope of the fonts to use.
 */
public enum FontScope
{
    /**
     All fonts.
     */
    ALL_FONTS( "all" ),

    /**
     Selected fonts.
     */
    SELECTED_FONTS( "selected" ),

    /**
     Fonts of the book collection.
     */
    BOOK_COLLECTION_FONTS( "book-collection" );

    /**
     Map for easy decoding of a value string.
     */
    private static final Map valueMap = new HashMap ();

    /**
     This scope's setting string.
     */
    private final String value;

    // Fill the map for easy decoding.
    static
    {
        // This block runs after all constants exist, so the map holds every scope keyed by its
        // string. Two constants with the same string would leave only the last one in the map.
        for (FontScope policy : EnumSet.allOf( FontScope.class ))
        {
            valueMap.put( policy.getValue(), policy );
        }
    }

    /**
     Create new font scope attached to the specified setting String value.
     */
    private FontScope (String value)
    {
        this.value = value;
    }

    /**
     Return a {@link FontScope} associated to the specified String value.

     @param value textual representation of a setting, normally obtained from
     {@code getValue}.
     */
    public static FontScope fromValue (String value)
    {
        FontScope policy = null;

        if (value != null)
        {
            // An unknown string returns null, the same as a null argument; callers must handle
            // null rather than expect an exception.
            policy = (FontScope) valueMap.get (value);
        }

        return policy;
    }

    /**
     Get the setting String value of this scope.
     */
    public String getValue()
    {
        return value;
    }
}
