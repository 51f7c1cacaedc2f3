package org.renvaren.app.lib.common.ai;

import app.landatro.LandaTroCallback;

/**
 * Each AI request ends in exactly one of the three calls of LandaTroCallback; a streamed chat
 * reply calls onResponseSuccess for each piece and last with "[DONE]".
 */
public interface ResponseListener extends LandaTroCallback {
}
