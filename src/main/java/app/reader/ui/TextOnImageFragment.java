package app.reader.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.audio.IconSpec;
import app.audio.ItemTag;
import app.common.ShareHelper;
import app.media2.FileUtils;
import app.notification.NotificationScheduler;
import app.scripture.LookupOptions;
import app.views.ReaderWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the verse text (the subtext) with its reference below it onto the first background image
 * of the app definition, or onto the cropped copy of it, through TextImageRenderer. The picture
 * saved or shared is the rendered one.
 */
public class TextOnImageFragment extends BaseReaderFragment {
    private ImageView pictureView;
    private TextImageRenderer renderer;
    private Bitmap picture;
    /**
     * Counts render requests. Only an answer carrying the latest id replaces the picture, so a
     * slower earlier render cannot overwrite a newer one.
     */
    private int requestId;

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
        pictureView = new ImageView(inflater.getContext());
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The picture from an earlier view, if any, shows at once. It is null until the first
        // render answers.
        pictureView.setImageBitmap(picture);
        frame.addView(pictureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A new renderer for each view, destroyed again in onDestroyView.
        renderer = new TextImageRenderer(requireActivity(), frame, new ReaderWebView(requireActivity()));
        // Must come after the renderer is made, since render returns at once while it is null.
        render();

        return frame;
    }

    @Override
    public void onDestroyView() {
        // With the renderer null, later render calls do nothing. With pictureView null, a late
        // answer only updates picture.
        renderer.destroy();
        renderer = null;
        pictureView = null;
        super.onDestroyView();
    }

    TextImageRenderer getRenderer() {
        return renderer;
    }

    /**
     * Sends the picture, the texts and the "ui.text-on-image" colour to the renderer; the result
     * replaces the picture shown.
     */
    private void render() {
        String background = getBackgroundFile();
        // Without a renderer or a background there is nothing to draw on, and the shown picture
        // stays as it is.
        if (renderer == null || background == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try (InputStream in = new FileInputStream(background)) {
            // Any name not ending in ".png" (case-sensitive) is sent as jpeg.
            String type = background.endsWith(".png") ? "png" : "jpeg";
            // Advanced before the file is read, so the payload and the callback's comparison use
            // the same id; the first request is 1. If reading then fails, an answer still pending
            // for an earlier id is dropped.
            payload.put("requestId", ++requestId);
            payload.put("image", "data:image/" + type + ";base64," + Base64.encodeToString(readAll(in), Base64.NO_WRAP));
            payload.put("text", getSubtext());
            // The reference line goes under "reference" and the verse text under "text".
            payload.put("reference", getText());
            payload.put("color", getConfig().resolveAttribute("ui.text-on-image", "color"));
        } catch (IOException | JSONException e) {
            Log.e("AB-TextOnImage", "Cannot read " + background + ": " + e.getMessage());
            return;
        }
        renderer.renderAsync(requestId, payload.toString(), new TextImageRenderer.RenderCallback() {
            @Override
            public void onRenderSucceeded(final int id, final Bitmap bitmap, int lineCount) {
                // The page's bridge calls back on its own thread.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Answers to any request but the latest are dropped.
                        if (id == requestId) {
                            // Kept even without a view, so saveImage, shareImage and a later view
                            // use it.
                            picture = bitmap;
                            if (pictureView != null) {
                                pictureView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }

            @Override
            public void onRenderFailed(int id) {
                // Only logged; the previous picture stays.
                Log.e("AB-TextOnImage", "Rendering " + id + " failed");
            }
        });
    }

    /**
     * The picture the text goes on: the cropped one, else a copy in the cache folder of the first
     * image of the "backgrounds" group; null when there is none or it cannot be copied.
     */
    public String getBackgroundFile() {
        // A stored path (the cropped picture or an earlier copy) is used as it is, so the asset is
        // copied at most once per arguments bundle.
        String file = requireArguments().getString("background");
        if (file != null) {
            return file;
        }
        ItemTag backgrounds = getConfig().getButtonBar().findGroup("backgrounds");
        if (backgrounds == null || backgrounds.isEmpty()) {
            return null;
        }
        // Only the first item is used, and it must be an IconSpec.
        String name = ((IconSpec) backgrounds.get(0)).getUrl();
        // Named after the last part of the url: "img/a.jpg" becomes "background-a.jpg". An earlier
        // copy with that name is overwritten.
        File copy = new File(requireActivity().getCacheDir(), "background-" + new File(name).getName());
        try (InputStream in = getAssetManager().open(FileUtils.resolveFilePath(getActivity(), name, "backgrounds"));
             FileOutputStream out = new FileOutputStream(copy)) {
            out.write(readAll(in));
        } catch (IOException e) {
            Log.w("AB-TextOnImage", "No background image " + name + ": " + e.getMessage());
            return null;
        }
        // Storing the path makes later calls reuse the copy.
        requireArguments().putString("background", copy.getAbsolutePath());
        return copy.getAbsolutePath();
    }

    /**
     * The cropped picture replaces the background, and the text is put on it again.
     */
    public void setBackgroundFile(String file) {
        if (file != null) {
            // A null path is ignored and the current background kept.
            requireArguments().putString("background", file);
            render();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream; with a non-empty buffer it does not return 0.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public String getText() {
        // Empty, not null, when the argument is missing.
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
        // The subtext stays; only the reference changes.
        render();
    }

    /**
     * Kept in the arguments, so a view made again later shows the edited texts too.
     */
    public void applyEditedText(String text, String subtext) {
        requireArguments().putString("reference", text);
        requireArguments().putString("subtext", subtext);
        render();
    }

    /**
     * Only a picture is made of the text.
     */
    public boolean canShareVideo() {
        return false;
    }

    /**
     * Writes the rendered picture as a PNG in the folder, under a name no file there has yet; null
     * before the renderer has answered or when the file cannot be written.
     */
    private String writeImage(File folder) {
        if (picture == null) {
            return null;
        }
        // The result is not checked; a folder that cannot be made shows up as the IOException when
        // writing.
        folder.mkdirs();
        File file = new File(folder, FileUtils.makeUnique(folder.getAbsolutePath(), getImageFileName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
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
        // An empty options string counts as missing.
        return (options != null && !options.isEmpty() ? options : "text-on-image") + ".png";
    }

    /**
     * Keeps the picture in the app's Pictures folder and tells of it in a notification, which
     * opens it through the file provider.
     */
    public void saveImage() {
        String savedPath = writeImage(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        if (savedPath != null) {
            ((NotificationScheduler) getHostApp().getBackend()).showTextOnImageSaved(savedPath, null);
        }
    }

    public void shareImage() {
        // In the cache folder, so shared pictures do not pile up in Pictures. Each share writes a
        // new file under a unique name.
        String filePath = writeImage(requireActivity().getCacheDir());
        if (filePath != null) {
            new ShareHelper(requireActivity(), getStyleConfig()).sharePath(getLocalizedString("Share_Image"), filePath);
        }
    }
}
