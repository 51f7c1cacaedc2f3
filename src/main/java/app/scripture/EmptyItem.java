/*
 * A ProcessContext with no members of its own, adding nothing to the interface.
 */
package app.scripture;

import app.audio.ProcessContext;

public final class EmptyItem implements ProcessContext {
}
