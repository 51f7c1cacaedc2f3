package app.reader.ui;

import app.audio.TextSize;
import app.datamanager.AssistantActivity;
import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.calculator.AudioBaseFragment;
import app.download.AudioController;
import app.html.StringUtils;
import app.media.TextDrawer;
import app.media.compose.AudioService;
import app.media.compose.PlaybackState;
import app.menu.MenuItemType;
import app.ui.BarGraphView;
import app.player.AudioPlayerController;
import app.radio.RadioStationEntry;
import app.views.ScaledImageView;
import config.ButtonStyle;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

// ## RadioPlayerFragment
// The `RadioPlayerFragment` class plays the stream of the current item and
// shows an optional image, a play button and a visualizer.
public class RadioPlayerFragment extends AudioBaseFragment {

  // These internal class variables are used by the methods of the `RadioPlayerFragment` class to
  // show whether the player is playing or not.
  private AudioPlayerController playButton;
  /**
   * Both views are set in onCreateView and are read by the playback methods, so those methods must
   * not run before the view is created.
   */
  private BarGraphView visualizer;

  // This internal class variable is set to the content linear layout of the
  // inflated view.
  private LinearLayout container;

  // This method is used by the `RadioPlayerFragment` class to create the
  // image view for the image of the current item.
  private ScaledImageView createImageView () {
    // Null means the panel shows no image. That happens with no identifier, no drawable, or a
    // failed load.
    ScaledImageView result;

    // Get the image identifier of the current item. It is empty when
    // there is no item.
    String id = getItemId();

    // An image identifier was assigned.
    if (StringUtils.isNotEmpty(id)) {
      try {

        // Load the image file into a drawable.
        Drawable drawable = getImageLoader().loadImage(id);
        // The loader can return null without throwing, so this case is handled as "no image" too.
        if (drawable != null) {

          // Create the image view.
          result = new ScaledImageView (getActivity(), null);

          // And size and position the image within the panel.
          layoutImage(result, drawable);
          // The image is stretched to exactly the bounds set by layoutImage, so that size controls
          // the aspect.
          result.setAdjustViewBounds(true);
          result.setScaleType(ImageView.ScaleType.FIT_XY);
          result.setImageDrawable(drawable);
          result.requestLayout();

          // Return a properly formatted image view to the caller
          return result;

        // The drawable files returned null.
        } else {
          result = null;
        }

      // The image failed to load.
      } catch (IOException e) {
        // A failed load only drops the image; the player still works without it.
        Log.e("AB-Radio", "Failed to load image: " + e.getMessage());
        result = null;

      // The device ran out of memory while attempting to load the image.
      } catch (OutOfMemoryError e) {
        // Large images can exhaust memory. The error is caught so the fragment still builds, just
        // without an image.
        Log.e("AB-Radio", "Out of memory error loading image '" + id + "'");
        result = null;
      }

    // No image identifier was specified.
    } else {
      result = null;
    }

    // Return the current result to the caller.
    return result;
  }

  // This method is used by the `RadioPlayerFragment` class to create the button
  // that the user presses to activate or deactivate the audio player.
  private AudioPlayerController createPlayButton () {
    // This is null when there is no activity, for example when the fragment is detached.
    AudioPlayerController result;

    // Get the current activity, and create the play button
    // using it.
    FragmentActivity activity = getActivity();
    if (activity != null) {
      result = new AudioPlayerController (activity);
    } else {
      result = null;
    }

    // The button was successfully created.
    if (result != null) {

      // Set up the button defaults for the user interface.
      result.setButtonStyle(ButtonStyle.FILLED_CIRCLE);
      // The button size must be set before getButtonSizeInPixels is read below, since the layout
      // is built from it.
      result.setButtonSize(TextSize.LARGE);
      result.setIconColor(Color.GRAY);
      result.setOuterCircle(true);

      // Properly layout the button. Get the pixel padding.
      int padLeft = dpToPx(20);
      int padTop = dpToPx(20);
      int buttonPixels = result.getButtonSizeInPixels();

      // Layout the button using an absolute display size.
      layoutPlayButton (result, buttonPixels + (padTop * 2), buttonPixels + (padLeft * 2));
      // The padding matches the space reserved in the layout box above, so the button keeps its
      // full size.
      result.setPadding(padLeft, padTop, padLeft, padTop);
    }

    // Return the newly created button to the caller. It will be null
    // if the current activity could not be found.
    return result;
  }

  // This method is used by the `RadioPlayerFragment` class to create the
  // visualizer shown below the play button.
  private BarGraphView createVisualizer() {

    // Create the visualizer view.
    BarGraphView result = new BarGraphView (getActivity());

    // The visualizer is 120 device-independent pixels high.
    int visualizerHeight = dpToPx(120);

    // The visualizer consumes the entire width available.
    LinearLayout.LayoutParams visualizerLayout = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, visualizerHeight);
    // A fixed height keeps the visualizer from taking the weighted space given to the button
    // panel.
    result.setLayoutParams(visualizerLayout);

    // Return the newly created visualizer to the caller.
    return result;
  }

  // This internal class variable is set to the current item to play.
  // It is set when the onCreateView method is called. If this variable
  // is null, then no item is present.
  private RadioStationEntry mediaItem;

  private AssistantActivity getApp() {
    return (AssistantActivity) getHostApp();
  }

  private TextDrawer getImageLoader() {
    return getHostApp().getDataManager().getCacheManager();
  }

  private AudioController getAudioController() {
    return getApp().getTracker();
  }

  // The audio service now loaded in the app's audio controller, or null.
  private AudioService getAudioPlayer() {
    return getAudioController().getService();
  }

  // This method is used internally by the `RadioPlayerFragment` class to get
  // the image identifier of the current item.
  private String getItemId() {

    // Assume an empty result.
    String result = "";

    // Get the current item.
    RadioStationEntry item = mediaItem;

    // The item exists.
    if (item != null) {

      // Get its image identifier.
      result = StringUtils.nullToEmpty(item.getImageTarget().getUrl());
    }

    // Return a nonnull result to the caller.
    return result;
  }

  // This internal helper method is used by the `RadioPlayerFragment` class to determine
  // a new image size.
  private Rect computeImageBounds (Drawable fromDrawable) {
    // The image may use the full screen width but at most 45% of the screen height.
    int desiredWidth = getScreenWidth();
    // For example, a screen 2000 px high allows at most 900 px.
    int desiredHeight = (int) ((getScreenHeight() * 45) / 100.0);
    double actualHeight = fromDrawable.getIntrinsicHeight();
    double actualWidth  = fromDrawable.getIntrinsicWidth();
    // This is the height-to-width ratio. For example, a 400×800 image gives 2.0.
    double resizeFactor = actualHeight / actualWidth;
    // This is the height the image would need to fill the full width. For example, 1080 × 2.0 =
    // 2160.
    int newHeight = (int) (desiredWidth * resizeFactor);
    // If it is too tall, the height is capped and the width is shrunk to keep the ratio. For
    // example, 900 / 2.0 = 450.
    if (newHeight > desiredHeight) {
      desiredWidth  = (int) (desiredHeight / resizeFactor);
    } else {
      // These are the values of MATCH_PARENT and WRAP_CONTENT, so Rect.width() returns -1, which
      // layoutImage checks for.
      desiredWidth  = -1;
      desiredHeight = -2;
    }

    // Return the scaled image bounds to the caller.
    return new Rect (0, 0, desiredWidth, desiredHeight);
  }

  // This internal helper method is used by the `RadioPlayerFragment` class to get
  // the name of the current item.
  private String getItemName() {

    // Assume an empty result.
    String result = "";

    // Get the current item.
    RadioStationEntry item = mediaItem;

    // The item exists.
    if (item != null) {

      // Get its name.
      result = item.getName();
    }

    // Return a nonnull result to the caller.
    return result;
  }

  // The `newInstance` method is the preferred way to create
  // a new instance of the `RadioPlayerFragment` class.
  public static RadioPlayerFragment newInstance (String idToView) {

    // First, create a new fragment.
    RadioPlayerFragment result = new RadioPlayerFragment();

    // Then, add the identifier to its argument bundle.
    Bundle args = new Bundle();
    // The key "id" is what onCreateView reads back.
    args.putString("id", idToView);
    result.setArguments(args);

    // Return the newly created instance to the caller.
    return result;
  }

  // This internal helper method is used by this object to play or stop
  // the player dependent on its current state.
  private void togglePlayback () {

    // Stop when the audio service exists and is playing.
    AudioService service = getAudioPlayer();
    // With no service, or a paused one, this starts playback, which creates the service if needed.
    if ((service != null) && service.isPlaying()) {

      // Stop the player.
      stopPlayback();
    } else {

      // Start playing.
      startPlayback();
    }
  }

  // This internal helper method is used by this object to play the
  // current radio station.
  private void startPlayback () {

    // Get the name of the current item.
    String currentImageName = getItemName();

    // The audio is already present.
    if (getAudioPlayer() != null) {

      // Update the play button status.
      playButton.setState(PlaybackState.PLAYING, Color.GRAY);
      // The visualizer must follow the button state and is switched off again in stopPlayback.
      visualizer.setActive(true);

      // And start the sound.
      getAudioPlayer().start();

    // The audio is not present.
    } else {

      // Change the play button status to indicate the preparing state.
      playButton.setState(PlaybackState.PREPARING, Color.GRAY);

      // Use the context of this fragment.
      AudioService audio = getPlaybackManager().createPlayer(this.getContext());

      // Configure the audio service for the current item.
      // This assumes mediaItem was found in onCreateView.
      audio.addUri(mediaItem.getStreamUrl());

      // Pass the name of the current item.
      audio.setTitle(currentImageName);

      // Hand the audio service to the audio controller.
      getAudioController().setService(audio);

      // The callback is registered before prepare() so the result of the preparation reaches it.
      audio.setCallbacks(new AudioService.PlaybackCallbacks () {

        // This method is called when the audio preparation
        // is complete and sound should now be playing.
        @Override
        public void onPrepared(AudioService audioService) {

          // Update the play button status to playing.
          playButton.setState(PlaybackState.PLAYING, Color.GRAY);
          visualizer.setActive(true);

          // And start the sound.
          audioService.start();
        }

        // This method is called when an audio preparation
        // or play error has occurred.
        @Override
        public void onError(AudioService audioService, int originalAudioId, String errorMessage) {

          // Stop the actual playback of the media file and be ready to try again.
          stopPlayback();

          // Then, display the error message to the user.
          showMessage(errorMessage);
        }

      });

      // Enter the preparing state for the audio...
      audio.prepare();
    }
  }

  // This method is used by the class to position the play button properly
  // on the screen such that it is centered in its parent.
  private void layoutPlayButton (AppCompatImageButton buttonToModify, int height, int width) {

    // Get the layout parameters for the item.
    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams (height, width);

    // Modify the layout parameters such that the button is centered
    // within its parent.
    layout.setMargins(0, 0, 0, 0);
    // Zero margins and the centering rule keep the button in the middle of the relative button
    // panel.
    layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    // Change the layout
    buttonToModify.setLayoutParams(layout);
    // The icon is scaled inside the padded box without being distorted.
    buttonToModify.setScaleType(ImageView.ScaleType.FIT_CENTER);
  }

  // This internal helper method is used by the `RadioPlayerFragment` class to layout the
  // `drawable` image provided properly within the user interface.
  private void layoutImage (ImageView viewToModify, Drawable drawable) {

    // Compute the new image and get its bounds.
    Rect newBounds = computeImageBounds(drawable);

    // Get the layout parameters for the item.
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams (newBounds.width(), newBounds.height());

    // The new image will occupy the entire width.
    int shim;
    // A width of -1 is MATCH_PARENT from computeImageBounds, so only a small fixed margin is used.
    if (newBounds.width() == -1) {
      shim = 4;

    // The image will occupy only part of the available width.
    } else {
      // This centers a narrower image. For example, (1080 - 450) / 2 = 315 px on each side.
      shim = (getScreenWidth() - newBounds.width()) / 2;
    }

    // Modify the layout parameters such that the image is centered
    // horizontally.
    layout.setMargins(shim, dpToPx(16), shim, 8);

    // Change the layout
    viewToModify.setLayoutParams(layout);
  }

  /**
   * The base fragment uses this as the content area, set in onCreateView.
   */
  @Override
  protected LinearLayout getContentContainer() {
    return this.container;
  }

  // This internal helper method is used by this object to stop
  // the player.
  public void stopPlayback () {

    // Stop the audio when the audio service exists.
    AudioService service = getAudioPlayer();
    if (service != null) {
      // Stopping goes through the controller, which also owns the session's service. A stopped
      // stream must be prepared again, so the service is released and the next start creates one.
      getAudioController().stop();
      service.release();
      getAudioController().setService(null);
    }

    // Change the button icon to play so the user knows they can
    // start playing again.
    playButton.setState(PlaybackState.PAUSED, Color.GRAY);
    // The button and visualizer are reset even when there is no service, so the UI always shows
    // the stopped state.
    visualizer.setActive(false);
  }

  /**
   * This is a fixed page type identifying this fragment to the base fragment.
   */
  @Override
  public int getDefaultFragmentId() {
    return 90;
  }

  /**
   * The order below sets the panel order: image, then button area, then visualizer.
   */
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Look up the item whose identifier was passed in the argument bundle.
    Bundle args = getArguments();
    // Without arguments mediaItem stays null, so there is no image and the name is empty.
    if (args != null) {

      // Get the requested item identifier.
      String idToFind = args.getString("id");

      // Find the item to play.
      mediaItem = getApp().getAppState().getRadioStations().getStation(idToFind);
    }

    // Inflate the view hierarchy.
    LinearLayout result = (LinearLayout) inflater.inflate(LayoutIds.radio_player_fragment, container, false);

    // Let the base fragment set up the view.
    applySystemInsets(result);

    // Retrieve the linear layout which receives the following views.
    //
    // 0. Image view (optional)
    // 1. Radio player with play button
    // 2. Visualizer
    LinearLayout panel = result.findViewById(ViewIds.panelWithLinearLayout);

    // Keep the content layout of the view.
    this.container = result.findViewById(ViewIds.itemWebViews);

    // Create the properly scaled image.
    ScaledImageView image = createImageView();

    // An image for the station is available.
    if (image != null) {

      // Add it to the panel.
      panel.addView(image);
    }

    // Create a linear layout which will occupy all the remaining space.
    LinearLayout sidePanel = new LinearLayout (getActivity());
    // Zero height with weight 1 makes this panel take all the height left after the image and
    // visualizer.
    LinearLayout.LayoutParams sidePanelLayout = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    sidePanel.setLayoutParams(sidePanelLayout);
    panel.addView(sidePanel);

    // Create a relative layout to center the play button in.
    RelativeLayout buttonPanel = new RelativeLayout (getActivity());
    // The relative layout fills the side panel, so CENTER_IN_PARENT centers the button in the
    // remaining space.
    RelativeLayout.LayoutParams buttonPanelLayout = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    buttonPanel.setLayoutParams(buttonPanelLayout);
    sidePanel.addView(buttonPanel);

    // Create the play button and add it to the panel.
    playButton = createPlayButton();
    // This relies on createPlayButton returning a button, which needs an attached activity.
    buttonPanel.addView(playButton);

    // Whenever the user presses the play button, play or stop
    // the audio service dependent on its current status.
    playButton.setOnClickListener(new View.OnClickListener () {

      @Override
      public void onClick(View view) {
        // Each click toggles based on the service's current isPlaying state, not on the button
        // state.
        togglePlayback();
      }
    });

    // Create the visualizer and add it to the panel.
    visualizer = createVisualizer();
    // The visualizer is added after the side panel, so it sits at the bottom.
    panel.addView(visualizer);

    // Set the menu for the base fragment
    // and return the created view to the caller.
    buildBottomNav(MenuItemType.DEFAULT);
    // The inflated root is returned; container and panel are children inside it.
    return result;
  }

}
