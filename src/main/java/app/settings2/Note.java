package app.settings2;

/**
 A note of a given type with its text.
 */
public class Note
{
    /**
     Type of note text.
     */
    private NoteType
        type;

    /**
     Text of the note.
     */
    private String
        text;

    /**
     Create new note of specified type.
     @param type type of the note text to create.
     @param text note text.
     */
    public Note
    (
        NoteType type,
        String text
    )
    {
        // No null check is made here, but equals calls text.equals, so a note with null text
        // throws when compared.
        this.text = text;
        this.type = type;
    }

    /**
     Obtain a reference to the note text in this object.
     @return reference to the note text.
     */
    public String getText()
    {
        return text;
    }

    /**
     Get the type of this note object.
     @return type of this note.
     */
    public NoteType getType()
    {
        return type;
    }

    /**
     Set the text of this note.
     @param text text to bind to the reference of this note.
     */
    public void setText
    (
        String text
    )
    {
        this.text = text;
    }

    /**
     Verify that the specified input matches the current instance.

     @param o other instance to verify.
     @return true to signal a match, false if the instances differ.
     */
    @Override
    public boolean equals ( Object o )
    {
        boolean
            isEqual = o instanceof Note;

        if (isEqual)
        {
            Note
                uNote = (Note) o;

            // Types are enum constants, so comparing them with == is exact.
            isEqual = type == uNote.getType();

            if (isEqual)
            {
                isEqual = text.equals (uNote.getText());
            }
        }

        return isEqual;
    }
}
