package app.settings2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 Type of a {@link Note}.
 */
public enum NoteType
{
    /**
     Main note.
     */
    MAIN( "main" ),

    /**
     Notes.
     */
    NOTES( "notes" );

    /**
     Map for easy decoding of a value string.
     */
    private static final Map valueMap = new HashMap();

    /**
     This note type's setting string.
     */
    private final String value;

    // Fill the map for easy decoding.
    static
    {
        // Each constant is registered under its string, so fromValue("main") returns MAIN.
        for (NoteType policy : EnumSet.allOf( NoteType.class ))
        {
            valueMap.put( policy.getValue(), policy );
        }
    }

    /**
     Create new note type attached to the specified setting String value.
     */
    private NoteType (String value)
    {
        this.value = value;
    }

    /**
     Return a {@link NoteType} associated to the specified String value.

     @param value textual representation of a setting, normally obtained from
     {@code getValue}.
     */
    public static NoteType fromValue (String value)
    {
        NoteType policy = null;

        if (value != null)
        {
            // A null value or an unknown string both give null.
            policy = (NoteType) valueMap.get (value);
        }

        return policy;
    }

    /**
     Get the String value of this note type.
     */
    public String getValue()
    {
        return value;
    }
}
