package app.ui;

import app.datamanager.DrawableIds;
import app.media2.ViewUtils;
import playback.RepeatMode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.util.EnumSet;

/**
 * Image button that steps through repeat modes on each click, skipping modes not in the allowed
 * set, and tints the icon for the current mode.
 */
public class RepeatButton extends androidx.appcompat.widget.AppCompatImageButton
{
	private int imageColor;// Color for the image.
	private RepeatMode repeatMode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
	private RepeatModeListener listener;
	private EnumSet<RepeatMode> availableModes = EnumSet.allOf(RepeatMode.class);

	public RepeatButton(Context context)
	{
		super(context);

		this.imageColor = 0xFF888888;

		setScaleType(ScaleType.FIT_CENTER);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cycleRepeatMode();
			}
		});
	}

	private int dpToPixels(int dp)
	{
		return ViewUtils.dpToPx(getContext(), dp);
	}

	/**
	 * Step through the linear mode cycle until the result is in the set of allowed repeat modes.
	 */
	private RepeatMode nextAvailableMode(RepeatMode mode)
	{
		RepeatMode newMode = nextMode(mode);
		// If the new mode is not in the list of allowed modes, advance to an allowed mode.
		while (!availableModes.contains(newMode))
		{
			newMode = nextMode(newMode);
		}
		return newMode;
	}

	// This is a simple, unrestricted linear progression of repeat mode values.
	private RepeatMode nextMode(RepeatMode mode)
	{
		// Order is continue-to-next-page, stop-at-end-of-page, repeat page, repeat selection, then
		// back to the start. Any other value maps to itself.
		switch (mode)
		{
			case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
			{
				return RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
			}

			case REPEAT_OFF_STOP_AT_END_OF_PAGE:
			{
				return RepeatMode.REPEAT_PAGE;
			}

			case REPEAT_PAGE:
			{
				return RepeatMode.REPEAT_SELECTION;
			}

			case REPEAT_SELECTION:
			{
				return RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
			}

			default:
			{
				return mode;
			}
		}
	}

	private void cycleRepeatMode()
	{
		RepeatMode newMode = nextAvailableMode(repeatMode);
		// Reuses the current color so a click changes only the icon, then notifies the listener;
		// programmatic setters never notify.
		applyRepeatMode(newMode, getImageColor());
		if (listener != null)
		{
			listener.onRepeatModeChanged(newMode);
		}
	}

	/**
	 * Sets mode and tint together and redraws once.
	 */
	public void applyRepeatMode(RepeatMode mode, int color)
	{
		this.repeatMode = mode;
		this.imageColor = color;
		updateImage();
	}

	/**
	 * @return the size of the repeat button, in pixels.
	 */
	public int getButtonSizeInPixels()
	{
		return dpToPixels(24);
	}

	public int getImageColor()
	{
		return imageColor;
	}

	public int getImageResId()
	{
		switch (repeatMode)
		{
			case REPEAT_SELECTION:
			{
				return DrawableIds.repeat_selection;
			}

			case REPEAT_PAGE:
			{
				return DrawableIds.repeat_page;
			}

			case REPEAT_OFF_STOP_AT_END_OF_PAGE:
			{
				return DrawableIds.repeat_off_stop_at_end_of_page;
			}

			case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
			{
				return DrawableIds.repeat_off_continue_to_next_page;
			}

			default:
			{
				// Zero tells updateImage to keep the current drawable.
				return 0;
			}
		}
	}

	public RepeatMode getRepeatMode()
	{
		return repeatMode;
	}

	public void setImageColor(int color)
	{
		this.applyRepeatMode(getRepeatMode(), color);
	}

	@Override
	public boolean isClickable()
	{
		return true;
	}

	public void setAvailableRepeatModes(EnumSet<RepeatMode> modes)
	{
		// Stores the caller's set itself, so later changes to that set alter which modes the cycle
		// accepts.
		availableModes = modes;
		// If the current mode is not in the list, advance to the next available mode.
		if (!modes.contains(getRepeatMode()))
		{
			// Changes the mode without notifying the listener, unlike a click.
			repeatMode = nextAvailableMode(getRepeatMode());
			updateImage();
		}
	}

	public void setListener(RepeatModeListener listener)
	{
		this.listener = listener;
	}

	public void setRepeatMode(RepeatMode newMode)
	{
		repeatMode = newMode;
		updateImage();
	}

	public void updateImage()
	{
		int resId = getImageResId();
		// A zero id (unknown mode) leaves the previous image in place.
		if (resId > 0)
		{
			Resources resources = getResources();
			Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
			drawable = ViewUtils.tintDrawable(drawable, getImageColor());
			this.setImageDrawable(drawable);
		}
	}
}
