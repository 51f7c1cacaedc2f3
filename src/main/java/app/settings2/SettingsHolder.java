package app.settings2;

import app.audio.RegexRuleList;
import app.audio.SettingList;
import app.config.ColorScheme;
import app.settings.AppConfig;
import app.settings.ConfigStore;
import app.xml.export.LayoutMode;
import app.zalnolio.MarkerMap;

/**
 * The settings of a loaded app definition. Besides what ConfigStore holds, it keeps the USFM
 * marker table, the book colours, the pane layouts, the tab types, the EPUB settings and the
 * changes applied to synchronised text. reset() fills everything with the built-in defaults
 * before the app definition is read over them.
 */
public class SettingsHolder extends ConfigStore
{
	private MarkerMap markerMap;
	private ColorScheme bookColors;
	private LayoutSettings layoutSettings;
	private LayoutMode layoutMode;
	private PageSequence tabs;
	private SettingList epubSettings;
	private RegexRuleList syncChanges;

	/**
	 * The fields stay null until reset() runs.
	 */
	public SettingsHolder( AppConfig config )
	{
		// The builder type is what isReadingApp reads later.
		setBuilderType( config );
	}

	/**
	 * Restores every setting and then applies the defaults: the main settings, the stylesheet,
	 * the colours and the USFM markers.
	 */
	@Override
	public void reset()
	{
		// The base reset runs first so the default appliers below write over fresh base settings.
		super.reset();
		markerMap = new MarkerMap();
		bookColors = new ColorScheme( "books" );
		layoutSettings = new LayoutSettings();
		// A state is made for every layout up front, so each one exists before the app definition
		// is read.
		for ( LayoutMode mode : LayoutMode.values() )
		{
			layoutSettings.getOrCreateForLayout( mode );
		}
		layoutMode = LayoutMode.SINGLE_PANE;
		tabs = new PageSequence();
		epubSettings = new SettingList();
		// The EPUB table-of-contents defaults go into the new list before the other defaults are
		// applied.
		DefaultSettings.applyEpubTocDefaults( epubSettings );
		syncChanges = new RegexRuleList();

		// These run only after every field has been replaced, as they are given this holder and
		// may use any of them.
		DefaultSettings.applyDefaultsToHost( this );
		StyleSheetDefaults.applyAll( this );
		ThemeColors.initColors( this );
		// Default markers go into the fresh map, so markers read from the app definition come
		// after them.
		markerMap.registerDefaults();
	}

	/**
	 * Applies the colours of the app's colour theme to the main colour scheme, so colours read
	 * from the app definition afterwards override them.
	 */
	@Override
	public void attachResources( ColorScheme value )
	{
		ThemeColors.applyColors( this, value );
	}

	@Override
	public int getMaxFontSizeLevel()
	{
		return getSettings().getInt( "text-size-max" );
	}

	@Override
	public int getMinFontSizeLevel()
	{
		return getSettings().getInt( "text-size-min" );
	}

	/**
	 * Reading App Builder apps are reading apps; every other kind is a scripture app.
	 */
	public boolean isReadingApp()
	{
		return getBuilderType() == AppConfig.RAB;
	}

	public boolean isScriptureApp()
	{
		return !isReadingApp();
	}

	public MarkerMap getMarkerMap()
	{
		return markerMap;
	}

	public ColorScheme getBookColors()
	{
		return bookColors;
	}

	public LayoutSettings getLayoutSettings()
	{
		return layoutSettings;
	}

	public LayoutMode getLayoutMode()
	{
		return layoutMode;
	}

	public void setLayoutMode( LayoutMode mode )
	{
		layoutMode = mode;
	}

	public PageSequence getTabs()
	{
		return tabs;
	}

	public SettingList getEpubSettings()
	{
		return epubSettings;
	}

	public RegexRuleList getSyncChanges()
	{
		return syncChanges;
	}
}
