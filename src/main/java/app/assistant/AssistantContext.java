package app.assistant;

import app.audio.BundleItem;
import app.audio.IniFile;
import app.audio.SettingList;

import org.renvaren.app.lib.common.ai.AIProvider;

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
  private final ProviderList providers = new ProviderList();
  private final IniFile translations = new IniFile();
  /**
   * Empty until set.
   */
  private String systemPrompt = "";
  private boolean roleDefault = true;
  private boolean dirty = false;
  /**
   * Enabled from the start, until setEnabled(false).
   */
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
    // True when at least one task is configured.
    return !filters.isEmpty();
  }

  /** The assistant features */
  public SettingList getItems() {
    return items;
  }

  public ProviderList getProviders() {
    return providers;
  }

  /** The first enabled provider, or null */
  public AIProvider getProvider() {
    // Providers are tried in list order; null when none is enabled or the list is empty.
    for (AIProvider provider : providers) {
      if (provider.isEnabled()) {
        return provider;
      }
    }
    return null;
  }

  /** The task's prompt in the given language */
  public String buildPrompt(AssistantFilter filter, String language) {
    return filter.getPrompts().getValueOrDefault(language);
  }

  /** The id of the tab type that shows the assistant */
  public String getAssistantKey() {
    // A fixed key that the tab type must use to show the assistant.
    return "assistant";
  }

  /** The assistant's own translations of the interface strings */
  public IniFile getTranslations() {
    return translations;
  }

  /**
   * The question in the given language when the assistant's translations have it; otherwise the
   * question as it is.
   */
  public String applyLanguage(String question, String language) {
    String translated = translations.getValue(question, language);
    // An empty translation counts as missing, so the question is kept as it is.
    return translated != null && !translated.isEmpty() ? translated : question;
  }

  /** The role the assistant is given, sent as the system prompt */
  public String getSystemPrompt() {
    return systemPrompt;
  }

  public void setSystemPrompt(String value) {
    systemPrompt = value;
  }

  public void setRoleDefault(boolean value) {
    roleDefault = value;
  }

  /** True once the role has been changed here, so the app definition does not replace it */
  public boolean isDirty() {
    return dirty;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The free chat is offered when the assistant is enabled and has the "assistant-chat" feature.
   */
  public boolean isChatEnabled() {
    // Both must hold: a disabled assistant offers no chat even with the feature set.
    return enabled && items.isTrue("assistant-chat");
  }
}
