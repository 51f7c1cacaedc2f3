package app.settings2;

import app.audio.Setting;
import app.audio.SettingList;
import app.html.StringUtils;
import app.xml.export.LayoutMode;

import java.util.ArrayList;
import java.util.List;

/**
 State of a document: its notes and settings, with a dirty flag.
 */
public class DocumentState
{
    /**
     Document to which this state applies.
     */
    private LayoutMode
        document;

    /**
     List of notes that belong to the document.
     */
    private NoteList
        notes;

    /**
     List of settings that belong to the document.
     */
    private SettingList
        settings;

    /**
     Dirty bit attached to the current document state.
     */
    private boolean
        dirty;

    /**
     Whether the app definition offers this layout.
     */
    private boolean
        enabled;

    /**
     Create a document state.

     @param document reference to the document about which this document state
     applies.
     */
    public DocumentState
    (
        LayoutMode document
    )
    {
        // Apply defaults.
        init (document);
    }

    /**
     Apply default values to this document state's variables.
     */
    private void init
    (
        LayoutMode document
    )
    {
        // A new state starts dirty, so it is treated as changed until setDirty(false) is called.
        this.dirty       = true;
        this.enabled     = true;
        this.document    = document;
        this.notes       = new NoteList();
        this.settings    = new SettingList();
    }

    /**
     Get this document state's settings list.
     */
    public SettingList getSettings()
    {
        return this.settings;
    }

    /**
     Get this document state's notes list.
     */
    public NoteList getNotes()
    {
        return notes;
    }

    /**
     Get the document to which this state applies.
     */
    public LayoutMode getDocument ()
    {
        return document;
    }

    /**
     Return true if this document state is dirty.
     */
    public boolean isDirty()
    {
        return dirty;
    }

    /**
     Verify that the specified document state matches this document state.
     @param o reference document to inspect.
     @return true to indicate a match, false if the documents differ.
     */
    @Override
    public boolean equals ( Object o )
    {
        // Any object that is not a DocumentState, including null, compares unequal.
        boolean
            isEqual = o instanceof DocumentState;

        // Is this other object a document state?
        if (isEqual)
        {
            DocumentState
                docState = (DocumentState) o;

            // Compare documents.
            // Do the notes list sizes match?
            // Does every note match its equivalent?
            isEqual = document == docState.getDocument ();

            // The documents are compared by identity, not with equals, so two states only match
            // when they hold the same document object.
            if (isEqual)
            {
                isEqual = notes.size() == docState.getNotes().size();

                if (isEqual)
                {
                    // Compare notes one by one.
                    for (int i = 0; i < notes.size(); i++)
                    {
                        // Notes are compared in order, so the same notes in a different order do
                        // not match.
                        isEqual = notes.get ( i ).equals ( docState.getNotes().get(i) );

                        if (isEqual == false)
                        {
                            break;
                        }
                    }
                }
            }

            if (isEqual)
            {
                // The settings are compared last, and only when the document and all notes already
                // match.
                isEqual = settings.equals (docState.getSettings ());
            }
        }

        return isEqual;
    }

    /**
     Remove notes whose non-empty text equals the specified value.
     @param value value to match against.
     */
    public void removeNotesByKey (String value)
    {
        List
            toRemove = new ArrayList();

        for (Object entry : notes)
        {
            Note
                note = (Note) entry;
            String
                noteText = note.getText();

            // Notes with null or empty text are never removed, even when value is empty.
            if (StringUtils.isNotEmpty (noteText))
            {
                if (noteText.equals (value))
                {
                    toRemove.add (note);
                }
            }
        }

        // Matches are collected first and then removed after the loop, because removing while
        // iterating notes would throw ConcurrentModificationException.
        notes.removeAll (toRemove);
    }

    /**
     Set the dirty status of this document state.
     @param isDirty true marks this document state as dirty.
     */
    public void setDirty ( boolean isDirty )
    {
        this.dirty = isDirty;
    }

    /**
     Copy constructor, copies the notes and settings of the given document
     state.
     */
    public DocumentState
    (
        DocumentState documentState
    )
    {
        // Apply defaults.
        init (documentState.getDocument());
        this.enabled = documentState.isEnabled();

        // Copy source document's notes.
        ArrayList notes =
            documentState.getNotes();
        // Each note is re-created through addNote with its type and text, so the copy holds new
        // Note objects rather than shared ones.
        int
            size = notes.size();
        Note
            note;

        for(int i = 0; i < size; i++)
        {
            note = (Note) notes.get (i);

            this.notes.addNote (note.getType(), note.getText());
        }

        // Copy source document's settings.
        ArrayList settingList =
            documentState.getSettings();
        Setting
            setting;

        for(int i = 0; i < settingList.size(); i++)
        {
            setting = (Setting) settingList.get (i);

            // Settings are re-added by key and value, so this state's list gets its own Setting
            // entries.
            settings.addSetting (setting.getKey(), setting.getValue());
        }
    }

    /**
     Return true if the app definition offers this layout; a new state is enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     Set whether the app definition offers this layout.
     */
    public void setEnabled ( boolean isEnabled )
    {
        this.enabled = isEnabled;
    }
}
