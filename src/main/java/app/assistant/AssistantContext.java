package app.assistant;

import app.audio.BundleItem;
import app.audio.SettingList;

/**
 * The assistant settings of the app definition: the page texts per language, the tasks offered
 * for a reference and the assistant features.
 */
public class AssistantContext {

  private final BundleItem titleFormat = new BundleItem();
  private final BundleItem heading = new BundleItem();
  private final BundleItem footer = new BundleItem();
  private final BundleItem taskFormat = new BundleItem();
  private final FilterList filters = new FilterList();
  private final SettingList items = new SettingList();
  private boolean enabled = true;

  /** Title of a new chat question, per language */
  public BundleItem getTitleFormat() {
    return titleFormat;
  }

  /** Heading of the chat page and of the chat entry in the task list, per language */
  public BundleItem getHeading() {
    return heading;
  }

  /** Footer under a response, per language */
  public BundleItem getFooter() {
    return footer;
  }

  /** Heading of the task list, per language */
  public BundleItem getTaskFormat() {
    return taskFormat;
  }

  public FilterList getFilters() {
    return filters;
  }

  public boolean hasFilters() {
    return !filters.isEmpty();
  }

  /** The assistant features */
  public SettingList getItems() {
    return items;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The free chat is offered when the assistant is enabled and has the "assistant-chat" feature.
   */
  public boolean isChatEnabled() {
    return enabled && items.isTrue("assistant-chat");
  }
}
