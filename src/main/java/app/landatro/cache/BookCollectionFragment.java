/*
 * Shows one book collection as an HTML page. The collection comes from the `collection` field or,
 * failing that, from the book code in the fragment arguments. `newInstance` stores that code, and
 * `loadPage` resolves it, caches it and renders it with the library's layout task.
 */
package app.landatro.cache;

import android.os.Bundle;

import app.reader.ui.BaseProjectFragment;
import app.scripture.Document;
import app.xml.export.LayoutWriter;

public class BookCollectionFragment extends BaseProjectFragment {
   
   private Document collection;

   
   /**
    * Returns the cached document when there is one; otherwise looks up the book code saved by
    * newInstance under the same argument key.
    */
   private Document resolveCollection() {
      Document doc = collection;
      if (doc == null && getArguments() != null) {
         String bookId = getArguments().getString("bookCollectionId");
         doc = getProject().findBookByCode(bookId);
      }
      return doc;
   }
   
   
   public static BookCollectionFragment newInstance(String id) {
      BookCollectionFragment fragment = new BookCollectionFragment();
      Bundle args = new Bundle();
      args.putString("bookCollectionId", id);
      fragment.setArguments(args);
      return fragment;
   }

   
   @Override
   protected void loadPage() {
      // The resolved document is kept, so later page loads skip the lookup.
      collection = resolveCollection();
      LayoutWriter filter = getLibraryService().createLayoutTask();
      String html = filter.renderInfo(collection);

      getContentView().loadHtml(html);
   }


   @Override
   public int getDefaultFragmentId() {
      return 52;
   }
}
