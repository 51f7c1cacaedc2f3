package org.renvaren.app.android.scripture;

import app.media.JsInterface;

/**
 * Builds the object the chapter pages' scripts call; the application hands it out from
 * createJsInterface.
 */
public class ReaderJsInterfaceBuilder implements JsInterface {
}
