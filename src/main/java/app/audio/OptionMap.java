/*
 * Extends LinkedHashMap, so options iterate in the order they were first put.
 */
package app.audio;

import java.util.LinkedHashMap;

public class OptionMap extends LinkedHashMap {
}
