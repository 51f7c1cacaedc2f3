/*
 * Wraps one Android Dialog whose content is a ProgressBar; create builds, configures and shows it
 * in a single call, and dismiss closes that same dialog later.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A spinner over the screen while content is being prepared.
 */
public class LoadingDialog {
    private final Dialog dialog;

    private LoadingDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public static LoadingDialog create(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // When the activity is finishing, the dialog is built but not shown, and dismiss then does
        // nothing because isShowing is false.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return new LoadingDialog(dialog);
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
