/*
 * Builds a pop-up with an optional header and one row per share item, each row an icon and a
 * label, shown across the full width of a parent view. Tapping a row closes the pop-up and passes
 * the item's id to the first resumed AudioReaderFragment among the activity's fragments. If none
 * is resumed, the tap has no further effect. Header and text size must be set before show, because
 * they are read only while the rows are built.
 */
package menu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media.BaseActivity;
import app.reader.ui.AudioReaderFragment;
import app.scripture.BibleSession;
import share.ShareItems;

/**
 * A pop-up list of share choices over the reading screen. The chosen item's id goes to the
 * reading screen's handleAudioCommand.
 */
public class ShareMenu {
    private final BaseActivity activity;
    private String header;
    /**
     * Label size in sp, used for both the header and the rows; it stays 16 until setTextSize is
     * called.
     */
    private int textSize = 16;

    public ShareMenu(BaseActivity activity, BibleSession library) {
        this.activity = activity;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * The size of the labels, in sp.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Shows the items over the parent view, offset by yOffset pixels from its bottom edge, or from
     * its top edge when atBottom is false.
     */
    public void show(ShareItems items, int yOffset, View parent, boolean atBottom) {
        // 12 dp of padding, turned into pixels for this screen; each row uses half of it above and
        // half below.
        int padding = dpToPx(12);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        list.setPadding(padding, padding, padding, padding);
        // The last argument makes the pop-up focusable, so it takes input while open and Back
        // closes it.
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (header != null && !header.isEmpty()) {
            TextView title = new TextView(activity);
            title.setText(header);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            title.setTextColor(Color.BLACK);
            title.setPadding(0, 0, 0, padding);
            list.addView(title);
        }
        for (final ShareItems.Item item : items.getItems()) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, padding / 2, 0, padding / 2);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(item.getIconResId());
            row.addView(icon, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
            TextView label = new TextView(activity);
            label.setText(item.getLabel());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            label.setTextColor(Color.DKGRAY);
            label.setPadding(padding, 0, 0, 0);
            row.addView(label);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    onItemSelected(item.getId());
                }
            });
            list.addView(row);
        }
        // A background drawable together with outside-touchable lets a touch outside the list
        // close the pop-up.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(parent, atBottom ? Gravity.BOTTOM : Gravity.TOP, 0, yOffset);
    }

    private void onItemSelected(int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Requires the fragment to be resumed, so a reading screen that is added but not
            // active is passed over; the loop stops at the first match.
            if (fragment instanceof AudioReaderFragment && fragment.isResumed()) {
                ((AudioReaderFragment) fragment).handleAudioCommand(id);
                return;
            }
        }
    }

    private int dpToPx(int dp) {
        // Multiplies dp by the screen density and rounds the result; for example, 12 dp at density
        // 2.75 gives 33 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
