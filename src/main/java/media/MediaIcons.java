package media;

import app.reader.R;

/**
 * Drawable resource ids of the audio and video share, play and download icons, taken from the
 * generated R.
 */
public abstract class MediaIcons {
	/**
	 * Only static ids are held here, and the class is abstract, so it is never instantiated.
	 */
	public static final int downloadIcon = R.drawable.download_icon;
	public static final int playAudioIcon = R.drawable.play_audio_icon;
	public static final int playIcon = R.drawable.play_icon;
	public static final int shareAudioIcon = R.drawable.share_audio_icon;
	public static final int shareVideoIcon = R.drawable.share_video_icon;
}
