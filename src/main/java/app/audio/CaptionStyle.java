/*
 * Holds the display settings for captions (font, colour, shadow, effect, padding, margin,
 * position, visibility flags and source) as mutable fields whose defaults are set in the
 * constructor. Sizes stored in percent are turned into pixels against a screen width and height
 * that callers must set first, because both start at 0. copyFrom takes the display settings of
 * another style, and the has methods answer the common presence checks.
 */
package app.audio;

import app.html.StringUtils;

public class CaptionStyle {
    private BackgroundType background;
    private Alignment alignment;
    private boolean outlined;
    private boolean shadowed;
    private String color;
    private int opacity;
    private float paddingSize;
    private ProgressUnit paddingUnit;
    private float offsetX;
    private TextEffect effect;
    private float effectStrength;
    private int shadowAlpha;
    private boolean visible;
    private boolean pinned;
    private boolean blinking;
    private boolean italic;
    private int leftPadding;
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;
    private SourceType source;
    private String name;
    private int marginValue;
    private ProgressUnit marginUnit;
    /**
     * Only hasCaptions reads this. It stays 0 until setCaptionCount is called, and copyFrom leaves
     * it unchanged.
     */
    private int captionCount = 0;
    private float shadowSize;
    private String sourcePath;
    private float verticalPosition;
    private float fontSize;
    private ProgressUnit fontSizeUnit;
    private String fontName;
    /**
     * Both screen sizes start at 0, so every percent-to-pixel conversion returns 0 until they are
     * set.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Percent is the default unit for sizes. sourcePath, fontName and the screen sizes keep their
     * field defaults: null, null and 0.
     */
    public CaptionStyle() {
        shadowSize = 8;
        italic = false;
        fontSize = 8;
        fontSizeUnit = ProgressUnit.PERCENT;
        background = BackgroundType.NONE;
        verticalPosition = 84;
        marginValue = 0;
        marginUnit = ProgressUnit.PERCENT;
        alignment = Alignment.CENTER;
        outlined = false;
        shadowed = false;
        color = "#FFFFFF";
        opacity = 100;
        paddingSize = 7;
        paddingUnit = ProgressUnit.PERCENT;
        offsetX = 0;
        effect = TextEffect.GLOW;
        effectStrength = 0.15f;
        shadowAlpha = 75;
        visible = true;
        pinned= false;
        blinking = false;
        leftPadding = 0;
        topPadding = 0;
        rightPadding = 0;
        bottomPadding = 0;
        source = SourceType.ASSETS;
        name = null;
    }

    /**
     * Keeps only the low 24 bits, so an alpha byte is dropped: 0xFF336699 becomes "#336699",
     * always six uppercase hex digits.
     */
    private String formatColor(int value) {
        int legacyCode = value & 0xffffff;
        String result = String.format("#%06X", legacyCode);
        return result;
    }

    /**
     * The float result is truncated toward zero: 84 percent of a 1000-pixel height gives 840, and
     * 8 percent of 1080 gives 86 (86.4 cut).
     */
    public int percentToHeight(float value) {
        return (int)(value * screenHeight / 100);
    }

    public int percentToWidth(float value) {
        return (int)(value * screenWidth / 100);
    }

    /**
     * The inverse of percentToWidth, computed in double: 54 pixels on a 720 width gives 7.5. With
     * screenWidth 0 the division gives an infinite or NaN float rather than throwing.
     */
    public float widthToPercent(int value) {
        return (float)(((double)value * 100) / screenWidth);
    }

    public float getVerticalPosition() {
        return verticalPosition;
    }

    public BackgroundType getBackground() {
        return background;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Percent sizes are measured against the screen width, not the height: the default 8 percent
     * on a 720-pixel width gives 57. The unit must not be null, or the switch throws.
     */
    public int getFontSizeInPixels() {
        int result = 0;

        switch (getFontSizeUnit()) {
            case PERCENT:
                result = percentToWidth(fontSize);
                break;

            case PIXELS:
                result = (int)fontSize;
                break;
        }

        return result;
    }

    public ProgressUnit getFontSizeUnit() {
        return fontSizeUnit;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        boolean result = false;

        result = StringUtils.isNotEmpty(name);
        return result;
    }

    public boolean hasSourcePath() {
        boolean result = false;

        result = StringUtils.isNotEmpty(sourcePath);
        return result;
    }

    public boolean hasCaptions() {
        boolean result;

        result = captionCount > 0;
        return result;
    }

    /**
     * Checks only the four per-side paddings; paddingSize and its unit are separate and do not
     * count here.
     */
    public boolean hasPadding() {
        boolean result;

        result = leftPadding != 0 || topPadding != 0 || rightPadding != 0 || bottomPadding != 0;
        return result;
    }

    public boolean isOutlined() {
        return outlined;
    }

    public boolean isShadowed() {
        return shadowed;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isBlinking() {
        return blinking;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setName(String value) {
        name = value;
    }

    public void setOutlined(boolean value) {
        outlined = value;
    }

    public void setBottomPadding(int value) {
        bottomPadding = value;
    }

    public void setLeftPadding(int value) {
        leftPadding = value;
    }

    public void setTopPadding(int value) {
        topPadding = value;
    }

    public void setSource(SourceType value, String path) {
        source = value;
        sourcePath = path;
    }

    public void setScreenWidth(int value) {
        screenWidth = value;
    }

    public void setRightPadding(int value) {
        rightPadding = value;
    }

    public void setScreenHeight(int value) {
        screenHeight = value;
    }

    public void setShadowed(boolean value) {
        shadowed = value;
    }

    /**
     * Copies the display settings only. captionCount, sourcePath, fontName, italic and the screen
     * sizes keep this object's own values.
     */
    public void copyFrom(CaptionStyle source) {
        shadowSize = source.getShadowSize();
        fontSize = source.getFontSize();
        fontSizeUnit = source.getFontSizeUnit();
        background = source.getBackground();
        verticalPosition = source.getVerticalPosition();
        marginValue = source.getMarginValue();
        marginUnit = source.getMarginUnit();
        alignment = source.getAlignment();
        outlined = source.isOutlined();
        shadowed = source.isShadowed();
        color = source.getColor();
        opacity = source.getOpacity();
        paddingSize = source.getPaddingSize();
        paddingUnit = source.getPaddingUnit();
        offsetX = source.getShadowOffset();
        effect = source.getEffect();
        effectStrength = source.getEffectStrength();
        visible = source.isVisible();
        shadowAlpha = source.getShadowAlpha();
        blinking = source.isBlinking();
        pinned = source.isPinned();
        leftPadding = source.getLeftPadding();
        topPadding = source.getTopPadding();
        rightPadding = source.getRightPadding();
        bottomPadding = source.getBottomPadding();
        // The parameter shadows the field named source, so "this." is needed to assign the field
        // rather than the argument.
        this.source = source.getSource();
        name = source.getName();
    }

    public void setShadowOffset(float value) {
        offsetX = value;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setMargin(ProgressUnit unit, int value) {
        marginUnit = unit;
        marginValue = value;
    }

    public void setCaptionCount(int value) {
            captionCount = value;
        }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public void setItalic(boolean value) {
        italic = value;
    }

    public int getLeftPadding() {
        return leftPadding;
    }

    public void setBlinking(boolean value) {
        blinking = value;
    }

    public int getTopPadding() {
        return topPadding;
    }

    public void setPinned(boolean value) {
        pinned = value;
    }

    public SourceType getSource() {
        return source;
    }

    public void setShadowAlpha(int value) {
        shadowAlpha = value;
    }

    public void setEffect(TextEffect value) {
        effect = value;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setEffectStrength(float value) {
        effectStrength = value;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public void setAlignment(Alignment value) {
        alignment = value;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Stores the colour as a hex string through formatColor, so getColor returns text, not the int
     * that was passed in.
     */
    public void setColor(int value) {
        color = formatColor(value);
    }

    public float getShadowOffset() {
        return offsetX;
    }

    public void setFontName(String value) {
        fontName = value;
    }

    public int getMarginValue() {
        return marginValue;
    }

    public void setOpacity(int value) {
        opacity = value;
    }

    /**
     * Percent uses integer arithmetic that truncates: a range of 1080 with margin 5 gives 54, and
     * margin 3 on a range of 50 gives 1 (150/100). The pixel unit ignores the range.
     */
    public int resolveMargin(int range) {
        int result = 0;

        switch (getMarginUnit()) {
            case PERCENT:
                result = range * getMarginValue() / 100;
                break;
            case PIXELS:
                result = getMarginValue();
                break;
        }

        return result;
    }

    public void setPaddingSize(ProgressUnit unit, float value) {
        paddingUnit = unit;
        paddingSize = value;
    }

    public ProgressUnit getMarginUnit() {
        return marginUnit;
    }

    public void setVerticalPosition(float value) {
        verticalPosition = value;
    }

    public int getCaptionCount() {
        return captionCount;
    }

    public void setBackground(BackgroundType value) {
        background = value;
    }

    public int getShadowAlpha() {
        return shadowAlpha;
    }

    public void setShadowSize(float value) {
        shadowSize = value;
    }

    public TextEffect getEffect() {
        return effect;
    }

    public void setFontSize(ProgressUnit unit, float value) {
        fontSizeUnit = unit;
        fontSize = value;
    }

    public float getEffectStrength() {
        return effectStrength;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public String getColor() {
        return color;
    }

    public String getFontFamily() {
        return fontName;
    }

    public int getOpacity() {
        return opacity;
    }

    public float getPaddingSize() {
        return paddingSize;
    }

    /**
     * Follows the same rule as getFontSizeInPixels, measuring percent against the screen width:
     * the default 7 percent on 720 gives 50 (50.4 cut).
     */
    public int getPaddingInPixels() {
        int result = 0;

        switch (getPaddingUnit()) {
            case PERCENT:
                result = percentToWidth(paddingSize);
                break;

            case PIXELS:
                result = (int)paddingSize;
                break;
        }

        return result;
    }

    public ProgressUnit getPaddingUnit() {
        return paddingUnit;
    }
}
