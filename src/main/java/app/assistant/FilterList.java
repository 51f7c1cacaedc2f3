/*
 * A raw list of AssistantFilter objects. addFilter appends a newly constructed default filter and
 * returns it.
 */
package app.assistant;

import java.util.ArrayList;

import app.scripture.Document;

public class FilterList extends ArrayList {

  public FilterList() {
  }

  public AssistantFilter addFilter() {
    AssistantFilter result = new AssistantFilter();
    add(result);
    return result;
  }

  /**
   * Skips filters whose items were never created, so no empty lists get allocated.
   */
  public void removeItemFromAll(Document item) {
    for (var filter : this) {
      if (((AssistantFilter)filter).hasItems()) {
        ((AssistantFilter)filter).getItems().remove(item);
      }
    }
  }
}
