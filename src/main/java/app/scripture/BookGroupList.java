/*
 * Holds BookGroup objects and finds them by book id or by an entry they contain, each time with a
 * linear scan in list order; getOrCreateGroup adds a new group for an id not yet present.
 */
package app.scripture;

import app.html.StringUtils;

import java.util.ArrayList;

public class BookGroupList extends ArrayList {
   public BookGroup findGroupById(String bookGroupId) {
      // A null or blank id never matches, so getOrCreateGroup adds a new group for such an id on
      // every call.
      if (StringUtils.isNotBlank(bookGroupId)) {
         for(Object item : this) {
            BookGroup bookGroup = (BookGroup)item;
            if (bookGroupId.equals(bookGroup.getBookId())) {
               return bookGroup;
            }
         }
      }

      return null;
   }

   public BookGroup findGroupContaining(BookDocument entry) {
      if (entry != null) {
         for(Object item : this) {
            BookGroup bookGroup = (BookGroup)item;
            if (bookGroup.contains(entry)) {
               return bookGroup;
            }
         }
      }

      return null;
   }

   public BookGroup getOrCreateGroup(String bookGroupId) {
      BookGroup bookGroup = this.findGroupById(bookGroupId);
      if (bookGroup == null) {
         bookGroup = new BookGroup(bookGroupId);
         this.add(bookGroup);
      }

      return bookGroup;
   }

   /**
    * Unlike findGroupContaining, a null entry is still passed to contains on each group.
    */
   public boolean isEntryGrouped(BookDocument entry) {
      for(Object item : this) {
         BookGroup bookGroup = (BookGroup)item;
         if (bookGroup.contains(entry)) {
            return true;
         }
      }

      return false;
   }
}
