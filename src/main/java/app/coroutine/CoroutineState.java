/*
 * Three coroutine states whose values are wrapped at class load through EntryLists.of.
 */
package app.coroutine;

import app.font.resource.EntryLists;
import app.font.resource.FontResourceList;

public enum CoroutineState {
	COROUTINE_SUSPENDED,
	UNDECIDED,
	RESUMED;

    private static final FontResourceList entries = EntryLists.of(values());
}
