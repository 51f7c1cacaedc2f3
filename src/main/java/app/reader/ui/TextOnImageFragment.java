package app.reader.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.audio.IconSpec;
import app.audio.ItemTag;
import app.common.ShareHelper;
import app.media.MediaFileManager;
import app.media2.FileUtils;
import app.notification.NotificationScheduler;
import app.scripture.LookupOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the verse text (the subtext) with its reference below it over the first background image
 * of the app definition, or over a dark background when there is none. The image saved or shared
 * is what the screen shows.
 */
public class TextOnImageFragment extends BaseReaderFragment {
    private TextView referenceView;
    private TextView subtextView;
    private View imageView;

    /**
     * The options are kept as their reference string, which LookupOptions reads back.
     */
    public static TextOnImageFragment newInstance(LookupOptions options, String reference, String subtext) {
        TextOnImageFragment ret = new TextOnImageFragment();
        Bundle args = new Bundle();
        if (options != null) {
            args.putString("options", options.getRefString());
        }
        args.putString("reference", reference);
        args.putString("subtext", subtext);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public int getDefaultFragmentId() {
        return 75;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.DKGRAY);
        Bitmap background = loadBackground();
        if (background != null) {
            ImageView backgroundView = new ImageView(inflater.getContext());
            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundView.setImageBitmap(background);
            frame.addView(backgroundView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        LinearLayout texts = new LinearLayout(inflater.getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        texts.setPadding(padding, padding, padding, padding);
        subtextView = createTextView(22);
        referenceView = createTextView(16);
        texts.addView(subtextView);
        texts.addView(referenceView);
        frame.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView = frame;
        showTexts();

        return frame;
    }

    @Override
    public void onDestroyView() {
        imageView = null;
        referenceView = null;
        subtextView = null;
        super.onDestroyView();
    }

    private TextView createTextView(int size) {
        TextView view = new TextView(getActivity());
        view.setTextColor(Color.WHITE);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setGravity(Gravity.CENTER);
        view.setShadowLayer(4, 0, 0, Color.BLACK);
        return view;
    }

    /**
     * The first image of the "backgrounds" group, read from the assets; null when there is none or
     * it cannot be read.
     */
    private Bitmap loadBackground() {
        ItemTag backgrounds = getConfig().getButtonBar().findGroup("backgrounds");
        if (backgrounds == null || backgrounds.isEmpty()) {
            return null;
        }
        String name = ((IconSpec) backgrounds.get(0)).getUrl();
        try (InputStream in = getAssetManager().open(FileUtils.resolveFilePath(getActivity(), name, "backgrounds"))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("AB-TextOnImage", "No background image " + name + ": " + e.getMessage());
            return null;
        }
    }

    private void showTexts() {
        if (subtextView != null) {
            subtextView.setText(getSubtext());
            referenceView.setText(getText());
        }
    }

    public String getText() {
        return requireArguments().getString("reference", "");
    }

    public String getSubtext() {
        return requireArguments().getString("subtext", "");
    }

    /**
     * Replaces the reference line.
     */
    public void updateText(String text) {
        requireArguments().putString("reference", text);
        showTexts();
    }

    /**
     * Kept in the arguments, so a view made again later shows the edited texts too.
     */
    public void applyEditedText(String text, String subtext) {
        requireArguments().putString("reference", text);
        requireArguments().putString("subtext", subtext);
        showTexts();
    }

    /**
     * Only a picture is made of the text.
     */
    public boolean canShareVideo() {
        return false;
    }

    /**
     * Draws the screen into a PNG in the cache folder; null when there is no view or the file
     * cannot be written.
     */
    private String writeImage() {
        if (imageView == null || imageView.getWidth() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        imageView.draw(new Canvas(bitmap));
        File file = new File(requireActivity().getCacheDir(), getImageFileName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("AB-TextOnImage", "Unable to write " + file + ": " + e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The reference of the options, e.g. "JHN.3.16.png", or "text-on-image.png" without one.
     */
    private String getImageFileName() {
        String options = requireArguments().getString("options");
        return (options != null && !options.isEmpty() ? options : "text-on-image") + ".png";
    }

    /**
     * Copies the picture into the shared Pictures folder and tells of it in a notification.
     */
    public void saveImage() {
        String filePath = writeImage();
        if (filePath == null) {
            return;
        }
        MediaFileManager files = getUriHelper();
        String fileName = new File(filePath).getName();
        String uniqueFileName = FileUtils.makeUnique(files.getMediaDirectory(fileName), fileName);
        Uri uri;
        String savedPath;
        if (MediaFileManager.supportsScopedStorage()) {
            uri = files.copyToMediaStore(filePath, uniqueFileName, fileName);
            savedPath = new File(files.getMediaDirectory(fileName), uniqueFileName).getAbsolutePath();
        } else {
            File target = new File(files.getMediaDirectory(fileName), uniqueFileName);
            target.getParentFile().mkdirs();
            uri = new File(filePath).renameTo(target) ? Uri.fromFile(target) : null;
            savedPath = target.getAbsolutePath();
        }
        if (uri == null) {
            Log.e("AB-TextOnImage", "Unable to save " + filePath + ": " + files.getLastError());
            return;
        }
        ((NotificationScheduler) getHostApp().getBackend()).showTextOnImageSaved(savedPath, uri);
    }

    public void shareImage() {
        String filePath = writeImage();
        if (filePath != null) {
            new ShareHelper(requireActivity(), getStyleConfig()).sharePath(getLocalizedString("Share_Image"), filePath);
        }
    }
}
