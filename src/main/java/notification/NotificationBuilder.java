/*
 * Holds the content of one notification as plain fields. Key, title and description are taken by
 * the constructor; the other fields are filled in through setters, and action items are added with
 * addItem. Callers read the fields through the getters and use the has/is helpers to test for
 * optional parts before using them.
 */
package notification;

import app.audio.LoadingStyle;

import android.net.Uri;

import app.css.CssRule;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Key, title and description are fixed at construction; the other content fields are set later
 * through the setters or addItem.
 */
public class NotificationBuilder {

  private String title;
  private String subtitle;
  private Uri thumbnailUri;
  private Uri imageUri;

  /**
   * Only set to null by the constructor here; no setter for it is shown.
   */
  private Map extras;

  /**
   * Created on first use by getItems, so it stays null until an item is added or the list is
   * requested.
   */
  private List items;
  private CssRule background;
  /**
   * Defaults to LoadingStyle.DEFAULT until setLayout is called; duration and progress start at 0.
   */
  private LoadingStyle layout = LoadingStyle.DEFAULT;
  private int duration;
  private int progress;
  private String imagePath;
  private String videoPath;
  private Uri videoUri;

  private String key;
  private String author;
  private String description;

  public NotificationBuilder(String key, String title, String description) {
    this.key = key;
    this.title = title;
    this.description = description;
    this.extras = null;
    this.background = null;
  }

  /**
   * Wraps the title and extras in a NotificationAction and goes through getItems, so the list is
   * created if needed.
   */
  public void addItem(String title, Map extras) {
    NotificationAction item = new NotificationAction(title, extras);
    getItems().add(item);
  }

  // GETTERS

  public List getItems() {
    // Lazy creation means callers always get a list they can add to.
    if (items == null) {
      items = new ArrayList<>();
    }
    return items;
  }

  public String getKey() {
    return key;
  }

  public CssRule getBackground() {
    return background;
  }

  public String getTitle() {
    return title;
  }

  public Uri getImageUri() {
    return imageUri;
  }

  public Map getExtras() {
    return extras;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public Uri getThumbnailUri() {
    return thumbnailUri;
  }

  public int getDuration() {
    return duration;
  }

  public LoadingStyle getLayout() {
    return layout;
  }

  public String getDescription() {
    return description;
  }

  public String getAuthor() {
    return author;
  }

  public int getProgress() {
    return progress;
  }

  public String getImagePath() {
    return imagePath;
  }

  public String getVideoPath() {
    return videoPath;
  }

  public Uri getVideoUri() {
    return videoUri;
  }

  // HELPERS

  public boolean hasItems() {
    // Reads the field directly, so checking for items does not create the list.
    return items != null && !items.isEmpty();
  }

  public boolean hasBackground() {
    return background != null;
  }

  public boolean hasImageUri() {
    // Null is the only case treated as "no image URI"; hasThumbnailUri and hasVideoUri work the
    // same way.
    return !(imageUri == null);
  }

  public boolean isSubtitleEmpty() {
    // Defers to StringUtils for what counts as empty; hasVideoPath below uses the matching
    // isNotEmpty check.
    return StringUtils.isEmpty(subtitle);
  }

  public boolean hasThumbnailUri() {
    return !(thumbnailUri == null);
  }

  public boolean hasVideoPath() {
    return StringUtils.isNotEmpty(videoPath);
  }

  public boolean hasVideoUri() {
    return videoUri != null;
  }

  // SETTERS

  public void setBackground(CssRule background) {
    this.background = background;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setImageUri(Uri uri) {
    this.imageUri = uri;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setThumbnailUri(Uri uri) {
    this.thumbnailUri = uri;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void setLayout(LoadingStyle layoutValue) {
    layout = layoutValue;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public void setVideoPath(String videoPath) {
    this.videoPath = videoPath;
  }

  public void setVideoUri(Uri videoUri) {
    this.videoUri = videoUri;
  }

}
