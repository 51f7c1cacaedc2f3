/*
 * Builds ACTION_SEND intents and shows them in the system chooser. Each share goes through
 * createIntent, which adds the subject and recipient only when they are non-empty, and then
 * startChooser. File paths become content URIs through FileProvider, and shareAsFile first writes
 * its text to the cache folder, so every file route ends in shareUriWithText.
 */
package app.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.html.StringUtils;
import app.settings.ProjectSettingsBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shares text, files and media URIs through the system chooser. The subject defaults to the app's
 * name; an e-mail address, when set, is offered to mail apps as the recipient.
 */
public class ShareHelper {
    private final Activity activity;
    private String subject;
    private String email;

    public ShareHelper(Activity activity, ProjectSettingsBase project) {
        this.activity = activity;
        // A null project leaves the subject empty, so createIntent adds no subject extra.
        this.subject = project != null ? project.getDefaultName() : "";
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private Intent createIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (StringUtils.isNotEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (StringUtils.isNotEmpty(email)) {
            // EXTRA_EMAIL takes an array of addresses; here it holds the one address.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        return intent;
    }

    private void startChooser(Intent intent, String title) {
        try {
            // The chooser wraps the intent so the user picks the target app each time; when
            // nothing can take it the failure is only logged.
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            Log.w("AB-Share", "No app to share with: " + e.getMessage());
        }
    }

    private Uri getFileUri(String filePath) {
        // The authority is the package name plus ".file.provider", e.g. package "a.b" gives
        // "a.b.file.provider"; getUriForFile throws when no provider with that authority covers
        // the file.
        String authority = activity.getPackageName() + ".file.provider";
        return FileProvider.getUriForFile(activity, authority, new File(filePath));
    }

    public void shareText(String title, String text) {
        Intent intent = createIntent("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(intent, title);
    }

    public void shareUri(String title, Uri uri) {
        shareUriWithText(title, uri, null);
    }

    /**
     * The type is taken from the content resolver, e.g. "audio/mpeg" or "video/mp4".
     */
    public void shareUriWithText(String title, Uri uri, String text) {
        String mimeType = activity.getContentResolver().getType(uri);
        Intent intent = createIntent(mimeType != null ? mimeType : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (StringUtils.isNotEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // Lets the chosen app read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent, title);
    }

    public void sharePath(String title, String filePath) {
        shareUri(title, getFileUri(filePath));
    }

    public void sharePathWithText(String title, String filePath, String text) {
        shareUriWithText(title, getFileUri(filePath), text);
    }

    /**
     * Writes the text to a file of that name in the cache folder and shares the file.
     */
    public void shareAsFile(String title, String content, String fileName) {
        File file = new File(activity.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The stream truncates any earlier file of that name, and the text is written as
            // UTF-8.
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("AB-Share", "Unable to write " + file + ": " + e.getMessage());
            // Nothing is shared when the write fails.
            return;
        }
        sharePath(title, file.getAbsolutePath());
    }
}
