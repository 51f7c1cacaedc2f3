/*
 * Holds an app definition's configuration in one mutable object: setting strings, registries for
 * files, fonts, colours and images, preference stores and text-size state, with helpers that read
 * and interpret them. The constructor sets only the language code and timestamp. initialize,
 * reached through reset, creates most of the collections, so many getters return null, and many
 * checks dereference null, until reset has run. Colour and attribute lookups go from fontRegistry
 * rules through resolveColorValue into the resources colour scheme, keyed by the current language
 * code. Subclasses supply the font-size bounds that clamp textSize and fontSizeLevel, and
 * attachResources.
 */
package app.settings;

import android.content.SharedPreferences;

import app.audio.AccessSettings;
import app.audio.AliasList;
import app.audio.AliasListGroup;
import app.audio.AnalyticsSettings;
import app.audio.AnalyticsType;
import app.audio.DownloadPolicy;
import app.audio.EmptyPlaceholder;
import app.audio.FilesetVariantList;
import app.audio.ImageGroupList;
import app.audio.ImageSet;
import app.audio.IniFile;
import app.audio.ItemTag;
import app.audio.LicenseInfo;
import app.audio.MediaType;
import app.audio.PlacementList;
import app.audio.PreferenceStore;
import playback.RepeatMode;
import app.audio.RegexRuleList;
import app.audio.Setting;
import app.audio.SettingList;
import app.audio.TextDirection2;
import app.audio.ToggleSetting;
import app.config.ColorScheme;
import app.config.ColorValue;
import app.config.OptionList;
import app.config.ThemeColor;
import app.css.CssRule;
import app.css.StyledBase;
import app.css.StyleSheet;
import app.deeplink.BranchFeature;
import app.font.FontFaceList;
import app.html.StringUtils;
import app.keyboard.EventList;
import app.keyboard.EventType;
import app.menu.MenuItemList;
import app.storage.StorageLocation;
import app.language.FontType;
import app.language.LanguageInfo;

import java.util.Iterator;
import java.util.List;

public abstract class ConfigStore
{
	/**
	 * Holds every added file as a ThemeColor entry; getEnabledFiles filters this list and
	 * needsSizeControls counts the enabled entries.
	 */
	private OptionList files;
	/**
	 * Created on the first getButtons call and set back to null by initialize; hasExtraButtons
	 * tests it without creating it.
	 */
	private PlacementList extraButtons;
	private int fontSizeLevel;
	private String title;
	private String languageCode;
	private AccessSettings styles;
	private BranchFeature sessionStore;
	/**
	 * Created lazily by getUserPrefs and left untouched by initialize, so flags stored with
	 * setFlag survive reset, unlike those in appState.
	 */
	private PreferenceStore userPrefs;
	private PreferenceStore appState;
	/**
	 * Must be set through setPreferences before setRepeatMode is called, because that method
	 * dereferences it.
	 */
	private SharedPreferences preferences;
	private LicenseInfo fontStyles;
	private int textSize;
	private int lineSpacing;
	private long timestamp;
	private SettingList settings;
	private AnalyticsType pageSettings;
	private FontFaceList screens;
	private ImageSet imageSet;
	private ImageGroupList buttonBar;
	private AnalyticsSettings menuItems;
	private EmptyPlaceholder sharingConfig;
	private FilesetVariantList pageLayout;
	private ColorScheme resources;
	private RegexRuleList meta;
	private StyleSheet fontRegistry;
	private ToggleSetting fileRegistry;
	private IniFile prefs;
	private AliasListGroup inputButtonSets;
	private EventList audioTracks;
	private EventType displayOptions;
	private MenuItemList attributes;
	private MenuItemList styleAttributes;
	/**
	 * Like languageCode, timestamp, preferences and verseHighlightPending, this is not touched by
	 * initialize, so it keeps its value across reset.
	 */
	private AppConfig builderType;
	private boolean customViewer;
	private boolean verseHighlightPending;
	
	/**
	 * Does not call initialize, so reset must run before the collection fields are used.
	 */
	public ConfigStore()
	{
		languageCode = ThemeColor.DEFAULT_NAME;
		timestamp = 0L;
	}
	
	public DownloadPolicy getStyles()
	{
		// Reads the raw "audio-download-mode" string, which setAudioDownloadMode writes.
		return DownloadPolicy.fromValue( getSettings().getString( "audio-download-mode" ) );
	}
	
	public void setTextSize( int value )
	{
		// Clamped against the subclass font-size-level bounds, checking the maximum first and then
		// the minimum. With bounds of 10 to 30, an input of 45 becomes 30 and an input of 4
		// becomes 10.
		textSize = value;
		if ( textSize > getMaxFontSizeLevel() )
		{
			textSize = getMaxFontSizeLevel();
		}
		if ( textSize < getMinFontSizeLevel() )
		{
			textSize = getMinFontSizeLevel();
		}
	}
	
	public LicenseInfo getLicense()
	{
		return fontStyles;
	}
	
	public void setFontSizeLevel( int level )
	{
		// Uses the same clamping as setTextSize; increaseFontSize and decreaseFontSize then move
		// the level one step at a time within these bounds.
		fontSizeLevel = level;
		if ( fontSizeLevel > getMaxFontSizeLevel() )
		{
			fontSizeLevel = getMaxFontSizeLevel();
		}
		if ( fontSizeLevel < getMinFontSizeLevel() )
		{
			fontSizeLevel = getMinFontSizeLevel();
		}
	}
	
	public SettingList getSettings()
	{
		return settings;
	}
	
	public void setInputButtons( String input )
	{
		// The raw string is stored first, then inputButtonSets is cleared and rebuilt, so earlier
		// sets are dropped. The input must not be null, because trim is called on it after the
		// store.
		getSettings().setString("input-buttons",input);
		inputButtonSets.clear();
		// Each line (separated by a literal "\n") holds one set of space-separated button codes
		String[] keyLines = StringUtils.normalize( input.trim() ).split("\\\\n");
		// With the input "a b\\nc", where \\n is a literal backslash-n, the result is two sets,
		// [a, b] and [c]. Blank lines add no set.
		for(String line : keyLines) {
			line = line.trim();
			if (!line.isEmpty()) {
				AliasList keys = inputButtonSets.addAliasList();
				// Splits on single spaces, so two spaces in a row yield an empty string, which is
				// added as an empty alias.
				String[] codes = line.split( " " );
				for(String code : codes) {
					keys.addAlias(code.trim());
				}
			}
		}
	}
	
	public int getTextSize()
	{
		return textSize;
	}
	
	public void setLineSpacing( int value )
	{
		lineSpacing = value;
	}
	
	public AnalyticsType getPageSettings()
	{
		return pageSettings;
	}
	
	public void setBuilderType( AppConfig type )
	{
		builderType = type;
	}
	
	public int getFontSizeLevel()
	{
		return fontSizeLevel;
	}
	
	public void setFlag( String key, boolean value )
	{
		// Goes through the lazily created userPrefs, so it works before initialize and the flag
		// outlives reset.
		getUserPrefs().putBoolean( key, value );
	}
	
	public FontFaceList getScreens()
	{
		return screens;
	}
	
	public ItemTag getIllustrationImage()
	{
		// Depends on initialize having added the "illustration" group; findGroup can return null,
		// and hasIllustration checks for that.
		return buttonBar.findGroup( "illustration" );
	}
	
	public ImageGroupList getButtonBar()
	{
		return buttonBar;
	}
	
	public AliasListGroup getInputButtonSets()
	{
		return inputButtonSets;
	}
	
	public ToggleSetting getFileRegistry()
	{
		return fileRegistry;
	}
	
	public EventList getAudioTracks()
	{
		return audioTracks;
	}
	
	public EventType getDisplayOptions()
	{
		return displayOptions;
	}
	
	public int getLineSpacing()
	{
		return lineSpacing;
	}
	
	public int getMaxTextSize()
	{
		// These are fixed bounds; setTextSize clamps against getMinFontSizeLevel and
		// getMaxFontSizeLevel, not against these values.
		return 250;
	}
	
	public StorageLocation getStorageForMedia( String path )
	{
		// The file extension chooses the location: MP3 uses the "audio-storage-location" setting,
		// WebM uses "audio-storage-location-webm", and any other type gets APP_SPECIFIC.
		MediaType type = MediaType.fromExtension( path );
		switch ( type )
		{
			case MEDIA_MP3:
				return getAudioStorageLocation();
		
			case MEDIA_WEBM:
				return getWebmStorageLocation();
		
			default:
				return StorageLocation.APP_SPECIFIC;
		}
	}
	
	public MenuItemList getAttributes()
	{
		return attributes;
	}
	
	public int getMinTextSize()
	{
		return 100;
	}
	
	public AppConfig getBuilderType()
	{
		return builderType;
	}
	
	public PreferenceStore getAppState()
	{
		return appState;
	}

	/**
	 * The app's preferences, kept across starts; AssistantActivity hands them on.
	 */
	public SharedPreferences getPreferences()
	{
		return preferences;
	}
	
	public void setPreferences( SharedPreferences value )
	{
		preferences = value;
	}

	/**
	 * Stored by number under "repeat-mode" in the app's preferences, where the reader's
	 * getRepeatModeSetting and BibleSession.setCurrentSection read it.
	 */
	public void setRepeatMode( RepeatMode mode )
	{
		// apply stores the change in memory at once and writes it to disk asynchronously.
		preferences.edit().putInt( "repeat-mode", mode.getValue() ).apply();
	}
	
	public AccessSettings getStylesSet()
	{
		return styles;
	}
	
	public String resolveValue( CssRule rule, String name )
	{
		return resolveValueWith( rule,name,getLanguageCode() );
	}
	
	public String resolveValueWith( CssRule rule, String name, String language )
	{
		// Returns an empty string when the rule is null; otherwise the rule's value goes through
		// resolveColorValue, so a named colour becomes its '#' value and other text is
		// HTML-escaped.
		String result = "";
		if ( rule != null )
		{
			result = resolveColorValue( rule.getValue( name ),language );
		}
		return result;
	}
	
	public String resolveAttribute( String section, String name )
	{
		return resolveAttributeFor( section,name,getLanguageCode() );
	}
	
	public void addFile( String fileName )
	{
		addFileWithFlag( fileName,false );
	}
	
	public String resolveAttributeFor( String section, String name, String language )
	{
		// A missing section gives a null rule, which resolveValueWith turns into an empty string.
		CssRule rule = getFontRegistry().findRule( section );
		return resolveValueWith( rule,name,language );
	}
	
	public void addFileWithFlag( String fileName, boolean flag )
	{
		ThemeColor data = new ThemeColor( fileName );
		// The flag is stored as the entry's selected state; addFile passes false.
		data.setSelected( flag );
		files.add( data );
	}
	
	public int getIntAttribute( String section, String name )
	{
		// Returns 0 here, and "" in getStringAttribute, when fontRegistry has no rule for the
		// section.
		int result = 0;
		StyledBase data = getFontRegistry().findRule( section );
		if ( data != null )
		{
			result = data.getIntValue( name );
		}
		return result;
	}
	
	public String getStringAttribute( String section, String name )
	{
		String result = "";
		StyledBase data = getFontRegistry().findRule( section );
		if ( data != null )
		{
			result = data.getValue( name );
		}
		return result;
	}
	
	public LanguageInfo createLanguage( String language )
	{
		LanguageInfo data = new LanguageInfo( language );
		// The new language gets the INTERFACE font type and is added to fileRegistry, where
		// getCurrentFont looks it up. It also gets an ini section named "Language_" plus the code,
		// for example "Language_en".
		data.addType( FontType.INTERFACE );
		getFileRegistry().addLanguage( data );
		getPrefs().addSection( "Language_" + language );
		return data;
	}
	
	public StyleSheet getFontRegistry()
	{
		return fontRegistry;
	}
	
	public Setting putOption( String name, String value )
	{
		// input-buttons is also parsed into inputButtonSets. setInputButtons writes the setting,
		// and putSetting below stores it again and returns the Setting.
		if ( name.equals( "input-buttons" ) )
		{
			setInputButtons( value );
		}
		return settings.putSetting( name,value );
	}
	
	public PreferenceStore getUserPrefs()
	{
		if ( userPrefs == null )
		{
			userPrefs = new PreferenceStore();
		}
		return userPrefs;
	}
	
	public void reset()
	{
		// Rebuilds the collections, so earlier files, settings, styles, images and appState flags
		// are discarded.
		initialize();
	}
	
	public IniFile getPrefs()
	{
		return prefs;
	}
	
	public void decreaseFontSize()
	{
		// Steps down only while above the subclass minimum, so repeated calls stop at the bound.
		if ( fontSizeLevel > getMinFontSizeLevel() )
		{
			fontSizeLevel--;
		}
	}
	
	public StorageLocation getVideoStorageLocation()
	{
		StorageLocation result = StorageLocation.fromValue( getSettings().getString( "video-storage-location" ) );
		// Unlike the audio locations, a null from fromValue falls back to APP_SPECIFIC here.
		if ( result == null )
		{
			result = StorageLocation.APP_SPECIFIC;
		}
		return result;
	}
	
	public ImageSet getImageSet()
	{
		return imageSet;
	}
	
	public boolean hasExtraButtons()
	{
		// Tests for null itself, so asking does not create the list the way getButtons would.
		return extraButtons != null && !extraButtons.isEmpty();
	}
	
	public AnalyticsSettings getMenuItems()
	{
		return menuItems;
	}
	
	public boolean hasStyleAttributes()
	{
		return !styleAttributes.isEmpty();
	}
	
	public TextDirection2 getLayoutDirection()
	{
		return TextDirection2.fromValue( getSettings().getString( "app-layout-direction" ) );
	}
	
	public boolean isExpiryShown()
	{
		// appState is replaced by initialize, so this flag and background-audio-file-prepared are
		// lost on reset.
		return getAppState().getBoolean( "expiry-shown",false );
	}
	
	public FilesetVariantList getPageLayout()
	{
		return pageLayout;
	}
	
	public boolean hasOption( String id )
	{
		return settings.isTrue( id );
	}
	
	public StorageLocation getAudioStorageLocation()
	{
		// Passes on whatever fromValue returns, with no fallback.
		return StorageLocation.fromValue( getSettings().getString( "audio-storage-location" ) );
	}
	
	public boolean hasScreens()
	{
		return !screens.isEmpty();
	}
	
	public StorageLocation getWebmStorageLocation()
	{
		return StorageLocation.fromValue( getSettings().getString( "audio-storage-location-webm" ) );
	}
	
	public boolean hasIllustration()
	{
		ItemTag illustration = getIllustrationImage();
		// An illustration group that is missing or empty counts as no illustration.
		return illustration != null && !illustration.isEmpty();
	}
	
	public OptionList getEnabledFiles()
	{
		// Builds a new list on each call, so adding to or removing from it leaves files unchanged.
		OptionList list = new OptionList();
		Iterator iterator = files.iterator();
		while ( iterator.hasNext() )
		{
			ThemeColor file = ( ThemeColor )iterator.next();
			if ( file.isEnabled() )
			{
				list.add( file );
			}
		}
		return list;
	}
	
	public boolean hasAudioTracks()
	{
		return !audioTracks.isEmpty();
	}
	
	public PlacementList getButtons()
	{
		if ( extraButtons == null )
		{
			extraButtons = new PlacementList();
		}
		return extraButtons;
	}
	
	public boolean isFlagSet( String key )
	{
		return getUserPrefs().getBoolean( key,false );
	}
	
	public MenuItemList getStyleAttributesMap()
	{
		return styleAttributes;
	}
	
	public void increaseFontSize()
	{
		if ( fontSizeLevel < getMaxFontSizeLevel() )
		{
			fontSizeLevel++;
		}
	}
	
	public RegexRuleList getMeta()
	{
		if ( meta == null )
		{
			meta = new RegexRuleList();
		}
		return meta;
	}
	
	protected void initialize()
	{
		resources = new ColorScheme( "main" );
		files = new OptionList();
		title = "";
		styles = new AccessSettings();
		sessionStore = new BranchFeature();
		fontStyles = new LicenseInfo();
		screens = new FontFaceList();
		// Text size and font size level both start at 17, and line spacing starts at 120, the same
		// value getDefaultLineSpacing returns.
		textSize = 17;
		fontSizeLevel = 17;
		lineSpacing = 120;
		audioTracks = new EventList();
		displayOptions = new EventType();
		attributes = new MenuItemList();
		styleAttributes = new MenuItemList();
		settings = new SettingList();
		pageSettings = new AnalyticsType();
		buttonBar = new ImageGroupList();
		// Registers these image groups so findGroup lookups such as "illustration" succeed. No
		// "backgrounds" group is created here, so hasBackgroundImages is false until such a group
		// exists.
		buttonBar.addGroup( "launcher" );
		buttonBar.addGroup( "notification" );
		buttonBar.addGroup( "splash" );
		buttonBar.addGroup( "ios-launcher" );
		buttonBar.addGroup( "ios-splash" );
		buttonBar.addGroup( "illustration" );
		buttonBar.addGroup( "border" );
		buttonBar.addGroup( "drawer" );
		// extraButtons and meta are nulled rather than rebuilt; their getters recreate them on
		// demand.
		extraButtons = null;
		imageSet = new ImageSet();
		inputButtonSets = new AliasListGroup();
		menuItems = new AnalyticsSettings();
		sharingConfig = new EmptyPlaceholder();
		pageLayout = new FilesetVariantList();
		meta = null;
		fontRegistry = new StyleSheet();
		fileRegistry = new ToggleSetting();
		prefs = new IniFile();
		appState = new PreferenceStore();
		customViewer = false;
	}
	
	public abstract void attachResources( ColorScheme value );
	
	/**
	 * Subclass bounds shared by setTextSize, setFontSizeLevel, increaseFontSize and
	 * decreaseFontSize.
	 */
	public abstract int getMaxFontSizeLevel();
	
	public abstract int getMinFontSizeLevel();
	
	public ColorScheme getResources()
	{
		return resources;
	}
	
	public boolean isBackgroundAudioPrepared()
	{
		return getAppState().getBoolean( "background-audio-file-prepared",false );
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public boolean isDarkTheme()
	{
		String languageCode = getLanguageCode();
		// True only for the exact code "Dark"; the isNotEmpty test keeps a null code away from
		// equals.
		return StringUtils.isNotEmpty( languageCode ) && languageCode.equals( "Dark" );
	}
	
	public OptionList getFileList()
	{
		return files;
	}
	
	public boolean needsSizeControls()
	{
		List options = getEnabledFiles();
		// With both slider options off, two enabled files give true and one enabled file gives
		// false.
		return hasOption( "text-font-size-slider" ) || hasOption( "text-line-height-slider" ) || options.size() > 1;
	}
	
	public CssRule getStyleFor( String name )
	{
		// Builds a new CssRule from the registry rule when one exists, otherwise from the name
		// alone. Either way font-family is then set from the current font, or to "system" when
		// there is no current font.
		CssRule rule = null;
		CssRule source = getFontRegistry().findRule( name );
		if ( source == null )
		{
			rule = new CssRule( name );
		}
		else
		{
			rule = new CssRule( source );
		}
		LanguageInfo settings = getCurrentFont();
		rule.setProperty( "font-family",( settings != null ) ? settings.getFontFamily() : "system" );
		return rule;
	}
	
	// Follows named colour references until a value starting with '#' is reached
	public String resolveColorValue( String value, String language )
	{
		// Null or empty values are returned unchanged.
		if ( StringUtils.isNotEmpty( value ) )
		{
			if ( !value.startsWith( "#" ) )
			{
				// A value such as "TextColor" is looked up in resources; if its section gives
				// "#000000" that is returned, and if it gives another name, that name is resolved
				// in turn.
				ColorValue section = getResources().findSection( value );
				if ( section != null )
				{
					String newValue = section.getValue( language );
					// A section value equal to the name being resolved ends the lookup; that name
					// is then HTML-escaped below.
					if ( !newValue.startsWith( "#" ) && !newValue.equals( value ) )
					{
						value = resolveColorValue( newValue,language );
					}
					else
					{
						value = newValue;
					}
				}
			}
			// Any result not starting with '#', including a name with no section, is HTML-escaped
			// before it is returned.
			if ( !value.startsWith( "#" ) )
			{
				value = StringUtils.escapeHtml( value );
			}
		}
		return value;
	}
	
	public String getLanguageCode()
	{
		return languageCode;
	}
	
	public void setBackgroundAudioPrepared( boolean flag )
	{
		getAppState().putBoolean( "background-audio-file-prepared",flag );
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public void setTitle( String value )
	{
		title = value;
	}
	
	public LanguageInfo getCurrentFont()
	{
		// The current font is the fileRegistry entry for the language stored in prefs. It can be
		// null, a case getStyleFor handles.
		String language = getPrefs().getLanguage();
		return getFileRegistry().findLanguage( language );
	}
	
	public void setLanguageCode( String code )
	{
		languageCode = code;
	}
	
	public BranchFeature getSessionStore()
	{
		return sessionStore;
	}
	
	public void setAudioDownloadMode( DownloadPolicy mode )
	{
		// Stores the policy's value string under the key that getStyles reads.
		getSettings().setString( "audio-download-mode",mode.getValue() );
	}
	
	public int getDefaultLineSpacing()
	{
		return 120;
	}
	
	public void setExpiryShown( boolean flag )
	{
		getAppState().putBoolean( "expiry-shown",flag );
	}
	
	/**
	 * True when the app definition asks for its own web viewer (GeckoView) instead of the system one.
	 */
	public boolean isCustomViewer()
	{
		return customViewer;
	}
	
	public void setCustomViewer( boolean value )
	{
		customViewer = value;
	}

	/**
	 * Set when the reader is sent to a verse that should flash once it is shown; the reading
	 * screen clears it after highlighting.
	 */
	public boolean isVerseHighlightPending()
	{
		return verseHighlightPending;
	}
	
	public void setVerseHighlightPending( boolean value )
	{
		verseHighlightPending = value;
	}
	
	/**
	 * The colour a flashed verse fades back to: the page background of the current theme.
	 */
	public String getHighlightFadeColor()
	{
		// If resources has no "BackgroundColor" section, the name itself comes back, HTML-escaped.
		return resolveColorValue( "BackgroundColor",getLanguageCode() );
	}
	
	public boolean isQuizAudioEnabled()
	{
		return hasOption( "quiz-audio" );
	}
	
	/**
	 * True when the app definition has an image group "backgrounds" for text on image.
	 */
	public boolean hasBackgroundImages()
	{
		ItemTag backgrounds = buttonBar.findGroup( "backgrounds" );
		return backgrounds != null && !backgrounds.isEmpty();
	}
}
