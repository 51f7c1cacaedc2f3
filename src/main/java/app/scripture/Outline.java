/*
 * Holds an optional title and a live list of items that callers fill through getItems; indexOfItem
 * finds an item's position by equals, or -1 when absent.
 */
package app.scripture;

import java.util.ArrayList;
import java.util.List;

public class Outline {
   private List items = new ArrayList();
   private String title;

   public Outline() {
   }

   public int indexOfItem(String itemText) {
      return this.getItems().indexOf(itemText);
   }

   public List getItems() {
      return this.items;
   }

   public String getTitle() {
      return this.title;
   }

   public void setTitle(String title) {
      this.title = title;
   }
}
