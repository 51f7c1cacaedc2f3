/*
 * Single-pane tab: renders one selected book and handles its page links. "I-n" selects the n-th
 * single-pane book, "M-n" opens a nested book, and "R-n" removes an editable nested book. Empty
 * selections fall back to the project's first single-pane book.
 */
package app.landatro.cache;

import java.util.List;

import app.html.StringUtils;
import app.scripture.Document;
import app.xml.export.LayoutMode;
import app.xml.export.LayoutWriter;

public class SinglePaneFragment extends LayoutPaneFragment {
   
   @Override
   public LayoutMode getLayoutMode() {
      return LayoutMode.SINGLE_PANE;
   }
   
   
   public static SinglePaneFragment newInstance() {
      return new SinglePaneFragment();
   }
   
   
   /**
    * After re-resolving, an empty first slot takes the first single-pane book; with no books it
    * stays null.
    */
   @Override
   protected void sanitizeSelections() {
      super.sanitizeSelections();
      
      if (firstSelection == null) {
         List books = getProject().getBooksForLayout(LayoutMode.SINGLE_PANE);
         if (!books.isEmpty()) {
            firstSelection = (Document) books.get(0);
         }
      }
   }


   @Override
   protected String buildLayoutText(LayoutWriter writer) {
      return writer.renderSinglePane(firstSelection);
   }
   
   
   @Override
   protected void handleLink(String msg) {
      msg = StringUtils.normalize(msg.substring(msg.lastIndexOf('/') + 1));

      // Changes the selection and tells the listener, without reloading the page here.
      if (msg.startsWith("I-")) {
         int index = StringUtils.toInt(msg.substring(2));
         List docs = getProject().getBooksForLayout(LayoutMode.SINGLE_PANE);
         firstSelection = (Document) docs.get(index);
         getListener().onChanged();
      } else if (msg.startsWith("M-")) {
         int index = StringUtils.toInt(msg.substring(2));
         
         List docs = getProject().getBooksForLayout(LayoutMode.SINGLE_PANE);
         // Indexes outside the book list are ignored, as in the R- branch below.
         if (index < 0 || index >= docs.size()) {
            return;
         }
         
         Document cd = (Document) docs.get(index);
         if (cd != null && cd.isNested()) {
            getListener().onCollectionChosen(cd);
         }
      } else if (msg.startsWith("R-")) {
         int index = StringUtils.toInt(msg.substring(2));

         List docs = getProject().getBooksForLayout(LayoutMode.SINGLE_PANE);
         if (index < 0 || index >= docs.size()) {
            return;
         }
         
         Document cd = (Document) docs.get(index);
         if (cd != null && cd.isNested() && getLibraryService().canEditBook(cd)) {
            // Clearing the removed book lets refreshSelections pick a default through
            // sanitizeSelections.
            if (cd == firstSelection) {
               firstSelection = null;
            }
            getListener().onCollectionRemoved(cd);
            refreshSelections();
         }
      }
   }
}
