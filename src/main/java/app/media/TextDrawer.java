package app.media;

import app.audio.BackgroundType;
import app.audio.CaptionStyle;
import app.audio.ProgressUnit;
import app.html.StringUtils;
import app.media2.TypefaceSet;
import app.media2.ViewUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.collection.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each instance has its own bitmap cache, sized from the VM heap when it is created.
 */
public class TextDrawer {

    private Context context;
    private LruCache imageCache;

    // LRU cache whose entries are sized by the bitmap size in kilobytes
    private class ImageCacheWrapper extends LruCache<String, Bitmap> {
        /**
         * maxSize is in kilobytes and must use the same unit as sizeOf.
         */
        public ImageCacheWrapper(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Integer division: a bitmap under 1 KB counts as 0. A 1920×1080 ARGB_8888 bitmap is
            // 8,294,400 bytes, or 8100 KB.
            return getBitmapSizeKb(value);
        }
    }

    public TextDrawer(Context context) {
        this.context = context;

        // Get max available VM memory in kilobytes.
        final int maxMemKb = (int)(Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSizeKb = maxMemKb / 8;
        Log.i("Images", "Creating image cache with size: " + StringUtils.formatSize(cacheSizeKb * 1024L));

        // Example: a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB of bitmaps.
        imageCache = new ImageCacheWrapper(cacheSizeKb);
    }

    private int getBitmapSizeKb(Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }

    public Drawable loadImage(String filePath) throws IOException {
        // Entries are keyed by the asset path exactly as passed. Two spellings of the same file
        // are cached separately.
        Bitmap bitmap = (Bitmap)imageCache.get(filePath);

        if (bitmap == null) {
            // Load the bitmap from the assets.
            AssetManager assets = context.getAssets();
            // A missing asset throws IOException to the caller.
            try (InputStream stream = assets.open(filePath)) {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(stream));
            }

            // A failed decode is not cached, so it is retried on the next call.
            if (bitmap != null) {
                imageCache.put(filePath, bitmap);
            }
        }
        // Each call returns a new drawable. Drawables for the same path share the cached bitmap.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private Paint createTextPaint(CaptionStyle captionStyle, TypefaceSet fonts) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ViewUtils.parseColorOrDefault(captionStyle.getColor(), Color.WHITE));
        // This must come after setColor, because setColor also replaces the alpha. The opacity
        // percent maps to 0–255, e.g. 50 → 127.
        paint.setAlpha((captionStyle.getOpacity() * 255) / 100);
        // The outlined flag selects bold and the shadowed flag selects italic.
        applyFontStyle(fonts, paint, captionStyle.isOutlined(), captionStyle.isShadowed());

        float fontSize = captionStyle.getPaddingInPixels();
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.LEFT);

        // Set letter spacing if supported
        if (supportsLetterSpacing()) {
            // Letter spacing is measured in ems.
            paint.setLetterSpacing(captionStyle.getShadowOffset());
        }

        // Apply text effects
        paint.setStyle(Paint.Style.FILL);

        // Effects other than SHADOW and GLOW leave no shadow layer. With size 40 and strength 0.1,
        // SHADOW gives radius 4 at offset (4,4), and GLOW gives radius 8 with no offset.
        switch (captionStyle.getEffect()) {
            case SHADOW:
                float radius = fontSize * captionStyle.getEffectStrength();
                paint.setShadowLayer(radius, radius, radius, Color.BLACK);
                break;
            case GLOW:
                paint.setShadowLayer(fontSize * captionStyle.getEffectStrength() * 2, 0, 0, Color.BLACK);
                break;
        }
        return paint;
    }

    private boolean isSpaceChar(char c) {
        // A zero-width space is treated as a wrap point, so text with no visible spaces can still
        // break there.
        return c == ' ' || c == '\u200B'; // Regular space or zero-width space
    }

    // Applies font styling (bold/italic) to the paint object using the provided TypefaceSet.
    // If the required font variant is missing, it applies manual styling as fallback.
    private void applyFontStyle(TypefaceSet fonts, Paint paint, boolean isBold, boolean isItalic) {
        // Reset styling first
        paint.setTextSkewX(0);
        // The same Paint is restyled for the secondary text. Without this reset, a slant or fake
        // bold from the main text would carry over.
        paint.setFakeBoldText(false);

        if (!isBold && !isItalic) {
            // Plain text - use regular font
            paint.setTypeface(fonts.getRegular());
        } else if (isBold && isItalic) {
            // Bold Italic needed
            if (fonts.hasBoldItalic()) {
                // CASE 1: Dedicated Bold Italic font exists (BEST CASE)
                paint.setTypeface(fonts.getBoldItalic());
            } else if (fonts.hasBold()) {
                // CASE 2: Bold font exists, apply italic slant
                paint.setTypeface(fonts.getBold());
                // A negative skew leans glyphs to the right. -0.25 is the usual synthetic italic
                // slant.
                paint.setTextSkewX(-0.25f); // Italic slant
            } else {
                // CASE 3: Use regular font with both fake bold and italic
                paint.setTypeface(fonts.getRegular());
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.25f);
            }
        } else if (isBold) {
            // Bold only
            if (fonts.hasBold()) {
                // Dedicated bold font exists (good quality)
                paint.setTypeface(fonts.getBold());
            } else {
                // Use regular font with fake bold (fallback)
                paint.setTypeface(fonts.getRegular());
                paint.setFakeBoldText(true);
            }
        } else {
            // Italic only
            if (fonts.hasItalic()) {
                // Dedicated italic font exists (good quality)
                paint.setTypeface(fonts.getItalic());
            } else {
                // Use regular font with manual slant
                paint.setTypeface(fonts.getRegular());
                paint.setTextSkewX(-0.25f); // Manual italic slant
            }
        }
    }

    public boolean supportsLetterSpacing() {
        return true; // Android API 21+ supports setLetterSpacing
    }

    /**
     * Renders (or measures) text according to the provided caption style.
     *
     * <p>When {@code canvas} is non-null the text is actually drawn onto it; when {@code canvas}
     * is null the method performs the same layout logic but only returns the total height that the
     * text will occupy.</p>
     *
     * The algorithm is:
     * <ol>
     *     <li>Draw the background if the style has one.</li>
     *     <li>Create a {@link Paint} configured for the caption colour, alpha, effect etc.</li>
     *     <li>Word-wrap the text into individual lines and draw (or just measure) each one at the
     *         calculated offset.</li>
     *     <li>Draw / add space for the optional secondary text below the main text.</li>
     * </ol>
     *
     * @param canvas       drawing surface; may be {@code null} to perform calculation only
     * @param captionStyle style information (size, colour, position, etc.)
     * @param fonts        typefaces used for the text
     * @param text         main script text to render
     * @param screenText   optional text displayed below the main text
     * @return the total pixel height occupied by the text block
     */
    private int layoutAndDrawText(Canvas canvas, CaptionStyle captionStyle, TypefaceSet fonts, String text, String screenText) {
        // Let the background or border be drawn first before anything else.
        drawBackground(canvas, captionStyle);

        Paint paint = createTextPaint(captionStyle, fonts);
        // This is the wrap width in pixels for every line.
        int maxWidth = captionStyle.percentToHeight(captionStyle.getVerticalPosition());
        String currentLine = "";
        int lineCount = 0;
        int baseline = 0;
        int maxLineHeight = 0;
        ArrayList<String> lines = new ArrayList<>();
        Rect bounds = new Rect();
        int lastSpaceIndex = 0;
        StringBuilder line = new StringBuilder();
        int screenTextDist = 0;

        for (int c = 0; c < text.length(); ++c) {
            char ch = text.charAt(c);

            // A newline always ends a line, even an empty one. Its bounds still feed
            // maxLineHeight.
            if (ch == '\n') {
                // Manual line breaks
                currentLine = line.toString();
                paint.getTextBounds(currentLine, 0, currentLine.length(), bounds);
                maxLineHeight = Math.max(bounds.height(), maxLineHeight);
                line.setLength(0); // Reset for next line
                lines.add(currentLine);
                lastSpaceIndex = 0;
            } else {
                if (isSpaceChar(ch)) {
                    // Remember the last space so the line can be wrapped there.
                    lastSpaceIndex = line.length();
                }
                line.append(text.charAt(c));
                currentLine = line.toString();
                paint.getTextBounds(currentLine, 0, currentLine.length(), bounds);
                maxLineHeight = Math.max(bounds.height(), maxLineHeight);

                // Wrap when the line exceeds the maximum width.
                if (bounds.right > maxWidth) {
                    // Reset for next line BEFORE restoring overflow content
                    line.setLength(0);

                    // If word wrapping the space must be removed since we don't break apart words.
                    if (lastSpaceIndex > 0) {
                        line.append(currentLine.substring(lastSpaceIndex + 1));

                        // Discard everything after the last space including the space itself.
                        currentLine = currentLine.substring(0, lastSpaceIndex);
                        lastSpaceIndex = 0;
                    }
                    lines.add(currentLine);
                }
            }
        }

        // This keeps the text after the last newline or wrap.
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        // drawTextBlock stores the vertical offset of the block in the font size, so this is the
        // block's top edge.
        int top = captionStyle.getFontSizeInPixels();
        int x = 0;

        // Position the text according to the alignment property.
        switch (captionStyle.getAlignment()) {
            case LEFT:
                x = captionStyle.percentToHeight(captionStyle.getShadowSize());
                paint.setTextAlign(Paint.Align.LEFT);
                break;
            case CENTER:
                x = captionStyle.percentToHeight(captionStyle.getShadowSize() + (captionStyle.getVerticalPosition() / 2.0f));
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            case RIGHT:
                x = captionStyle.percentToHeight(captionStyle.getShadowSize() + captionStyle.getVerticalPosition());
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        int lineSpacing = captionStyle.resolveMargin(maxLineHeight);
        int y = top;
        Iterator lineIterator = lines.iterator();

        while (lineIterator.hasNext()) {
            currentLine = (String)lineIterator.next();
            ++lineCount;

            // More lines than the capacity so truncate the last line and display ellipsis.
            boolean elision = lineCount < lines.size() && captionStyle.hasCaptions() && lineCount == captionStyle.getCaptionCount();
            // Every line advances by the tallest measured line, so spacing is uniform.
            baseline = y + maxLineHeight;

            // The measuring pass with a null canvas advances y identically, so the measured height
            // matches the drawn height.
            if (canvas != null) {
                if (elision) {
                    currentLine = currentLine.trim() + "…";
                }

                canvas.drawText(currentLine, x, baseline, paint);
            }

            // Margin between each line
            y = baseline + lineSpacing;

            if (elision) {
                break;
            }
        }

        if (captionStyle.isVisible()) {
            // Draw the optional secondary text below the main text.
            if (StringUtils.isNotEmpty(screenText)) {
                // The secondary size is a percentage of the main size, e.g. 40 px at 75 gives 30
                // px.
                paint.setTextSize((captionStyle.getPaddingInPixels() * captionStyle.getShadowAlpha()) / 100);
                applyFontStyle(fonts, paint, captionStyle.isBlinking(), captionStyle.isPinned());

                // Add an extra line between the screen and main text for clarity.
                screenTextDist = (int)(maxLineHeight * 1.5);
                y += screenTextDist;

                if (canvas != null) {
                    // y is used as the baseline of the secondary text.
                    canvas.drawText(screenText, x, y, paint);
                }
            }
        }
        // The height excludes the top offset. Empty text with no secondary text gives 0.
        return y - top;
    }

    /** Fills the supplied {@code canvas} with a solid background colour if one is configured. */
    private void drawBackground(Canvas canvas, CaptionStyle captionStyle) {
        if (canvas != null && captionStyle.hasName()) {
            Paint paint = new Paint();
            paint.setColor(ViewUtils.parseColorOrDefault(captionStyle.getName(), Color.WHITE));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, 0, captionStyle.getScreenHeight(), captionStyle.getScreenWidth()), paint);
        }
    }

    public int drawTextBlock(Canvas canvas, CaptionStyle captionStyle, TypefaceSet fonts, String text, String screenText) {
        int textHeight = 0;

        // Auto-fit runs only when isItalic() is set. It changes the style's padding size, and
        // callers see that change afterwards.
        if (captionStyle.isItalic()) {
            textHeight = measureTextHeight(captionStyle, fonts, text, screenText);

            // Auto-scale the font until the text is at most 80% of the screen height.
            int screenWidth = captionStyle.getScreenWidth();
            // Example: 900 px of text on a 1000 px value gives 90%, which triggers another shrink
            // step.
            float heightPct = (textHeight * 100.0f) / screenWidth;

            // Each step lowers the size by 0.5 percent or 1 pixel and repeats the full layout pass
            // to measure again.
            while (heightPct > 80 && captionStyle.getPaddingSize() > 1) {
                // Shrink the size one step at a time.
                ProgressUnit pu = captionStyle.getPaddingUnit();

                if (pu == ProgressUnit.PERCENT) {
                    captionStyle.setPaddingSize(ProgressUnit.PERCENT, captionStyle.getPaddingSize() - 0.5f);
                } else {
                    captionStyle.setPaddingSize(ProgressUnit.PIXELS, captionStyle.getPaddingSize() - 1);
                }
                textHeight = measureTextHeight(captionStyle, fonts, text, screenText);
                screenWidth = captionStyle.getScreenWidth();
                heightPct = (textHeight * 100.0f) / screenWidth;
            }
        }

        // Position the text block vertically according to the background placement.
        if (captionStyle.getBackground() != BackgroundType.NONE) {
            int rectHeight = 0;

            // Zero means the auto-fit did not run, or it measured nothing, so the text is measured
            // again.
            if (textHeight != 0) {
                // Reuse the height measured during the auto-fit.
                rectHeight = textHeight;
            } else {
                rectHeight = measureTextHeight(captionStyle, fonts, text, screenText);
            }

            // With a value of 1000 and a text height of 200, CENTER gives 400 and BOTTOM gives
            // 800. Other placements start at 0.
            switch (captionStyle.getBackground()) {
                case CENTER:
                    rectHeight = (int)((captionStyle.getScreenWidth() / 2) - (rectHeight / 2));
                    break;
                case BOTTOM:
                    rectHeight = (int)(captionStyle.getScreenWidth() - rectHeight);
                    break;
                default:
                    rectHeight = 0;
                    break;
            }

            // The offset is written back in the style's current unit. layoutAndDrawText reads it
            // through getFontSizeInPixels.
            if (captionStyle.getFontSizeUnit() == ProgressUnit.PERCENT) {
                captionStyle.setFontSize(ProgressUnit.PERCENT, captionStyle.widthToPercent(rectHeight));
            } else captionStyle.setFontSize(ProgressUnit.PIXELS, rectHeight);
        }
        return layoutAndDrawText(canvas, captionStyle, fonts, text, screenText);
    }

    public int  measureTextHeight(CaptionStyle captionStyle, TypefaceSet fonts, String text, String screenText) {
        // A null canvas skips the background and all text drawing but runs the same layout.
        return layoutAndDrawText(null, captionStyle, fonts, text, screenText);
    }
}
