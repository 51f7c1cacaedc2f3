/*
 * Holds the hidden entries for one book id; createEntry builds each with the group's id as book
 * code and a given language, marks it hidden and appends it.
 */
package app.scripture;

public class BookGroup extends EntryList {
   private final String bookId;

   public BookGroup(String bookId) {
      this.bookId = bookId;
   }

   public BookDocument createEntry(String languageCode) {
      BookDocument entry = new BookDocument();
      entry.setBookCode(this.getBookId());
      entry.setLanguageCode(languageCode);
      entry.setHidden(true);
      this.addEntry(entry);
      return entry;
   }

   public String getBookId() {
      return this.bookId;
   }
}
