/*
 * Builds and posts Android notifications from a NotificationBuilder config, and leaves show to
 * subclasses. The constructor stores the context and settings, then calls init, which registers a
 * message channel and a silent media-player channel on API 26 and later. build creates a builder
 * on the channel named by the config key and applies one style chosen by layout. It then adds the
 * accent color, icons, pre-channel sound, a tap intent and action buttons. notifyNow posts the
 * result only while notifications are enabled.
 */
package notification;

import app.audio.Alignment;
import app.audio.CaptionStyle;
import app.audio.LoadingStyle;
import app.audio.ProgressUnit;
import app.audio.TextEffect;
import app.html.Permissions;
import app.html.StringUtils;
import app.html.Translator;
import app.media.AppContext;
import app.media.PermissionHelper;
import app.media.TextDrawer;
import app.media.TextStyler;
import app.media2.TypefaceSet;
import app.media2.ViewUtils;
import app.reader.R;
import app.settings.ProjectSettingsBase;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BaseNotificationFactory
{
	public abstract void show();

	public boolean hasNotificationPermission()
	{
		// Both conditions must hold: notifications must be switched on for the app, and the
		// POST_NOTIFICATIONS permission must be granted.
		return areEnabled() && PermissionHelper.isPermissionGranted(getContext(), Permissions.POST_NOTIFICATIONS);
	}

	/**
	 * Runs from the constructor after both fields are assigned, so subclass overrides of
	 * createChannels or getChannelFlags run before the subclass's own fields are set.
	 */
	protected void init()
	{
		createChannels();
	}

	public void notifyNow(int id, Notification notification)
	{
		// When notifications are disabled, the notification is dropped rather than queued, and
		// only a log line records it.
		if (areEnabled())
		{
			NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());
			manager.notify(id, notification);
		}
		else
		{
			Log.i("AB-Notifications", "Unable to show notification: not enabled");
		}
	}

	private int getSmallIconRes()
	{
		// A value of 0 means no small icon is configured, so the app's default icon is used.
		int smallIcon = getAppContainer().getSmallIcon();
		return smallIcon == 0 ? getAppContainer().getDefaultIconRes() : smallIcon;
	}

	private int getActionIconRes()
	{
		return R.drawable.notification_action;
	}

	private void applyContentIntent(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		// Picture notifications open the shown media file. Every other layout reopens the main
		// activity with the config's extras under request code 0, which stays apart from the codes
		// from 100 upward used by addActions.
		builder.setContentIntent(
			config.getLayout() == LoadingStyle.PICTURE
				? createOpenFileIntent(config)
				: createPendingIntent(config.getExtras(), 0));
	}

	private void applyIcons(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		builder.setSmallIcon(getSmallIconRes());
		// For PICTURE, applyBigPicture runs earlier in build and has already set the large icon to
		// the picture, so the app icon must not overwrite it.
		boolean usePictureIcon = config.getLayout() == LoadingStyle.PICTURE;
		if (!usePictureIcon)
		{
			builder.setLargeIcon(getLargeIcon());
		}
	}

	private void applySound(NotificationCompat.Builder builder)
	{
		// From API 26 the sound comes from the notification channel and a builder sound is
		// ignored, so the sound is set only on older versions.
		boolean isSupported = isChannelSupported();
		if (!isSupported)
		{
			builder.setSound(getSoundUri());
		}
	}

	protected boolean isChannelSupported()
	{
		return Build.VERSION.SDK_INT >= 26;
	}

	protected int getChannelPriority(String channelId)
	{
		// This only takes effect on API 25 and lower, where there are no channels; every channel
		// id gets the same high priority.
		return NotificationCompat.PRIORITY_HIGH;
	}

	public Notification build(NotificationBuilder config)
	{
		// On API 26 and later the config key is the channel id, so it has to name a registered
		// channel such as "channel-message" or "channel-media-player".
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), config.getKey());
		builder.setPriority(getChannelPriority(config.getKey()));
		// Each branch sets the title, text and style; the steps after the switch apply to every
		// layout.
		switch (config.getLayout())
		{
			case PICTURE:
			{
				applyBigPicture(builder, config);
				break;
			}
			case PROGRESS:
			{
				applyProgress(builder, config);
				break;
			}
			case CUSTOM:
			{
				applyCustomView(builder, config);
				break;
			}
			default:
			{
				applyBigText(builder, config);
				break;
			}
		}
		// Tapping the notification dismisses it.
		builder.setAutoCancel(true);
		builder.setColor(getButtonColor());
		applyIcons(builder, config);
		applySound(builder);
		applyContentIntent(builder, config);
		addActions(builder, config);
		return builder.build();
	}

	protected void addActions(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		// Actions get request codes 100, 101, 102 and so on, in list order. Distinct codes keep
		// their PendingIntents separate. Otherwise, intents that differ only in extras would match
		// one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier extras.
		if (config.hasItems())
		{
			int i = 100;
			for (NotificationAction action : (List<NotificationAction>) config.getItems())
			{
				PendingIntent pendingIntent = createPendingIntent(action.getExtras(), i);
				builder.addAction(getActionIconRes(), action.getLabel(), pendingIntent);
				i++;
			}
		}
	}

	private PendingIntent createOpenFileIntent(NotificationBuilder config)
	{
		Uri uri;
		// Source precedence is video URI, then image URI, then a file path, where a video path
		// wins over an image path.
		if (config.hasVideoUri())
		{
			uri = config.getVideoUri();
		}
		else if (config.hasImageUri())
		{
			uri = config.getImageUri();
		}
		else
		{
			// Plain files are shared through a FileProvider whose authority is the package name
			// plus ".file.provider". getUriForFile throws if the file lies outside the provider's
			// configured paths.
			String authority = getContext().getApplicationContext().getPackageName() + ".file.provider";
			String path = config.hasVideoPath() ? config.getVideoPath() : config.getImagePath();
			File file = new File(path);
			uri = FileProvider.getUriForFile(getContext(), authority, file);
		}
		String mimeType = getMimeType(uri);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		// Lets the viewing app read the content URI it receives.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= 24)
		{
			// The URI is also attached as ClipData, so the read grant reaches it through the clip
			// as well.
			ClipData clipData = ClipData.newUri(getContext().getContentResolver(), "media", uri);
			intent.setClipData(clipData);
		}
		// ONE_SHOT lets the intent fire once; IMMUTABLE, added on API 23 and later, stops the
		// receiver from altering it.
		int flags = Build.VERSION.SDK_INT >= 23
			? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
			: PendingIntent.FLAG_ONE_SHOT;
		return PendingIntent.getActivity(getContext(), 0, intent, flags);
	}

	private String getMimeType(Uri uri)
	{
		String mimeType = getContext().getContentResolver().getType(uri);
		if (mimeType == null)
		{
			mimeType = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
		}
		if (mimeType == null)
		{
			mimeType = uri.toString().contains("/video/") ? "video/*" : "image/*";
		}
		return mimeType;
	}

	private void applyBigPicture(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		Bitmap bitmap;
		if (config.hasImageUri())
		{
			ContentResolver resolver = getContext().getContentResolver();
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				{
					bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, config.getImageUri()));
				}
				else
				{
					bitmap = MediaStore.Images.Media.getBitmap(resolver, config.getImageUri());
				}
			}
			catch (IOException ex)
			{
				// A failed decode leaves the bitmap null, so the notification is still built, only
				// without a picture.
				ex.printStackTrace();
				bitmap = null;
			}
		}
		else
		{
			// BitmapFactory.decodeFile returns null when the path can't be decoded, which has the
			// same result.
			bitmap = BitmapFactory.decodeFile(config.getImagePath());
		}
		// bigLargeIcon(null) hides the large icon in the expanded view so the picture isn't shown
		// twice; the collapsed view shows the picture as its large icon.
		builder.setStyle(new NotificationCompat.BigPictureStyle()
				.bigPicture(bitmap)
				.bigLargeIcon((Bitmap) null))
			.setContentTitle(config.getTitle())
			.setContentText(config.getDescription())
			.setLargeIcon(bitmap);
	}

	private void applyBigText(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		builder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(config.getDescription())
				.setBigContentTitle(config.getTitle()))
			.setContentTitle(config.getTitle())
			.setContentText(config.getDescription());
	}

	private void applyProgress(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		builder.setContentTitle(config.getTitle())
			.setContentText(config.getDescription());
		// Repeated updates under the same id alert only on the first post.
		builder.setOnlyAlertOnce(true);
		// The bar is determinate on a 0 to 100 scale, so getProgress is read as a percentage.
		builder.setProgress(100, config.getProgress(),
			false);
		// The notification stays ongoing and can't be swiped away until progress reaches 100. For
		// example, 40 keeps it pinned, while 100 leaves it dismissible and auto-cancelled on tap.
		if (config.getProgress() < 100)
		{
			builder.setOngoing(true);
		}
	}

	private void applyCustomView(NotificationCompat.Builder builder, NotificationBuilder config)
	{
		// The collapsed and expanded views share one layout and differ only in the bitmap, which
		// is rendered with collapsed set to true or false.
		RemoteViews normalView = new RemoteViews(getContext().getPackageName(), R.layout.notification_custom);
		RemoteViews expandedView = new RemoteViews(getContext().getPackageName(), R.layout.notification_custom);
		Bitmap normal = renderTextImage(config, true);
		normalView.setImageViewBitmap(R.id.notificationImage, normal);
		Bitmap expanded = renderTextImage(config, false);
		expandedView.setImageViewBitmap(R.id.notificationImage, expanded);
		builder.setCustomContentView(normalView);
		builder.setCustomBigContentView(expandedView);
		// The decorated style keeps the system header, icon and actions around the custom views.
		builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
	}

	/**
	 * The font family comes from the config background's "font-family" when that is set and
	 * non-empty; otherwise it comes from the app's body style. The bitmap is 70 percent of the
	 * screen width, for example 756 px on a 1080 px screen. Its height is the text height measured
	 * by a first drawTextLayout pass, plus 3 dp, and the second pass then draws into it.
	 */
	private Bitmap renderTextImage(NotificationBuilder config, boolean collapsed)
	{
		String fontFamily = null;
		if (config.hasBackground())
		{
			fontFamily = config.getBackground().getValue("font-family");
		}
		if (StringUtils.isEmpty(fontFamily))
		{
			fontFamily = getSettings().getApp().resolveAttribute("body", "font-family");
		}
		TypefaceSet layout = getBitmapProvider().buildTypefaceSet(getContext(), getSettings(), fontFamily);
		int paddingSize = ViewUtils.dpToPx(getContext(), 15);
		int margin = ViewUtils.dpToPx(getContext(), 2);
		CaptionStyle captionStyle = new CaptionStyle();
		captionStyle.setPaddingSize(ProgressUnit.PIXELS, paddingSize);
		captionStyle.setMargin(ProgressUnit.PIXELS, margin);
		captionStyle.setColor(-0x1000000);
		captionStyle.setAlignment(Alignment.LEFT);
		captionStyle.setEffect(TextEffect.NONE);
		captionStyle.setShadowSize(0.0f);
		captionStyle.setFontSize(ProgressUnit.PIXELS, 0.0f);
		captionStyle.setVerticalPosition(100.0f);
		double scaleFactor = 0.7;
		int screenWidth = (int)(scaleFactor * ViewUtils.getScreenWidth(getContext()));
		int screenHeight = ViewUtils.dpToPx(getContext(), 265);
		captionStyle.setScreenHeight(screenWidth);
		captionStyle.setScreenWidth(screenHeight);
		// first pass without a canvas only measures the text height
		int textHeight =
			drawTextLayout(null, captionStyle, layout, config.getTitle(), config.getDescription(),
				collapsed);
		int spacing = ViewUtils.dpToPx(getContext(), 3);
		textHeight += spacing;
		captionStyle.setScreenWidth(textHeight);
		Bitmap image = Bitmap.createBitmap(screenWidth, textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		drawTextLayout(canvas, captionStyle, layout, config.getTitle(), config.getDescription(), collapsed);
		return image;
	}

	private int drawTextLayout(Canvas canvas, CaptionStyle captionStyle, TypefaceSet layout, String title, String text,
		boolean collapsed)
	{
		// State is reset at the start of each call because the previous call leaves outlining off
		// and the font size at the title height. This way both passes lay out identically, and the
		// measured height fits the drawn text.
		captionStyle.setOutlined(true);
		captionStyle.setCaptionCount(1);
		captionStyle.setFontSize(ProgressUnit.PIXELS, 0.0f);
		int textHeight = getRenderer().drawTextBlock(canvas, captionStyle, layout, title, "");
		captionStyle.setOutlined(false);
		// The collapsed view renders the body with a caption count of 1; the expanded view uses 0.
		captionStyle.setCaptionCount(collapsed ? 1 : 0);
		// The body's font size is set to the title block's measured height in pixels.
		captionStyle.setFontSize(ProgressUnit.PIXELS, textHeight);
		// The result is the title height plus the body height.
		textHeight += getRenderer().drawTextBlock(canvas, captionStyle, layout, text, "");
		return textHeight;
	}

	/**
	 * Returns null for a null drawable. Bitmap.createBitmap throws when the intrinsic width or
	 * height is not positive, as with drawables that have no intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		Bitmap bitmap = null;
		if (drawable != null)
		{
			bitmap =
				Bitmap.createBitmap(
					drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	private int getButtonColor()
	{
		String colorValue = getSettings().getApp().resolveAttribute("ui.dialog.button", "color");
		// The dialog button color becomes the notification accent color, with a fixed fallback
		// when the attribute can't be parsed.
		return ViewUtils.parseColorOrDefault(colorValue, -0xBBBBBC);
	}

	/**
	 * Every key and value in extras is cast to String and copied as an intent extra, so non-string
	 * entries throw ClassCastException. SINGLE_TOP with CLEAR_TOP reuses a running main activity
	 * and clears the activities above it. TaskStackBuilder adds the activity's declared parent
	 * stack for Back navigation.
	 */
	public PendingIntent createPendingIntent(Map extras, int requestCode)
	{
		Intent intent = new Intent(getContext(), getActivityClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null)
		{
			Set<Map.Entry<String, String>> entries = extras.entrySet();
			for (Map.Entry entry : entries)
			{
				intent.putExtra((String)entry.getKey(), (String)entry.getValue());
			}
		}
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
		stackBuilder.addNextIntentWithParentStack(intent);
		return stackBuilder.getPendingIntent(requestCode, getPendingIntentFlags());
	}

	protected int getPendingIntentFlags()
	{
		// UPDATE_CURRENT replaces the extras of an existing matching PendingIntent; IMMUTABLE is
		// added from API 23.
		return Build.VERSION.SDK_INT >= 23
			? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			: PendingIntent.FLAG_UPDATE_CURRENT;
	}

	private Class getActivityClass()
	{
		return getAppContainer().getMainClass();
	}

	protected void createChannels()
	{
		if (isChannelSupported())
		{
			NotificationManager manager = getContext().getSystemService(NotificationManager.class);
			if (manager != null)
			{
				// Channel names come from translations, with these English defaults as the
				// fallback.
				String msgTitle = getLocalizedString("Notification_Channel_Name_Messages", "Messages");
				NotificationChannel channel =
					new NotificationChannel("channel-message", msgTitle, getChannelFlags("channel-message"));
				channel.setDescription(msgTitle);
				// Creating a channel that already exists only updates its name and description.
				// Its importance and sound stay as they were first set, so changing them here
				// doesn't reach devices that already have the channel.
				manager.createNotificationChannel(channel);
				String playTitle = getLocalizedString("Notification_Channel_Name_Media_Player", "Media Player");
				NotificationChannel mediaChannel =
					new NotificationChannel("channel-media-player", playTitle, NotificationManager.IMPORTANCE_DEFAULT);
				mediaChannel.setDescription(playTitle);
				// The media-player channel is silent.
				mediaChannel.setSound(null, null);
				manager.createNotificationChannel(mediaChannel);
			}
		}
	}

	protected int getChannelFlags(String channelId)
	{
		// The value is non-zero only on API 26 and later, where it is a channel importance level.
		return isChannelSupported() ? NotificationManager.IMPORTANCE_HIGH : 0;
	}

	protected TextStyler getBitmapProvider()
	{
		return TextStyler.INSTANCE;
	}

	private TextDrawer getRenderer()
	{
		// The data manager's cache manager serves as the text renderer used by drawTextLayout.
		return getAppContainer().getDataManager().getCacheManager();
	}

	protected AlarmManager getAlarmManager()
	{
		return (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
	}

	private int getDefaultIconRes()
	{
		return getAppContainer().getDefaultIconRes();
	}

	protected Uri getSoundUri()
	{
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}

	protected Class getReceiverClass()
	{
		return getAppContainer().getReceiverClass();
	}

	public boolean areEnabled()
	{
		// Before API 24 this can't be queried, so notifications are assumed to be enabled.
		if (Build.VERSION.SDK_INT >= 24)
		{
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
			return notificationManager.areNotificationsEnabled();
		}
		return true;
	}

	protected boolean hasReceiverClass()
	{
		return getReceiverClass() != null;
	}

	protected boolean isMediaActive()
	{
		ProjectSettingsBase settings = getSettings();
		return settings != null && settings.isOfflineMode();
	}

	protected AppContext getAppContainer()
	{
		// Casts the application object, so this throws ClassCastException unless the application
		// class is an AppContext.
		return (AppContext)getContext().getApplicationContext();
	}

	protected ProjectSettingsBase getSettings()
	{
		return settings;
	}

	protected String localize(String key)
	{
		return Translator.INSTANCE.translate(key);
	}

	/**
	 * Lookup order is a translation for the device language, then the translator's general
	 * translation, then defaultValue. A result equal to the key itself counts as missing. For
	 * example, with no "fr" entry and a general lookup that returns
	 * "Notification_Channel_Name_Messages" unchanged, the result is "Messages".
	 */
	protected String getLocalizedString(String key, String defaultValue)
	{
		String languageCode = Locale.getDefault().getLanguage();
		Translator translator = Translator.INSTANCE;
		String text = translator.hasKeyFor(key, languageCode)
			? translator.translateFor(key, languageCode)
			: "";
		if (StringUtils.isEmpty(text))
		{
			text = localize(key);
		}
		return StringUtils.isEmpty(text) || text.equals(key) ? defaultValue : text;
	}

	private final ProjectSettingsBase settings;
	public Bitmap getLargeIcon()
	{
		// Built on the first call and cached in largeIcon for later calls. A BitmapDrawable's own
		// bitmap is reused; any other drawable is rendered with drawableToBitmap.
		if (largeIcon == null)
		{
			Drawable icon = ContextCompat.getDrawable(context, getDefaultIconRes());
			if (icon instanceof BitmapDrawable)
			{
				largeIcon = ((BitmapDrawable)icon).getBitmap();
			}
			else
			{
				largeIcon = drawableToBitmap(icon);
			}
		}
		return largeIcon;
	}
	private Bitmap largeIcon;
	private final Context context;
	protected Context getContext()
	{
		return context;
	}

	public BaseNotificationFactory(Context context, ProjectSettingsBase settings)
	{
		this.context = context;
		this.settings = settings;
		init();
	}
}
