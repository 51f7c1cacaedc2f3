/*
 * Keeps book entries in an ArrayList and also indexes them by upper-cased book code in a map, so
 * lookups by code can skip a full scan. Both add overloads route through addEntry or insertAt,
 * which update the index, so entries added through the plain list calls are indexed too.
 */
package app.scripture;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntryList extends ArrayList {
   /**
    * Keys are upper-cased book codes; a later entry with the same code replaces the earlier one
    * here, and a null code fails when upper-cased.
    */
   private final Map entriesByName = new HashMap();

   private void putByName(String s, BookDocument book) {
      this.entriesByName.put(s.toUpperCase(), book);
   }

   private BookDocument getByName(String s) {
      return (BookDocument)this.entriesByName.get(s.toUpperCase());
   }

   public void insertAt(int i, BookDocument book) {
      super.add(i, book);
      this.putByName(book.getBookCode(), book);
   }

   public void add(int i, Object object) {
      this.insertAt(i, (BookDocument)object);
   }

   public boolean addEntry(BookDocument book) {
      super.add(book);
      this.putByName(book.getBookCode(), book);
      return true;
   }

   /**
    * Tries the index first, then falls back to a case-insensitive scan and caches any hit under
    * the searched text; null or blank text returns null.
    */
   public BookDocument findByName(String s) {
      if (StringUtils.isNotBlank(s)) {
         BookDocument found = this.getByName(s);
         if (found == null) {
            for(Object item : this) {
               BookDocument candidate = (BookDocument)item;
               if (candidate.getBookCode().equalsIgnoreCase(s)) {
                  this.putByName(s, candidate);
                  found = candidate;
                  break;
               }
            }
         }

         return found;
      } else {
         return null;
      }
   }

   public BookDocument findByType(SectionType type) {
      BookDocument result = null;

      for(Object item : this) {
         BookDocument book = (BookDocument)item;
         if (book.getKind() == type) {
            result = book;
            break;
         }
      }

      return result;
   }

   public boolean add(Object object) {
      return this.addEntry((BookDocument)object);
   }
}
