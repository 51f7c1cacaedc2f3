/*
 * Each layout tab holds its book selections in three slots and renders them into a web page. The
 * slots are filled lazily from this mode's saved notes by `fillSelections`, which runs before
 * every render and every change check. They are written back by `saveSelections` in slot order,
 * with empty slots dropped. `setSelection`, `updateSelection` and `applySelections` change one
 * slot, let the project rebalance the others, and then reload the page.
 */
package app.landatro.cache;

import android.app.Activity;
import android.content.Context;

import app.html.StringUtils;
import app.reader.ui.BaseProjectFragment;
import app.scripture.Document;
import app.settings2.DocumentState;
import app.settings2.Note;
import app.settings2.NoteList;
import app.xml.export.LayoutMode;
import app.xml.export.LayoutWriter;

/**
 * Base for one layout tab. It holds up to three book selections, mirrors them to the notes of this
 * mode's DocumentState, and renders them into its web page.
 */
public abstract class LayoutPaneFragment extends BaseProjectFragment {

   protected Document firstSelection;
   protected Document secondSelection;
   protected Document thirdSelection;
   
   private LayoutTabsFragment.LayoutListener listener;

   protected abstract LayoutMode getLayoutMode();

   
   /**
    * Image paths are accepted only when the host app reports them as asset files.
    */
   private LayoutWriter buildFilter() {
      LayoutWriter writer = getLibraryService().createLayoutTask();
      writer.setFilter(new LayoutWriter.ImageFilter() {
 
         @Override
         public boolean accepts(String path) {
            return getHostApp().isAssetFile(path);
         }
      });
      
      return writer;
   }
   
   
   /**
    * Any index other than 0, 1 or 2 gives null.
    */
   private Document selectionAt(int position) {
      switch (position) {
         case 0:  return firstSelection;
         case 1:  return secondSelection;
         case 2:  return thirdSelection;
         default: return null;
      }
   }

   
   private int countSelections() {
      int count = 0;
      if (firstSelection != null) {
         count++;
      }
      if (secondSelection != null) {
         count++;
      }
      if (thirdSelection != null) {
         count++;
      }
      return count;
   }
   
   
   /**
    * An empty slot gives an empty code; positions above 1 all read the third slot.
    */
   private String selectionIdAt(int position) {
      Document doc = position == 0 ? firstSelection : position == 1 ? secondSelection : thirdSelection;
      return doc != null ? doc.getBookCode() : "";
   }
   
   
   /**
    * Null documents and those without a book code are returned as they are; others are looked up
    * again through the project by code.
    */
   private Document resolveCollection(Document doc) {
      if (doc == null || !doc.hasBookCode()) {
         return doc;
      }
      
      return getProject().findBookByCode(doc.getBookCode());
   }
   
   
   /**
    * A null doc is ignored; otherwise the slot is chosen by getPaneIndex, where 0 is first, 1 is
    * second and anything else is third.
    */
   public void setSelection(Document doc) {
      if (doc != null) {
         int position = getPaneIndex();
         if (position == 0) {
            firstSelection = doc;
         } else if (position == 1) {
            secondSelection = doc;
         } else {
            thirdSelection = doc;
         }

         applySelections(position);
         loadPage();
      }
   }
   
   
   /**
    * Only slots other than the changed one are copied back, and only when the project returned a
    * non-null book for them. With changedIndex 1 and a result {X, B, null}, firstSelection becomes
    * X and thirdSelection is left unchanged.
    */
   protected void applySelections(int changedIndex) {
      Document[] books = {firstSelection, secondSelection, thirdSelection};
      // The project may adjust the other slots to fit the changed one
      if (getProject().rebalanceBookSlots(books, changedIndex)) {
         if (changedIndex != 0 && books[0] != null) {
            firstSelection = books[0];
         }
         if (changedIndex != 1 && books[1] != null) {
            secondSelection = books[1];
         }
         if (changedIndex != 2 && books[2] != null) {
            thirdSelection = books[2];
         }
      }
   }

   
   protected abstract String buildLayoutText(LayoutWriter writer);
   
   
   /**
    * The page is reset so the new page replaces the old one. Selections are filled
    * from the saved notes first, so a fresh fragment renders the stored choices.
    */
   @Override
   protected void loadPage() {
      getContentView().reset();
      
      fillSelections();

      LayoutWriter filter = buildFilter();
      String html = buildLayoutText(filter);

      getContentView().loadHtml(html);
   }
   

   @Override
   protected void handleLink(String msg) {
      // The page links are relative, so only the last part of the URL is the message.
      msg = StringUtils.normalize(msg.substring(msg.lastIndexOf('/') + 1));

      // A link "I-2" reports slot 2 together with its current book, which may be null.
      if (msg.startsWith("I-")) {
         int index = StringUtils.toInt(msg.substring(2));
         Document doc = selectionAt(index);
         getListener().onPaneUpdated(getLayoutMode(), index, doc);
      }
   }


   protected DocumentState getDataSource() {
      return getProject().getSettings().getLayoutSettings().getOrCreateForLayout(getLayoutMode());
   }

   
   protected int getPaneIndex() {
      return 0;
   }
   

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      
      // If the context is not an Activity, the listener stays null.
      if (context instanceof Activity) {
         Activity activity = (Activity) context;
         try {
            listener = (LayoutTabsFragment.LayoutListener) activity;
         } catch (ClassCastException ex) {
            throw new ClassCastException(activity + " must implement OnLayoutListener");
         }
      }
   }
   
   
   protected LayoutTabsFragment.LayoutListener getListener() {
      return listener;
   }

   
   /**
    * Reports a change when the number of non-null selections differs from the stored note count,
    * or when a note's text differs from the book code of the non-empty slot in the same order. For
    * example, notes A,B match slots A,null,B.
    */
   public boolean hasChanges() {
      // Loading saved notes first means a fragment that has not been touched compares equal to
      // what it was loaded from.
      fillSelections();
      
      boolean modified = false;
      
      NoteList notes = getDataSource().getNotes();
      int num = countSelections();
      if (notes.size() != num) {
         modified = true;
      }
      
      if (!modified) {
         int n = 0;
         for (int i = 0; i < 3; ++i) {
            if (selectionAt(i) == null) {
               continue;
            }
            // n counts only the filled slots; the size check above keeps it within the note list.
            Note note = notes.get(n++);
            String id = selectionIdAt(i);
            if (!note.getText().equals(id)) {
               modified = true;
               break;
            }
         }
      }
      
      return modified;
   }
   
   
   /**
    * Loads from notes only while the first slot is empty; up to three notes are read in order, and
    * a slot whose note is missing keeps its current value. Notes [A] set only firstSelection.
    */
   protected void fillSelections() {
      NoteList notes = getDataSource().getNotes();
      
      if (firstSelection == null) {
         if (!notes.isEmpty()) {
            Note note = notes.get(0);
            firstSelection = getProject().findBookByCode(note.getText());
         }
         
         if (notes.size() > 1) {
            Note note = notes.get(1);
            secondSelection = getProject().findBookByCode(note.getText());
         }
         
         if (notes.size() > 2) {
            Note note = notes.get(2);
            thirdSelection = getProject().findBookByCode(note.getText());
         }
      }
   }
   
   
   /**
    * Unlike setSelection, this takes an explicit slot and accepts null, and it tells the listener
    * afterwards. Because loadPage refills from notes, a null written to slot 0 is replaced by the
    * first saved note when one exists.
    */
   public void updateSelection(int position, Document doc) {
      if (position == 0) {
         firstSelection = doc;
         applySelections(0);
      } else if (position == 1) {
         secondSelection = doc;
         applySelections(1);
      } else {
         thirdSelection = doc;
         applySelections(2);
      }
      
      loadPage();
      getListener().onChanged();
   }
   
   
   /**
    * Slots are re-resolved before a possible reload, so the page shows the project's current
    * documents.
    */
   public void refreshSelections() {
      sanitizeSelections();
      
      if (isRefreshNeeded()) {
         loadPage();
      }
   }
   
   
   /**
    * A page can only be rebuilt once the web view exists.
    */
   protected boolean isRefreshNeeded() {
      return getContentView() != null;
   }
   
   
   protected void sanitizeSelections() {
      firstSelection = resolveCollection(firstSelection);
      secondSelection = resolveCollection(secondSelection);
      thirdSelection = resolveCollection(thirdSelection);
   }
   
   
   /**
    * Empty slots are skipped, so slots A, null, B are stored as notes A, B, which is the compacted
    * order hasChanges compares against.
    */
   public void saveSelections() {
      DocumentState state = getDataSource();
      state.getNotes().clear();
      
      if (firstSelection != null) {
         state.getNotes().addMainNote(firstSelection.getBookCode());
      }

      if (secondSelection != null) {
         state.getNotes().addMainNote(secondSelection.getBookCode());
      }
      
      if (thirdSelection != null) {
         state.getNotes().addMainNote(thirdSelection.getBookCode());
      }
   }
}
