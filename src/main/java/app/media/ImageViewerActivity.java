/*
 * Shows one image from the app's assets full screen in a TouchImageView, with a translucent bar
 * holding close and hide buttons. onCreate inflates the layout, prepares the window for
 * edge-to-edge drawing, loads the bitmap named in the intent extras, wires the buttons, and then
 * sets the starting state of the controls. A single confirmed tap toggles the controls. Showing or
 * hiding them also switches fullscreen and system UI, then asks for insets again so the inset
 * listener moves the bar under the status bar. The controlsLayout field, set in setupControls, is
 * shared by every method that toggles the controls.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.datamanager.DrawableIds;
import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.html.StringUtils;
import app.media2.ViewUtils;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.components.TouchImageView;

/**
 * Full screen image viewer with controls that can be shown and hidden.
 */
public abstract class ImageViewerActivity extends BaseActivity {
    /**
     * Assigned in setupControls; showControls, hideControls and toggleControls dereference it, so
     * none of them may run before setupControls.
     */
    private RelativeLayout controlsLayout;

    /**
     * Loads the drawable, tints it white, and gives the button a press-feedback background. All
     * buttons share one click handler: the button with id viewLowerC finishes the activity, and
     * any other button hides the controls.
     */
    private void setupButton(int id, int resourceId) {
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable icon = ResourcesCompat.getDrawable(getResources(), resourceId, null);
        icon = ViewUtils.tintDrawable(icon, Color.WHITE);

        final ImageButton button = findViewById(id);
        button.setImageDrawable(icon);

        // Use the selectable item background for the button press feedback.
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        // The typed array must be recycled after reading; if the attribute is missing, resource id
        // 0 is used.
        TypedArray typedArray = obtainStyledAttributes(attrs);
        button.setBackgroundResource(typedArray.getResourceId(0, 0));
        typedArray.recycle();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == ViewIds.viewLowerC) {
                    finish();
                } else {
                    hideControls();
                }
            }
        });
    }

    private void setupControls() {
        controlsLayout = findViewById(ViewIds.viewLowerK0);
        View spacerView = findViewById(ViewIds.viewLowerA0);

        // Defaults: 50% transparency black background.
        controlsLayout.setBackground(new ColorDrawable(Color.argb(128, 0, 0, 0)));
        setupButton(ViewIds.viewLowerC, DrawableIds.drawableLowerE);    // Close
        setupButton(ViewIds.viewLowerJ, DrawableIds.drawableLowerS);   // Hide controls

        // Runs on each insets dispatch, including those triggered by requestApplyInsets in
        // showControls and hideControls. Side system-bar insets become horizontal padding. The
        // status-bar height becomes both the bar's top margin and the spacer's height; for
        // example, a 63 px status bar gives topMargin 63 and a 63 px spacer filling the strip
        // above the bar.
        ViewCompat.setOnApplyWindowInsetsListener(controlsLayout, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view,
                                                          @NonNull WindowInsetsCompat windowInsets) {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                int statusBarHeight = systemBars.top;
                view.setPadding(systemBars.left, view.getPaddingTop(), systemBars.right, view.getPaddingBottom());

                // Position the controls directly under the status bar.
                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams)view.getLayoutParams();

                // Layout params are reassigned only when the value changes, because
                // setLayoutParams requests a new layout pass on every call.
                if (params.topMargin != statusBarHeight) {
                    params.topMargin = statusBarHeight;
                    view.setLayoutParams(params);
                }

                // Fill in the area behind the status bar.
                ViewGroup.LayoutParams spacerParams = spacerView.getLayoutParams();

                if (spacerParams.height != statusBarHeight) {
                    spacerParams.height = statusBarHeight;
                    spacerView.setLayoutParams(spacerParams);
                }
                // The insets are passed on unchanged rather than consumed.
                return windowInsets;
            }
        });
    }

    // Lay the window out behind the system bars, with transparent bars where needed.
    protected void configureWindow(View view) {
        Window window = getWindow();
        // With this set to false the content extends under the status and navigation bars, which
        // is why the insets listener has to offset the controls.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // The bar colours are made transparent only below API 35; from that level these calls are
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // Keep light status bar icons on the dark background.
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), view);
        // false selects light status bar icons, so they stay readable over the black background.
        controller.setAppearanceLightStatusBars(false);
    }

    /**
     * Fullscreen, system UI and bar visibility change together. Insets are then requested again so
     * the listener recomputes the margin and spacer for the new bar state; hideControls mirrors
     * these steps.
     */
    private void showControls() {
        disableFullscreen();
        showSystemUi();
        controlsLayout.setVisibility(View.VISIBLE);
        ViewCompat.requestApplyInsets(controlsLayout);
    }

    private void hideControls() {
        enableFullscreen();
        hideSystemUi();
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
        controlsLayout.setVisibility(View.INVISIBLE);
        ViewCompat.requestApplyInsets(controlsLayout);
    }

    private void toggleControls() {
        // Only VISIBLE counts as shown; INVISIBLE or GONE both lead to showControls.
        if (controlsLayout.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }
    private Bitmap loadAssetBitmap(String filePath) {
        AssetManager assets = getAssets();
        InputStream stream = null;

        try {
            // Make sure the file does not contain this prefix otherwise file not found exception.
            final String prefix = "file:///android_asset/";

            if (filePath.startsWith(prefix)) {
                filePath = filePath.substring(prefix.length());
            }

            // Read the image from the assets folder.
            stream = assets.open(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        // The stream is closed after decoding whether or not a bitmap came back; a failure to
        // close is only printed.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before super.onCreate, so the window is prepared before any
        // content is attached.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because it becomes the whole content view; configureWindow
        // also needs this root to get the insets controller.
        View carouselView = inflater.inflate(LayoutIds.layoutLowerA, null);

        setContentView(carouselView);
        configureWindow(carouselView);

        carouselView.setBackgroundColor(Color.BLACK);
        TouchImageView imageView = carouselView.findViewById(ViewIds.viewS);

        // Double tap disabled  - single tap needed to hide/show UI features.
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Returns false so the tap is not consumed. Double taps do nothing because
                    // both double-tap callbacks return false.
                    toggleControls();
                    return false;
                }
                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }
            });
        String imageFilePath = null;
        Bundle bundle = getIntent().getExtras();
        boolean isUiVisible = true;

        if (bundle != null) {
            // image-filename is an asset path. The fullscreen extra (default true) picks the
            // starting state of the controls. Without extras no image is loaded and isUiVisible
            // stays true.
            imageFilePath = bundle.getString("image-filename");
            isUiVisible = bundle.getBoolean("fullscreen", true);

            // A null or empty file name leaves the image view without a bitmap.
            if (StringUtils.isNotEmpty(imageFilePath)) {
                Bitmap photo = loadAssetBitmap(imageFilePath);
                imageView.setImageBitmap(photo);
            }
        }

        // Setup the onscreen buttons.
        setupControls();

        // Start with the controls hidden when fullscreen is requested.
        if (isUiVisible) {
            // Must run after setupControls, which assigns controlsLayout. isUiVisible holds the
            // fullscreen extra, so true or absent hides the controls and false shows them.
            hideControls();
        } else {
            showControls();
        }
    }
}
