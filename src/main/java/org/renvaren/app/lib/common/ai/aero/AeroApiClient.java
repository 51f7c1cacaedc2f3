/*
 * Builds an AeroService for a provider by creating the interface on the Retrofit instance the
 * parent class returns; AeroAIManager calls this for every request.
 */
package org.renvaren.app.lib.common.ai.aero;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

public class AeroApiClient extends AIApiClient {

  /** Gets the Aero service. */
  public static AeroService getAeroService(AIProvider aiProvider) {
    return getAIServiceRetrofit(aiProvider).create(AeroService.class);
  }
}
