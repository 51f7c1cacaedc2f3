package app.assistant;

import java.util.ArrayList;

import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

/**
 * The AI providers of the assistant, in the order the app definition lists them.
 */
public class ProviderList extends ArrayList<AIProvider> {

  /**
   * Wraps the service in a new provider, appends it at the end of the list and returns that same
   * provider.
   */
  public AIProvider add(AIProviderService service) {
    AIProvider result = new AIProvider(service);
    add(result);
    return result;
  }
}
