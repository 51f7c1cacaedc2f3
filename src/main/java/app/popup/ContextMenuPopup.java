/*
 * Builds a popup menu on demand: show closes any open one, lays the items out as a row of
 * icon-and-label buttons on a rounded white card, measures it and places it over the activity's
 * decor view. Tapping a button closes the popup, then passes the item's id to the activity if it
 * implements Listener. window is null whenever no popup is open.
 */
package app.popup;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.media.BaseActivity;
import app.menu.MenuItems;
import app.scripture.BibleSession;

/**
 * A row of icon buttons shown over the page, such as the text selection menu. The chosen item's
 * id goes to the activity when it implements Listener. The menu is kept below the status bar and
 * the action bar.
 */
public class ContextMenuPopup {
    private final BaseActivity activity;
    private PopupWindow window;
    /**
     * Pixel heights from the owner; their sum is the highest point show lets the menu's top edge
     * reach.
     */
    private int actionBarHeight = 0;
    private int statusBarHeight = 0;

    public interface Listener {
        void onContextMenuItemSelected(int itemId);
    }

    public ContextMenuPopup(BaseActivity activity, BibleSession session) {
        this.activity = activity;
    }

    public void setActionBarHeight(int actionBarHeight) {
        this.actionBarHeight = actionBarHeight;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void dismiss() {
        // Does nothing when no popup is open, so show and the buttons can call it unconditionally.
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    /**
     * Shows the items at screen position x, y; with centered the menu is centred on x, otherwise
     * its left edge is at x.
     */
    public void show(MenuItems items, int x, int y, boolean centered) {
        dismiss();
        // An empty list or a finishing activity shows nothing, and the previous popup stays
        // closed.
        if (items.isEmpty() || activity == null || activity.isFinishing()) {
            return;
        }
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = dp(8);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(6));
        // The border is 1 raw pixel, not scaled through dp like the other sizes.
        background.setStroke(1, Color.LTGRAY);
        row.setBackground(background);
        for (MenuItems.Item item : items) {
            row.addView(createButton(item));
        }
        window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setOutsideTouchable(true);
        window.setElevation(dp(4));
        // Unspecified specs give the row's natural width before it is shown, needed to centre it.
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Centred, a 200 px row at x = 300 starts at 200; the left edge is later clamped at 0 so
        // it never begins off screen to the left.
        int left = centered ? x - row.getMeasuredWidth() / 2 : x;
        // With a 24 px status bar and a 56 px action bar, y = 50 becomes 80; lower positions on
        // screen stay as given.
        int top = Math.max(y, statusBarHeight + actionBarHeight);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, Math.max(left, 0), top);
    }

    private View createButton(final MenuItems.Item item) {
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER_HORIZONTAL);
        button.setPadding(dp(8), dp(4), dp(8), dp(4));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(item.getIconRes());
        icon.setColorFilter(Color.DKGRAY);
        button.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView label = new TextView(activity);
        label.setText(item.getLabel());
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        button.addView(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (activity instanceof Listener) {
                    ((Listener) activity).onContextMenuItemSelected(item.getId());
                }
            }
        });
        return button;
    }

    /**
     * Rounds dp times density: 8 dp at density 2.75 is 22 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
