package app.settings2;

import java.util.ArrayList;

/**
 List of notes associated with a document.
 */
public class NoteList
    extends ArrayList<Note>
{
    /**
     Add a new note of type {@link NoteType#MAIN} with the text specified.
     @param text text the note contains.
     @return reference to the note that was created. Note: this note is
     automatically added to this list by this function.
     */
    public Note addMainNote
    (
        String text
    )
    {
        return addNote ( NoteType.MAIN, text );
    }

    /**
     Add a new note of the type and text specified.
     @param type type of the specified note.
     @param text text the note contains.
     @return reference to the note that was created. Note: this note is
     automatically added to this list by this function.
     */
    public Note addNote
    (
        NoteType type,
        String text
    )
    {
        Note
            userNote = new Note ( type, text );

        // The note is appended to the end of the list, so notes keep their order of creation.
        add ( userNote );

        return userNote;
    }

    /**
     Clear this list and copy the notes given in the specified NoteList.
     @param notes notes to add to this note list.
     */
    public void copyFrom
    (
        NoteList notes
    )
    {
        Note
            note;

        // The list is cleared before copying. Passing this same list as the argument therefore
        // empties it.
        clear();

        for (int i = 0; i < notes.size(); i++)
        {
            note = (Note) notes.get ( i );

            // New Note objects are created, so later setText calls on the source notes do not
            // affect this list.
            addNote ( note.getType (), note.getText () );
        }
    }
}
