/*
 * Edits the text of one verse note: newInstance flattens the note's reference, section, date and
 * text into the fragment arguments, and the view shows that text in an editable field. OK rebuilds
 * a note annotation from those arguments, hands it with the edited text to AnnotationStore, then
 * pops the back stack. The Annotation passed in is not kept, so only the argument fields reach the
 * save.
 */
package app.reader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.Date;

import app.AnnotationStore;
import app.annotation.Annotation;
import app.annotation.AnnotationType;
import app.html.Translator;
import app.scripture.BibleSession;
import app.scripture.Reference;
import app.datamanager.AssistantActivity;

/**
 * The note editor: the text of one note on a verse, saved with its chapter's annotations when OK
 * is pressed; the screen under it shows the note when it comes back. The note is a new one (no
 * date yet) or one of the notes list.
 */
public class NoteEditorFragment extends Fragment {

    public static NoteEditorFragment newInstance(Annotation note) {
        Reference reference = note.getReference();
        Bundle args = new Bundle();
        args.putString("collection", reference.getCollectionId());
        args.putString("book", reference.getBookCode());
        args.putInt("chapter", reference.getChapter());
        args.putString("section", note.getSection());
        // A value of 0 marks a note without a date, and save maps it back to a null date.
        args.putLong("date", note.hasDate() ? note.getDate().getTime() : 0L);
        args.putString("text", note.getText());
        NoteEditorFragment fragment = new NoteEditorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(getContext());
        text.setText(requireArguments().getString("text"));
        text.setMinLines(5);
        layout.addView(text, new LinearLayout.LayoutParams(-1, -2));
        Button ok = new Button(getContext());
        ok.setText(Translator.INSTANCE.translate("Button_OK"));
        // The note is saved before popBackStack returns to the previous screen; there is no cancel
        // button, so leaving any other way drops the edit.
        ok.setOnClickListener(view -> {
            save(text.getText().toString());
            getParentFragmentManager().popBackStack();
        });
        layout.addView(ok, new LinearLayout.LayoutParams(-2, -2));
        return layout;
    }

    private void save(String text) {
        Bundle args = requireArguments();
        Annotation note = new Annotation(AnnotationType.NOTE);
        // The section string serves both as the reference's verse selection and as the note's own
        // section.
        Reference reference = new Reference(args.getString("collection"), args.getString("book"), args.getInt("chapter"));
        reference.setVerses(args.getString("section"));
        note.setReference(reference);
        note.setSection(args.getString("section"));
        long date = args.getLong("date");
        note.setDate(date != 0L ? new Date(date) : null);
        // The session is fetched from the application at save time and is not held by the
        // fragment.
        AssistantActivity app = (AssistantActivity) requireActivity().getApplication();
        BibleSession session = app.getAppState();
        new AnnotationStore(app, session).saveNote(note, text);
    }
}
