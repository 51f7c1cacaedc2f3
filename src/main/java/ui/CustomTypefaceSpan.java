/*
 * Sets a typeface and, optionally, a text size on the paint a stretch of text is measured and
 * drawn with. The size is turned into pixels once, when the span is built.
 */
package ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * Draws text in the given typeface and, with a scale above 0, at that size in scaled pixels.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;
    /**
     * In pixels; 0 keeps the paint's own size.
     */
    private final float textSize;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
        this.textSize = 0;
    }

    public CustomTypefaceSpan(Typeface typeface, Context context, float scale) {
        this.typeface = typeface;
        // Turns scale from scaled pixels into pixels for this display, so the size follows the
        // user's font setting.
        this.textSize = scale > 0
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, scale, context.getResources().getDisplayMetrics())
                : 0;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same paint changes keeps line heights and widths in step with what is
        // drawn.
        apply(paint);
    }

    private void apply(Paint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }
    }
}
