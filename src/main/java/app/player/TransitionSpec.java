package app.player;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import app.audio.PageTransition;
import ui.TransitionView;

/**
 * How pages move while the pager turns them. SLIDE is the pager's own movement; FADE keeps the
 * pages in place and cross-fades them; SLIDE_OVER keeps the left page in place while the right
 * one slides over it. Other transitions slide.
 */
public class TransitionSpec implements ViewPager.PageTransformer, TransitionView {
    private PageTransition transition;

    public TransitionSpec(PageTransition transition) {
        this.transition = transition;
    }

    @Override
    public void setTransition(PageTransition transition) {
        this.transition = transition;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        float translationX = 0f;
        float alpha = 1f;
        // Pages outside this range are reset to no translation and full opacity, so a page is not
        // left shifted or faded from an earlier turn.
        if (position > -1f && position < 1f) {
            if (transition == PageTransition.FADE) {
                // Cancels the pager's own scrolling so the page stays in place. For example, at
                // position -0.5 with a width of 1000, the translation is 500 and the alpha is 0.5.
                translationX = -position * page.getWidth();
                alpha = 1f - Math.abs(position);
            } else if (transition == PageTransition.SLIDE_OVER && position < 0f) {
                // Only the page on the left, at a negative position, is held; the right page
                // scrolls normally over it.
                translationX = -position * page.getWidth();
            }
        }
        page.setTranslationX(translationX);
        page.setAlpha(alpha);
    }
}
