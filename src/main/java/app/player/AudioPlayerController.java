/*
 * Draws the audio bar's play/pause button. State, colour and style changes go through updateIcon,
 * which picks and tints the drawable and colours both paints; onDraw then paints the optional
 * filled circle and ring beneath the icon. Button size is read only by getButtonSizeInPixels.
 */
package app.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import app.audio.TextSize;
import app.common.CommonDrawableIds;
import app.datamanager.DrawableIds;
import app.media.compose.PlaybackState;
import app.media2.ViewUtils;
import config.ButtonStyle;

/**
 * The play/pause button of the audio bar. It shows the pause icon while playing and the play icon
 * otherwise, in the icon colour; the filled-circle style draws a circle of that colour behind a
 * white icon. The outer circle is a ring of the icon colour at the edge of the padded button.
 */
public class AudioPlayerController extends AppCompatImageButton {
    /**
     * Button side in dp for the normal and large sizes, scaled by density in
     * getButtonSizeInPixels.
     */
    private static final int NORMAL_SIZE_DP = 56;
    private static final int LARGE_SIZE_DP = 76;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean outerCircle = false;
    private PlaybackState state = PlaybackState.OFF;
    private ButtonStyle buttonStyle = ButtonStyle.ARROW;
    private TextSize buttonSize = TextSize.NORMAL;
    private int iconColor = Color.GRAY;

    public AudioPlayerController(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring is 2 dp thick at any density, e.g. 6 px at density 3.
        ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        updateIcon();
    }

    public PlaybackState getAudioState() {
        return state;
    }

    public void setState(PlaybackState state, int color) {
        this.state = state;
        this.iconColor = color;
        updateIcon();
    }

    public void setIconColor(int color) {
        this.iconColor = color;
        updateIcon();
    }

    /**
     * A null style is drawn as the bare arrow.
     */
    public void setButtonStyle(ButtonStyle style) {
        this.buttonStyle = style != null ? style : ButtonStyle.ARROW;
        updateIcon();
    }

    public void setOuterCircle(boolean outerCircle) {
        this.outerCircle = outerCircle;
        invalidate();
    }

    public void setButtonSize(TextSize size) {
        this.buttonSize = size != null ? size : TextSize.NORMAL;
    }

    public int getButtonSizeInPixels() {
        // LARGE at density 2.5 gives round(76 * 2.5) = 190 px; any other size uses 56 dp.
        int sizeDp = buttonSize == TextSize.LARGE ? LARGE_SIZE_DP : NORMAL_SIZE_DP;
        return Math.round(sizeDp * getResources().getDisplayMetrics().density);
    }

    private boolean isFilledCircle() {
        return buttonStyle == ButtonStyle.FILLED_CIRCLE;
    }

    private void updateIcon() {
        int resId = state == PlaybackState.PLAYING ? DrawableIds.ic_pause : CommonDrawableIds.ic_play;
        int color = isFilledCircle() ? Color.WHITE : iconColor;
        // mutate gives this button its own drawable state, so the tint does not recolour the same
        // icon shown elsewhere.
        setImageDrawable(ViewUtils.tintDrawable(ContextCompat.getDrawable(getContext(), resId).mutate(), color));
        // The paints take the chosen colour even in the filled style, where the icon itself is
        // white, so the circle carries the colour.
        circlePaint.setColor(iconColor);
        ringPaint.setColor(iconColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isFilledCircle()) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            // The circle fits the padded area: 100x80 with 10 px padding on each side gives radius
            // min(80, 60) / 2 = 30.
            float radius = Math.min(width, height) / 2f;
            canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, circlePaint);
        }
        if (outerCircle) {
            // The ring is inset one stroke width so it is not clipped: 100x80 with a 6 px stroke
            // gives radius 40 - 6 = 34.
            float radius = Math.min(getWidth(), getHeight()) / 2f - ringPaint.getStrokeWidth();
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, ringPaint);
        }
        // The icon is drawn last so it lies over both circles.
        super.onDraw(canvas);
    }
}
