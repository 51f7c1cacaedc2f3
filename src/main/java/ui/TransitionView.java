package ui;

import app.audio.PageTransition;

/**
 * A view effect whose page transition can be changed while it is in use.
 */
public interface TransitionView {
    /**
     * May be called while the effect is in use, not only before.
     */
    void setTransition(PageTransition transition);
}
