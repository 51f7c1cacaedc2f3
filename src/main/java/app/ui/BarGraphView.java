/*
 * Animates a row of bars whose heights, 0 to 100 percent of the view height, follow a random walk.
 * setActive(true) starts a daemon Timer that calls updateBars every 50 ms on its own thread.
 * updateBars nudges each bar and posts invalidate to the main looper so onDraw repaints, and
 * setActive(false) cancels the timer.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BarGraphView extends View
{
	private int barCount;
	/**
	 * Only the first barCount entries are drawn; the array can be longer than barCount after
	 * setBarCount lowers the count.
	 */
	private int[] bars;
	private boolean active = false;
	private Timer timer;
	private final Paint paint;

	public BarGraphView(Context context)
	{
		super(context);
		initBars();
		paint = new Paint();
		paint.setColor(Color.GRAY);
	}

	private void initBars()
	{
		barCount = 40;
		bars = new int[getBarCount()];
		Random random = new Random();
		for (int i = 0; i < getBarCount(); i++)
		{
			// Each bar steps from its left neighbour (the first bar from 0): it stays, rises or
			// falls by up to 29, and is clamped to 0..100.
			int previousBar = i > 0
					? bars[i - 1]
					: 0;
			switch (random.nextInt(3))
			{
				// keep previous
				case 0:
				{
					bars[i] = previousBar;
					break;
				}

				// higher
				case 1:
				{
					bars[i] = previousBar + random.nextInt(30);
					if (bars[i] > 100)
					{
						bars[i] = 100;
					}
					break;
				}

				// lower
				case 2:
				{
					bars[i] = previousBar - random.nextInt(30);
					if (bars[i] < 0)
					{
						bars[i] = 0;
					}
					break;
				}
			}
		}
	}

	private void startTimer()
	{
		timer = new Timer(true);
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				updateBars();
			}
		};
		timer.schedule(timerTask, 50L, 50L);
	}

	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void updateBars()
	{
		if (isActive())
		{
			Random random = new Random();
			int previousBar;

			for (int i = 0; i < getBarCount(); i++)
			{
				int action = random.nextInt(3);

				previousBar = i > 0
						? bars[i - 1]
						: 0;

				switch (action)
				{
					case 1:
					{
						bars[i] += random.nextInt(10);
						break;
					}
					case 2:
					{
						bars[i] -= random.nextInt(10);
						break;
					}
				}

				// Keeps each bar within 30 of its already updated left neighbour. With a previous
				// bar of 50 and this bar at 90, diff is 40, so the bar becomes 80.
				int diff = Math.abs(previousBar - bars[i]);

				if (diff > 30)
				{
					int value = bars[i];
					value = previousBar > value
							? previousBar - 30
							: previousBar + 30;
					bars[i] = value;
				}
				bars[i] = Math.min(100, Math.max(0, bars[i]));
			}
			// invalidate is posted to the main thread because updateBars runs on the timer thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					invalidate();
				}
			};
			mainHandler.post(myRunnable);
		}
		else
		{
			Timer currentTimer = timer;
			if (currentTimer != null)
				currentTimer.cancel();
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public int getBarCount()
	{
		return barCount;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		int barCount = getBarCount();
		// Width 400 with 40 bars gives 10 px slots and 8 px bars, leaving 2 px gaps.
		int barWidth = width / barCount;
		int reducedBarWidth = (int) (barWidth * 0.80);
		int left;
		int top;
		int bottom;
		int multiplier;
		for (int i = 0; i < barCount; i++)
		{
			left = i * barWidth;
			top = bars[i] * height / 100;

			// fade left side of graph
			if (i <= barCount / 10)
			{
				// With 40 bars, indices 0..4 get multipliers 1..5, drawing them at 10% to 50% of
				// full height.
				multiplier = i + 1;
				top = (int) (top * multiplier / 10.0);
			}
			// fade right side of graph
			else if (i >= barCount * 0.9)
			{
				// Indices 36..39 get multipliers 4..1, fading to 10% at the right edge.
				multiplier = barCount - i;
				top = (int) (top * multiplier / 10.0);
			}
			bottom = height;
			canvas.drawRect(left, bottom - top, left + reducedBarWidth, bottom, paint);
		}
	}

	public void setActive(boolean active)
	{
		if (this.active != active)
		{
			// Because of the change check, repeated setActive(true) calls never start a second
			// timer.
			this.active = active;
			if (active)
				startTimer();
			else
				stopTimer();
		}
	}

	public void setBarColor(int color)
	{
		paint.setColor(color);
	}

	public void setBarCount(int barCount)
	{
		// Grows bars when the count is larger than the array; new bars start at 0.
		if (barCount > bars.length)
			bars = Arrays.copyOf(bars, barCount);
		this.barCount = barCount;
	}
}
