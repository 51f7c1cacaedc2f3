/*
 * Abstract base that owns the reader's session and the services built around it. onCreate creates
 * the BibleSession, attaches the preferences to its settings, creates the Bridge and calls
 * initialize. It then sets the audio controller and makes the downloader the page controller. The
 * AI managers, fetch tracker and image editor helper are each built on first request and then
 * cached. getAiManager chooses between the two AI managers from the prompt provider's service on
 * every call. Getters that read the session need onCreate to have run first, because the session
 * field stays null until then.
 */
package app.datamanager;

import app.html.StringUtils;

import app.media.AppContext;
import app.media.Bridge;
import app.media.JsInterface;
import app.media.Navigator;

import app.download.AudioController;
import app.download.FetchTracker;

import app.audio.MediaItem;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.Segment;

import notification.BaseNotificationFactory;

import imaging.ImageEditorHelper;

import app.notification.NotificationScheduler;

import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;

public abstract class AssistantActivity extends AppContext {
	private Bridge bridge = null;
	private BibleSession appState = null;
	private AudioController tracker;
	/**
	 * Null until onCreate, which sets it to the page controller instance.
	 */
	private DataManager downloader = null;
	private DataManager pageController = null;
	private OpenAIManager openAiManager = null;
	private AnthropicManager anthropicManager = null;
	private ImageEditorHelper imageEditorHelper = null;
	private FetchTracker fetchTracker = null;

	private AnthropicManager getAnthropicManager() {
		if (anthropicManager == null) {
			// The provider is read only when the manager is first built; later calls return the
			// cached instance unchanged.
			var promptBuilder = getAppState().getPromptBuilder();
			var provider = promptBuilder.getProvider();

			anthropicManager = new AnthropicManager(provider);
		}
		return anthropicManager;
	}

	private OpenAIManager getOpenAiManager() {
		if (openAiManager == null) {
			var promptBuilder = getAppState().getPromptBuilder();
			var provider = promptBuilder.getProvider();

			openAiManager = new OpenAIManager(provider);

			// Reuse a stored user name, or create and store one on first use
			var prefs = getPreferences();
			// An empty stored value counts as absent. It is replaced by a generated name, which is
			// saved so later instances read it back.
			var user = prefs.getString("assistant-user", "");
			if (StringUtils.isEmpty(user)) {
				user = openAiManager.generateRandomUserName();
				var editor = prefs.edit();
				editor.putString("assistant-user", user);
				editor.apply();
			}

			openAiManager.setUser(user);
		}

		return openAiManager;
	}

	public AIManager getAiManager() {
		var promptBuilder = getAppState().getPromptBuilder();
		var provider = promptBuilder.getProvider();

		// A null provider, or any service other than ANTHROPIC, falls through to OpenAI. Each
		// manager stays cached, so switching back returns the earlier instance.
		var promptProvider = provider != null ? provider.getProviderService() : null;
		if (promptProvider == AIProviderService.ANTHROPIC) {
			return getAnthropicManager();
		}

		return getOpenAiManager();
	}

	public AudioController getTracker() { return tracker; }

	public FetchTracker getFetchTracker() {
		if (fetchTracker == null)
			fetchTracker = new FetchTracker(getPreferences());
		return fetchTracker;
	}

	/**
	 * Forgets a fetched download URL: every chapter audio item holding it loses it, so the next
	 * download asks the audio URL service again.
	 */
	public void clearDownloadUrl(String url) {
		// Does nothing before onCreate has set the session.
		if (url == null || appState == null)
			return;
		for (Document document : appState.getBooks()) {
			for (Object entry : document.getEntries()) {
				// Every entry is cast to BookDocument and every section to Segment, so any other
				// type here throws ClassCastException.
				for (Object section : ((BookDocument) entry).getSections()) {
					MediaItem mediaItem = ((Segment) section).getMain();
					// equals runs on the non-null url, so a null category never matches; the
					// comparison is exact.
					if (mediaItem != null && url.equals(mediaItem.getCategory()))
						mediaItem.setCategory(null);
				}
			}
		}
	}
	public DataManager getDownloader() { return downloader; }

	public JsInterface createJsInterface() { return new ReaderJsInterfaceBuilder(); }

	public BibleSession getAppState() { return appState; }
	public ImageEditorHelper getImageEditorHelper() {
		if (imageEditorHelper == null)
			imageEditorHelper = new ImageEditorHelper(this, getAppState());
		return imageEditorHelper;
	}

	/**
	 * Created on first use; getNavigator also returns this same instance. Synchronized, because
	 * the library-load thread and onCreate ask for it at the same time.
	 */
	public synchronized DataManager getPageController() {
		if (pageController == null)
			pageController = new DataManager(this);

		return pageController;
	}

	@Override
	protected BaseNotificationFactory createBackend() { return new NotificationScheduler(this, appState); }

	@Override
	public Bridge getBridge() { return bridge; }

	@Override
	public Navigator getNavigator() { return getPageController(); }

	@Override
	public void onCreate() {
		super.onCreate();

		appState = new BibleSession(null);
		appState.getSettings().setPreferences(getPreferences());
		setSettings(appState);

		bridge = new Bridge(this);
		// Session and bridge are both assigned before initialize runs.
		initialize();

		tracker = new AudioController();

		// The library service the fragments reach is the one page controller.
		downloader = getPageController();
	}
}
