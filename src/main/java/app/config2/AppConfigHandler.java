/*
 * Reads an app configuration XML document, delivered as SAX start, end and text callbacks, into
 * the project settings object given to setProject. handleStartElement creates or looks up the
 * object an element describes and keeps it in a "current" field such as video, image, style, feed
 * or audioSource. Nested elements, attributes and the text passed to handleEndElement are then
 * applied to whichever current field is set, and the end tag clears that field again. setProject
 * must be called before parsing, because startDocument reads the project and nearly every handler
 * goes through the settings it yields. setVersion supplies the version used to filter style
 * declarations. When the document ends, endDocument raises the minimum API level, disables one
 * analytics provider, rewrites stored message texts, renames access texts and merges dual bar
 * colour sections into single ones.
 */
package app.config2;

import app.audio.AccessMode;
import app.audio.AccessSettings;
import app.audio.AnalyticsConfig;
import app.audio.AnalyticsProvider;
import app.audio.Anchor;
import app.audio.BundleItem;
import app.audio.CacheScope;
import app.audio.DatabaseLocation;
import app.audio.DeviceAccessMode;
import app.audio.ExpiryType;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.IconSpec;
import app.audio.IniFile;
import app.audio.StorageMode;
import app.audio.ItemTag;
import app.audio.AttributeList;
import app.audio.NamedEntry;
import app.audio.Position;
import app.audio.DownloadSettings;
import app.audio.RegexRule;
import app.audio.RegexRuleList;
import app.audio.PreferenceStore2;
import app.audio.ResizeMode;
import app.audio.Section;
import app.audio.Labels;
import app.audio.StoragePolicy;
import app.audio.TextDirection;
import app.audio.ToggleSetting;
import app.audio.UpdateMode;
import app.audio.BundleEntry;
import app.audio.ZoomMode;

import app.config.ColorScheme;
import app.config.ColorValue;
import app.config.StyleProperty;
import app.config.ThemeColor;

import app.keyboard.NameType;
import app.keyboard.SettingEvent;
import app.keyboard.TextEvent;

import app.settings.AppConfig;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import app.css.CssRule;
import app.css.Declaration;
import app.css.StyleSheet;
import app.css.StyleType;

import app.menu.MenuConfig;
import app.menu.MenuItemList;
import app.menu.MenuItemType;

import app.font.FontFace;

import app.deeplink.BranchFeature;
import app.deeplink.LinkType;

import app.html.AnalyticsInfo;
import app.html.DateUtils;
import app.html.StringUtils;

import app.access.FormField;

import app.feed.Feed;

import app.documents.Document;

import app.onboarding.OnboardingScreen;
import app.onboarding.OnboardingScreenImage;

import app.video.InsertPosition;
import app.video.Placement;
import app.video.VideoItem;

import app.language.FontType;
import app.language.LanguageInfo;

import app.xml.XmlElementHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Subclasses must supply getMetaHandler and createColors, and may override createChanges,
 * getStylesheet, findImageTarget, findImages and createStyle to send elements to other parts of
 * the settings.
 */
public abstract class AppConfigHandler extends XmlElementHandler
{
  /**
   * Project being filled; startDocument, endDocument and many element handlers dereference it, so
   * it must be set through setProject before parsing starts.
   */
  private ProjectSettingsBase project;
  /**
   * The project's getApp() store, captured in setProject; most element handlers write into it.
   */
  private ConfigStore settings;
  /**
   * Version compared against the fromVersion and toVersion attributes of style declarations; it
   * stays empty until setVersion is called.
   */
  private String appVersion = "";
  /**
   * Video item of the open video element; readPlacement, title, thumbnail, online-url and filename
   * handling check it first, and the video end tag clears it.
   */
  private VideoItem video;
  private ColorScheme colors;
  private ColorValue color;
  /**
   * Image target of the open image element, chosen by findImageTarget; while set, handleText gives
   * it any filename text regardless of the parent element.
   */
  private IconSpec image;
  /**
   * Image group of the open images element; while set, each image element adds a new variant to it
   * instead of using a fixed image slot.
   */
  private ItemTag images;
  private MenuItemList menuItems;
  private MenuConfig menuItem;
  private Document document;
  private Feed feed;
  /**
   * Border image placement added by a border-image start tag when both pos and orient are given;
   * its URL comes from the filename text under border-image.
   */
  private app.audio.Placement borderImage;
  /**
   * Rule of the open style element; while set, style declarations go to it with version filtering
   * instead of to the open font.
   */
  private CssRule style;
  private StyleSheet styles;
  private FontFace font;
  private FormField userDetail;
  private OnboardingScreen onboardingScreen;
  private OnboardingScreenImage onboardingScreenImage;
  /**
   * Every accepted feature id is appended here, duplicates included; startDocument creates the
   * list, so addFeature fails if called before it.
   */
  private List featureNames;
  private RegexRuleList changes;
  private RegexRule change;
  /**
   * Entry that receives the text of the next translation or app-name end tag; the translation end
   * tag clears it once filled, so the same entry is not written twice.
   */
  protected BundleEntry appName;
  /**
   * Translation elements put their entries into this holder when no translation mapping is open;
   * title, link, link-id, description and list-item starts choose it.
   */
  protected BundleItem link;		// current label object if any
  private NamedEntry device;
  protected LanguageInfo writingSystem;
  private Section translationMapping;
  /**
   * Language from the most recent form or name start tag, used as the key when the matching end
   * tag stores its text.
   */
  protected String lang;
  /**
   * Type attribute of the enclosing features element, or empty outside one; addFeature routes each
   * feature by it.
   */
  private String featureType;
  /**
   * Format attribute of a filename element inside a font, applied as the font style when the
   * filename text arrives.
   */
  private String formatPattern;
  /**
   * True between the security start and end tags; while true, style sheets, features, translation
   * mappings and key elements go to the styles set.
   */
  private boolean securityEnabled;
  /**
   * True only inside an interface-languages element; writing systems are looked up or created only
   * while it holds.
   */
  protected boolean interfaceLanguagesEnabled;
  private boolean obfuscated;
  /**
   * Reset to 0 at each interface-languages start, so writing systems are reinserted into the
   * registry in the order they appear in the document.
   */
  private int nextIndex;                      // language order index
  private TextEvent keyboard;
  private SettingEvent lexicalModel;
  protected AnalyticsConfig analyticsProvider;
  protected IniFile translationMappings;
  /**
   * Snapshot taken in startDocument; when the project already has pending uploads,
   * onboarding-screen elements add no screens.
   */
  private boolean uploadsPending;
  /**
   * Audio source of the open audio-source element; name, key, access-methods and child elements
   * such as folder or address apply to it.
   */
  private FilesetVariant audioSource;

  /**
   * Matches up to three dot-separated numeric groups, each possibly empty; for example "2.5"
   * yields the groups "2", "5" and "".
   */
  private final Pattern versionPattern = Pattern.compile("([0-9]*)[.]?([0-9]*)[.]?([0-9]*)", 0);

  /**
   * Leaves featureNames null and the project unset; setProject and then startDocument must run
   * before any element is handled.
   */
  public AppConfigHandler()
  {
    analyticsProvider = null;
    lang = "";

    featureType = "";
    audioSource = null;
    borderImage = null;
    change = null;
    changes = null;
    colors = null;
    color = null;
    device = null;
    document = null;
    feed = null;
    font = null;
    formatPattern = null;
    image = null;
    images = null;
    interfaceLanguagesEnabled = false;
    keyboard = null;
    lexicalModel = null;
    menuItem = null;
    menuItems = null;
    onboardingScreen = null;
    onboardingScreenImage = null;
    obfuscated = false;
    style = null;
    styles = null;
    securityEnabled = false;
    translationMapping = null;
    translationMappings = null;
    userDetail = null;
    video = null;
    writingSystem = null;

    appName = null;
    link = null;
  }

  /**
   * Adds a new item to the active projects on every video element, even when id and src are
   * absent; width and height are applied only as a pair and must be decimal integers, or
   * Integer.parseInt throws NumberFormatException.
   */
  private void readVideo(Attributes attrs)
  {
    video = getProject().getActiveProjects().addNew();

    String id = attrs.getValue("id");
    if (id != null)
    {
      video.setId(id);
    }

    String src = attrs.getValue("src");
    if (src != null)
    {
      video.setSource(src);
    }

    String width = attrs.getValue("width");
    String height = attrs.getValue("height");
    if ((width != null) && (height != null))
    {
      video.setWidth(Integer.parseInt(width));
      video.setHeight(Integer.parseInt(height));
    }
  }

  /**
   * Runs last in endDocument, after all colour sections and style rules have been read.
   */
  private void mergeColors()
  {
  /*
  If the ActionBarTopColor gradient is being used,
  move the colors from those sections to the newly defined sections
  and disable the unused sections.
   */
    ColorScheme colors = settings.getResources();
    // These are the CSS rules whose declarations may still name the old top colour and must be
    // renamed before that section is removed.
    ArrayList fonts = settings.getFontRegistry();

    ColorValue colorMap = colors.findSection("ActionBarTopColor");	// apply merge logic
    if (colorMap != null)
    {
      ColorValue dst = colors.findSection("PrimaryColor");
      if (dst != null)
      {
        dst.mergeFrom(colorMap);
      }

      // Every entry of the action bar section gets the value "PrimaryColor", so it points at the
      // section that now holds the merged colours.
      ColorValue srcMap = colors.findSection("ActionBarColor");
      if (srcMap != null)
      {
        Iterator itr = srcMap.getEntries().iterator();
        while (itr.hasNext())
        {
          ((StyleProperty)itr.next()).setValue("PrimaryColor");
        }
      }

      for (Iterator j = fonts.iterator(); j.hasNext(); )
      {
        CssRule rule = (CssRule)j.next();
        ArrayList decls = rule.getDeclarations();
        for (Iterator itr = decls.iterator(); itr.hasNext(); )
        {
          Declaration decl = (Declaration)itr.next();
          if (decl.getProperty().equals("ActionBarTopColor"))
          {
            decl.setProperty("PrimaryColor");
          }
        }
      }

      // Removed only after its colours were merged and every reference to it was redirected.
      colors.remove(colorMap);
    }

    // The bottom gradient section is dropped without merging anything.
    colorMap = colors.findSection("ActionBarBottomColor");	// disable feature
    if (colorMap != null)
    {
      colors.remove(colorMap);
    }

    // The audio bar top colours merge into AudioBarColor only when that section exists; the top
    // section is removed in either case.
    colorMap = colors.findSection("AudioBarTopColor");		// apply merge logic
    if (colorMap != null)
    {
      ColorValue dst = colors.findSection("AudioBarColor");
      if (dst != null)
      {
        dst.mergeFrom(colorMap);
      }

      colors.remove(colorMap);
    }

    colorMap = colors.findSection("AudioBarBottomColor");	// disable feature
    if (colorMap != null)
    {
      colors.remove(colorMap);
    }
  }

  /**
   * Overwrites a translation only when one exists for that language and contains searchString; the
   * check is case-sensitive, so for the English entry only "internet" in lower case triggers the
   * replacement.
   */
  private void replaceTranslationIfContains(IniFile ini, String section, String lang, String searchString, String newText)
  {
    String value = ini.getValue(section, lang);
    if ((value != null) && (value.contains(searchString)))
    {
      ini.setValue(lang, section, newText);
    }
  }

  /**
   * Runs in endDocument after applySignInMessages; each rename happens only when the old section
   * is present, so running it on an already updated project changes nothing.
   */
  private void fixAccessTexts()
  {
    // fix new text in existing projects
    AccessSettings stylesSet = settings.getStylesSet();
    IniFile ini = stylesSet.getRegistry();
    Section section = ini.findSection("Access_Generate_Title");
    if (section != null)
    {
      section.setName("Access_Add_User_Title");
    }

    section = ini.findSection("Access_Generate_Info");
    if (section != null)
    {
      section.setName("Access_Add_User_Message_Top");
    }

    // Projects whose device mode is REGISTER or CODE_REQUIRED get the top-level database path as a
    // default; a users-database-path that is already set is kept.
    if (((stylesSet.getDeviceMode() == DeviceAccessMode.REGISTER) || (stylesSet.getDeviceMode() == DeviceAccessMode.CODE_REQUIRED))
        && !stylesSet.getSettings().hasSetting("users-database-path"))
    {
      stylesSet.getSettings().putSetting("users-database-path", DatabaseLocation.TOP_LEVEL.getLabel());
    }
  }

  /**
   * Does nothing when type is empty or does not map to a known provider; analyticsProvider then
   * keeps its previous value, which is null once an earlier provider's end tag has been seen, so
   * parameters inside an unknown provider are dropped.
   */
  private void readAnalyticsProvider(Attributes attrs)
  {
    String id = attrs.getValue("id");
    String type = attrs.getValue("type");
    String label = attrs.getValue("name");

    // The new provider config becomes the target for nested analytics-parameter elements until its
    // end tag clears it.
    if (StringUtils.isNotEmpty(type))
    {
      AnalyticsProvider provider = AnalyticsProvider.fromKey(type);
      if (provider != null)
      {
        analyticsProvider = settings.getMenuItems().getProviders().addConfig(provider);
        analyticsProvider.setLabel(label);
        analyticsProvider.setName(id);
      }
    }
  }

  /**
   * An empty type leaves audioSource untouched, so nested elements and the end tag act on whatever
   * it held before.
   */
  private void readAudioSource(Attributes attrs)
  {
    String id = attrs.getValue("id");
    String type = attrs.getValue("type");
    String primary = attrs.getValue("default");

    if (StringUtils.isNotEmpty(type))
    {
      FilesetKind fileType = FilesetKind.fromKey(type);
      // Without an id a new source of the given kind is added and marked primary; with an id an
      // existing source with that id is reused or a new one is added, and primary changes only
      // when a default attribute is given.
      if (StringUtils.isEmpty(id))
      {
        audioSource = settings.getPageLayout().addOfKind(fileType);
        audioSource.setPrimary(true);
      }
      else
      {
        audioSource = settings.getPageLayout().findByFilesetId(id);
        if (audioSource == null)
        {
          audioSource = settings.getPageLayout().addVariant(id);
        }
        audioSource.setKind(fileType);
        if (StringUtils.isNotEmpty(primary))
        {
          audioSource.setPrimary(Boolean.parseBoolean(primary));
        }
      }

      if (audioSource != null)
      {
        // The label counts the sources after any addition, so a source added when two exist
        // becomes "Source 3"; a later name element can replace it.
        audioSource.setLabel("Source " + settings.getPageLayout().size());
        // Download and FCBH sources allow only the download mode; a nested access-methods element
        // can still replace the mode list.
        if ((fileType == FilesetKind.DOWNLOAD) || (fileType == FilesetKind.FCBH))
        {
          audioSource.getModes().clear();
          audioSource.getModes().add(AccessMode.DOWNLOAD);
        }
      }
    }
  }

  /**
   * When findImageTarget finds no target the attributes are ignored and image stays null.
   */
  private void readImage(Attributes attrs)
  {
    image = findImageTarget();
    if (image != null)
    {
      String width = attrs.getValue("width");
      String height = attrs.getValue("height");
      String zoom = attrs.getValue("zoom");
      // Width and height are applied only as a pair and go through Integer.parseInt, so they must
      // be decimal integers.
      if ((width != null) && (height != null))
      {
        image.setWidth(Integer.parseInt(width));
        image.setHeight(Integer.parseInt(height));
      }

      if (zoom != null)
      {
        ZoomMode zoomMode = ZoomMode.fromValue(zoom);
        image.setZoomMode(zoomMode);
      }

      String resizing = attrs.getValue("resizing");
      if (resizing != null)
      {
        ResizeMode mode = ResizeMode.fromValue(resizing);
        image.setResizeMode(mode);

        // The resizing-width value is stored as the DPI only when the resizing mode is custom; it
        // is ignored for other modes.
        if (mode == ResizeMode.CUSTOM_RESIZING)
        {
          String resizingWidth = attrs.getValue("resizing-width");
          if (resizingWidth != null)
          {
            image.setDpi(StringUtils.toInt(resizingWidth));
          }
        }
      }
    }
  }

  /**
   * A placement needs both pos and ref; an open video takes it before an open image, and with
   * neither open it is dropped. The caption may be null.
   */
  private void readPlacement(Attributes attrs)
  {
    String pos = attrs.getValue("pos");
    String ref = attrs.getValue("ref");
    String caption = attrs.getValue("caption");
    if ((pos != null) && (ref != null))
    {
      InsertPosition position = InsertPosition.fromValue(pos);
      Placement placement = null;

      if (video != null)
      {
        placement = video.getPlacements().addPlacement(position, ref);
      }
      else if (image != null)
      {
        placement = image.getExtras().addPlacement(position, ref);
      }

      if (placement != null)
      {
        placement.setCaption(caption);
      }
    }
  }

  /**
   * Declarations without both property and value are skipped; when neither a style nor a font is
   * open they are ignored.
   */
  private void readStyleDeclaration(Attributes attrs)
  {
    String name, value;

    name = attrs.getValue("property");
    value = attrs.getValue("value");
    if ((name == null) || (value == null))		// invalid entries
    {
      return;
    }

    if (style != null)				// for cascading style sheet?
    {
      boolean included = true;

      String toVersion = attrs.getValue("toVersion");	// is it valid for this version?
      String fromVersion = attrs.getValue("fromVersion");

      // Inclusive range check: a negative comparison with fromVersion or a positive one with
      // toVersion excludes the declaration, and when fromVersion already excludes it toVersion is
      // not compared.
      String version = appVersion;

      if (fromVersion != null)
      {
        int result = StringUtils.compareVersions(version, fromVersion, versionPattern);
        if (result < 0)
        {
          included = false;
        }
      }

      if (included && (toVersion != null))
      {
        int result = StringUtils.compareVersions(version, toVersion, versionPattern);
        if (result > 0)
        {
          included = false;
        }
      }

      if (included)
      {
        style.setProperty(name, value);
      }
      // The dirty flag is cleared after every declaration, including one excluded by version, so
      // setting properties while loading does not leave the rule marked as changed.
      style.setDirty(false);
    }
    else if (font != null)
    {
      font.setProperty(name, value);
    }
  }

  /**
   * A style without a name attribute gets no rule from createStyle, and declarations inside it
   * then go to an open font, if any.
   */
  private void readStyle(Attributes attrs)
  {
    String id = attrs.getValue("name");
    String source = attrs.getValue("category");
    String type = attrs.getValue("type");

    // Inside a security element, rules go to the styles set's document sheet instead of the sheet
    // chosen by the enclosing styles element.
    StyleSheet styles = securityEnabled ? settings.getStylesSet().getDocuments() : this.styles;
    style = createStyle(id, styles);

    if (StringUtils.isNotEmpty(source))		// ensure correct source category for styles
    {
      style.setOrigin(source);
    }

    if (StringUtils.isNotEmpty(type))
    {
      style.setStyleType(StyleType.fromName(type));
    }
  }

  /**
   * Chooses the label holder that following translation elements fill: an open user detail first,
   * then an open menu item, then the onboarding screen part named by the type attribute. An
   * unknown or missing type leaves link unchanged.
   */
  private void readTitle(Attributes attrs)
  {
    if (userDetail != null)
    {
      link = userDetail.getTitle();
    }
    else if (menuItem != null)
    {
      link = menuItem.getTitles();
    }
    else if (onboardingScreen != null)
    {
      String type = attrs.getValue("type");
      if (type != null)
      {
        switch (type)
        {
          case "top-title":
            link = onboardingScreen.getTopTitle();
            break;
          case "top-subtitle":
            link = onboardingScreen.getTopSubtitle();
            break;
          case "bottom-title":
            link = onboardingScreen.getBottomTitle();
            break;
          case "bottom-subtitle":
            link = onboardingScreen.getBottomSubtitle();
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Called from endDocument; it works on the preference translations of the project's getApp()
   * store, which setProject also stored as settings.
   */
  protected void applySignInMessages()
  {
    ConfigStore config = project.getApp();

    // add language if values found for new custom texts
    IniFile ini = config.getPrefs();
    // Creates the "custom" language in the file registry only when the preferences hold "custom"
    // texts and the registry lacks that language, so it is never created twice.
    if (ini.hasLanguage("custom") && !settings.getFileRegistry().hasLanguage("custom"))
    {
      settings.createLanguage("custom");
    }

    ini = config.getPrefs();
    // Two obsolete message sections are dropped from the preferences.
    ini.removeSection("Language_hin");
    ini.removeSection("Looking_For_File_On_Device");

    // Each error message that mentions "internet" in English, or "Internet" in French, is replaced
    // by a fixed text; messages without that word keep their own text.
    replaceTranslationIfContains(ini, "Account_Message_Sign_In_Error", "en", "internet", "Sorry, we were unable to sign you in.");
    replaceTranslationIfContains(ini, "Account_Message_Sign_In_Error", "fr", "Internet", "DÃ©solÃ©, nous n'avons pas pu vous connecter.");

    replaceTranslationIfContains(ini, "Account_Message_Sign_Up_Error", "en", "internet", "Sorry, we were unable to sign you up.");
    replaceTranslationIfContains(ini, "Account_Message_Sign_Up_Error", "fr", "Internet", "DÃ©solÃ©, nous n'avons pas pu vous inscrire.");

    replaceTranslationIfContains(ini, "Account_Message_Change_Profile_Error", "en", "internet", "Sorry, we were unable to change your profile.");
    replaceTranslationIfContains(ini, "Account_Message_Change_Profile_Error", "fr", "Internet", "DÃ©solÃ©, nous n'avons pas pu modifier votre profil.");

    replaceTranslationIfContains(ini, "Account_Message_Delete_Account_Error", "en", "internet", "Sorry, we were unable to delete your account.");
    replaceTranslationIfContains(ini, "Account_Message_Delete_Account_Error", "fr", "Internet", "DÃ©solÃ©, nous n'avons pas pu supprimer votre compte.");
  }

  @Override
  public void endDocument()
  {
    // The base class finishes first, before these fixes read the parsed values.
    super.endDocument();

    ProjectSettingsBase config = getProject();
    AnalyticsInfo features = config.getFeatures();

    // if enabled analytics features, set SDK to support that level
    int featureLevel = features.getRequiredApiLevel();
    // Only raises the level: with a minimum of 19 and features that need 21 the minimum becomes
    // 21, while a minimum of 24 stays 24.
    if (config.getMinApiLevel() < featureLevel)
    {
      config.setMinApiLevel(featureLevel);
    }

    // fixup settings
    if (!project.isReadOnly())
    {
      ArrayList providers = settings.getMenuItems().getProviders();
      for (Iterator itr = providers.iterator(); itr.hasNext(); )
      {
        AnalyticsConfig analytics = (AnalyticsConfig)itr.next();
        if (analytics.getProvider() == AnalyticsProvider.FCBH_DIGEST)
        {
          analytics.disable();
        }
      }
    }

    // Runs after all elements are read, so the fixes see the full document; mergeColors goes last.
    applySignInMessages();
    fixAccessTexts();
    mergeColors();		// merge up dual action bar gradient colors
  }

  /**
   * An existing language is removed and reinserted at nextIndex, while an unknown code gets a new
   * entry typed as an interface language; either way nextIndex advances, so "en" then "fr" end up
   * at positions 0 and 1.
   */
  protected LanguageInfo getOrCreateWritingSystem(String code)
  {
    LanguageInfo writingSystem;
    ToggleSetting fileRegistry = settings.getFileRegistry();

    writingSystem = fileRegistry.findLanguage(code);
    if (writingSystem == null)
    {
      writingSystem = new LanguageInfo(code);
      writingSystem.addType(FontType.INTERFACE);	// new entries are interface languages
    }
    else
    {
      fileRegistry.remove(writingSystem);
    }
    fileRegistry.insertLanguage(nextIndex, writingSystem);
    nextIndex++;

    return writingSystem;
  }

  /**
   * Returns null outside an interface-languages element, leaving readWritingSystem with no current
   * writing system, so later traits and features fall back to other targets.
   */
  protected LanguageInfo findOrCreateWritingSystem(String code, EnumSet types)
  {
    LanguageInfo ws = null;
    if (interfaceLanguagesEnabled)
    {
      ws = getOrCreateWritingSystem(code);
    }

    return ws;
  }

  /**
   * Callers check that writingSystem is set; ids are matched without regard to case and unknown
   * ids are ignored.
   */
  protected void applyTrait(String id, String value)
  {
    if (id.equalsIgnoreCase("text-direction"))
    {
      TextDirection direction = TextDirection.fromValue(value);
      writingSystem.setTextDirection(direction);
    }
    else if (id.equalsIgnoreCase("font-relative-size"))
    {
      // The relative size goes through StringUtils.toInt before it is stored.
      int fontSize = StringUtils.toInt(value);
      writingSystem.setFontRelativeSize(fontSize);
    }
    else if (id.equalsIgnoreCase("keyboard-id"))
    {
      writingSystem.setKeyboardId(value);
    }
  }

  /**
   * A null or empty id is ignored entirely, while any other id is recorded in featureNames before
   * routing, even when no target then takes it.
   */
  protected void addFeature(String id, String value)
  {
    if (!StringUtils.isNotEmpty(id))
    {
      return;
    }

    featureNames.add(id);
    // Main features become top-level options whatever the security state.
    if (featureType.equals("main"))
    {
      settings.putOption(id, value);
      return;
    }

    // falls through to the later checks when there is no current writing system
    if (featureType.equals("writing-system") && (writingSystem != null))
    {
      writingSystem.getFeatures().putSetting(id, value);
      return;
    }

    if (featureType.equals("firebase"))
    {
      settings.getPageSettings().getDependencies().putSetting(id, value);
      return;
    }

    if (featureType.equals("onboarding-screen") && (onboardingScreen != null))
    {
      onboardingScreen.getFeatures().putSetting(id, value);
      return;
    }

    if (featureType.equals("onboarding"))
    {
      project.getPendingUploads().getFeatures().putSetting(id, value);
      return;
    }

    // A feature matching none of the typed targets is stored only inside a security element, and
    // dropped otherwise.
    if (securityEnabled)
    {
      settings.getStylesSet().getSettings().putSetting(id, value);
    }
  }

  protected void readFileAttributes(Attributes attrs)
  {
    if (font != null)
    {
      formatPattern = attrs.getValue("format");
    }

    if (document != null)
    {
      obfuscated = StringUtils.toBoolean(attrs.getValue("obfuscated"), false);
    }
  }

  /**
   * Inside a security element the styles set's registry is used and defaultLang is ignored;
   * otherwise the preference translations are used, with their language set when defaultLang is
   * given.
   */
  protected void readTranslationMappings(String defaultLang)
  {
    if (securityEnabled)
    {
      translationMappings = settings.getStylesSet().getRegistry();
      return;
    }

    translationMappings = settings.getPrefs();
    if (defaultLang != null)
    {
      translationMappings.setLanguage(defaultLang);
    }
  }

  /**
   * Type codes are matched as substrings of the types attribute, so one attribute can name several
   * types; a null language code leaves writingSystem unchanged.
   */
  protected void readWritingSystem(String languageCode, String types, boolean enabled)
  {
    if (languageCode != null)
    {
      EnumSet typeSet = EnumSet.noneOf(FontType.class);
      if (types != null)
      {
        FontType type = FontType.VERNACULAR;
        if (types.contains(type.getCode()))
        {
          typeSet.add(type);
        }

        type = FontType.GLOSS;
        if (types.contains(type.getCode()))
        {
          typeSet.add(type);
        }

        type = FontType.INTERFACE;
        if (types.contains(type.getCode()))
        {
          typeSet.add(type);
        }
      }

      // Outside interface languages this sets writingSystem to null, so the enabled flag is not
      // applied.
      writingSystem = findOrCreateWritingSystem(languageCode, typeSet);
      if (writingSystem != null)
      {
        writingSystem.setEnabled(enabled);
      }
    }
  }

  /**
   * Handles filename text, dispatched on the parent element; each branch returns, so the first
   * match wins.
   */
  protected void handleText(String text)
  {
    String target = getParentElement();
    if (target.equals("font"))
    {
      if (font != null)
      {
        font.setNormalizedFamily(text);
        font.setStyle(formatPattern);
      }
      return;
    }

    if (target.equals("about"))
    {
      project.getStrings().setBody(text);
      return;
    }

    if (target.equals("border-image") && (borderImage != null))
    {
      borderImage.setUrl(text);
      return;
    }

    if (target.equals("document"))
    {
      document.setFilename(text, obfuscated);
      return;
    }

    if (target.equals("expiry"))
    {
      settings.getLicense().setMessage(text);
      return;
    }

    if (target.equals("feed") && (feed != null))
    {
      feed.setSourcePath(text);
      return;
    }

    if (target.equals("keyboard") && (keyboard != null))
    {
      keyboard.setName(text);

      // Keyboard file names ending in "js" are also recorded as the script file name.
      if (StringUtils.hasExtension(text, "js"))
      {
        keyboard.setJsFileName(text);
      }
      return;
    }

    // Any open image takes the text whatever the parent, so this check comes before lexical-model
    // and video; the path is normalized first.
    if (image != null)
    {
      image.setUrl(StringUtils.normalizePath(text));
      return;
    }

    if (target.equals("lexical-model") && (lexicalModel != null))
    {
      lexicalModel.setName(text);
      return;
    }

    if (target.equals("video"))
    {
      if (video != null)
      {
        video.setFilename(text);
      }
    }
  }

  /**
   * A null type, as passed when fromCode cannot map the attribute, selects SAB.
   */
  protected void setAppType(AppConfig type)
  {
    if (type != null)
    {
      settings.setBuilderType(type);
      return;
    }

    settings.setBuilderType(AppConfig.SAB);
  }

  /**
   * Most cases clear the current field of the element that ends, so following siblings cannot
   * attach to a closed object; tags without a case go to handleOtherEndElement.
   */
  @Override
  protected void handleEndElement(String target, String text)
  {
    ElementTag elementType = ElementTag.fromTag(target);
    switch (elementType)
    {
      case ANALYTICS_PROVIDER:
        analyticsProvider = null;
        break;
      case AUDIO_SOURCE:
        audioSource = null;
        break;
      case APK_FILENAME:
        project.setFileName(text);
        break;
      case IPA_FILENAME:
        project.setIpaFilename(text);
        break;
      case CHANGE:
        change = null;
        break;
      case COLOR:
        color = null;
        break;
      case COLORS:
        colors = null;
        break;
      case DESCRIPTION:
        // Description text sets the open style's scope; with no style open the text is ignored,
        // though the start tag may have pointed link at a user detail.
        if (style != null)
        {
          style.setScope(text);
        }
        break;
      case DEVICE:
        device = null;
        break;
      case DOCUMENT:
        document = null;
        break;
      case FEATURES:
        // Resets the routing type so features outside a features element are not filed under the
        // last type.
        featureType = "";
        break;
      case FEED:
        feed = null;
        break;
      case FILENAME:
        handleText(text);
        break;
      case FONT:
        font = null;
        break;
      case IMAGE:
        // A locked image keeps its URL. An unlocked one takes non-empty text as its normalized
        // path, and when the text is empty and the image belongs to a group it is removed from
        // that group.
        if (image != null)
        {
          if (!image.isLocked())
          {
            if (StringUtils.isNotEmpty(text))
            {
              image.setUrl(StringUtils.normalizePath(text));
            }
            else if (images != null)
            {
              images.remove(image);		// no file given for a new image
            }
          }
          image = null;
        }
        break;
      case IMAGES:
        images = null;
        // Clearing image too keeps a later image outside any group from reusing this target.
        image = null;
        break;
      case INTERFACE_LANGUAGES:
        interfaceLanguagesEnabled = false;
        break;
      case KEYBOARD:
        keyboard = null;
        break;
      case LEXICAL_MODEL:
        lexicalModel = null;
        break;
      case LINK:
      case LINK_ID:
        link = null;
        break;
      case MENU_ITEMS:
        menuItems = null;
        break;
      case MENU_ITEM:
        menuItem = null;
        break;
      case NAME:
        // Text inside a change is a replacement for the language from the name start tag;
        // otherwise it becomes the label of the open audio source.
        if (change != null)
        {
          change.addReplacement(lang, text);
        }
        else if (audioSource != null)
        {
          audioSource.setLabel(text);
        }
        break;
      case ONBOARDING:
        break;
      case ONBOARDING_SCREEN:
        onboardingScreen = null;
        break;
      case ONBOARDING_SCREEN_IMAGE:
        onboardingScreenImage = null;
        break;
      case SECURITY:
        securityEnabled = false;
        break;
      case STYLE:
        style = null;
        break;
      case TRANSLATION:
        // Sets the translation text and clears the target, so a second translation end tag cannot
        // overwrite it.
        if (appName != null)
        {
          appName.setValue(text);
          appName = null;
        }
        break;
      case TRANSLATION_MAPPING:
        translationMapping = null;
        break;
      case TRANSLATION_MAPPINGS:
        translationMappings = null;
        break;
      case TITLE:
        // Title text goes to the first open item among video, document and feed; link is cleared
        // whichever was used.
        if (video != null)
        {
          video.setTitle(text);
        }
        else if (document != null)
        {
          document.setTitle(text);
        }
        else if (feed != null)
        {
          feed.setTitle(text);
        }
        link = null;
        break;
      case USER_DETAIL:
        userDetail = null;
        break;
      case VIDEO:
        video = null;
        break;
      case THUMBNAIL:
        if (video != null)
        {
          video.setThumbnail(text);
        }
        break;
      case WRITING_SYSTEM:
        writingSystem = null;
        break;
      case IPA_CONTAINER_AUDIO:
        project.setShowSplash(Boolean.parseBoolean(text));
        break;
      case IPA_APP_TYPE:
        StorageMode appType = StorageMode.fromValue(text);
        project.setSharingMode(appType);
        break;
      case IPA_CONTAINER_URL:
        project.setIpaContainerUrl(text);
        break;
      case IPA_ASSET_FILENAME:
        project.setIpaAssetFilename(text);
        break;
      case IPA_BUNDLE_ID:
        project.setIpaBundleId(text);
        break;
      case DISPLAY_NAME:
        if (font != null)
        {
          font.setDisplayName(text);
        }
        else if (userDetail != null)
        {
          userDetail.setTitle(text);
        }
        break;
      case KEY:
        // Key text is the audio source version, the device id inside security, or an extra project
        // item, in that order of preference.
        if (audioSource != null)
        {
          audioSource.setVersion(text);
        }
        else if (getParentElement().equals("security"))
        {
          settings.getStylesSet().setDeviceId(text);
        }
        else
        {
          project.getExtraItems().add(text);
        }
        break;
      case PWA_APP_STORE_LINK:
        project.getManifest().setHint(text);
        break;
      case PWA_DESCRIPTION:
        project.getManifest().setCaption(text);
        break;
      case PWA_PLAY_LINK:
        project.getManifest().setTooltip(text);
        break;
      case PWA_SUB_DIRECTORY:
        project.getManifest().setPrefix(text);
        break;
      case URL:
        if (feed != null)
        {
          feed.setLink(text);
        }
        break;
      default:
        handleOtherEndElement(target, text);
        break;
    }
  }

  /**
   * Checked in order, and each match returns, so a tag handled earlier cannot reach the
   * parent-based groups below.
   */
  private void handleOtherEndElement(String target, String text)
  {
    // Text goes to the entry opened by the app-name start tag, which is keyed by lang or
    // "default".
    if (target.equals("app-name") && (appName != null))
    {
      appName.setValue(text);
      return;
    }

    if (target.equals("api-key"))
    {
      settings.getPageSettings().setBuildVariant(text);
      return;
    }

    if (target.equals("database-filename"))
    {
      project.setDownloadUrl(text);
      return;
    }

    // A pin counts only directly inside security; elsewhere it falls through to the remaining
    // checks.
    if (target.equals("pin") && getParentElement().equals("security"))
    {
      settings.getStylesSet().setStoredCode(text);
      return;
    }

    if (target.equals("find"))
    {
      if (getParentElement().equals("change") && (change != null))
      {
        // Only these two entities are converted; "&lt;b&gt;" becomes "<b>".
        String find = text.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        change.setPattern(find);
      }
      return;
    }

    if (target.equals("font-name"))
    {
      if (font != null)
      {
        font.setFullName(text);
      }
      return;
    }

    if (target.equals("font-family"))
    {
      if (writingSystem != null)
      {
        writingSystem.setFontFamily(text);
      }
      return;
    }

    if (target.equals("form"))
    {
      if (writingSystem != null)
      {
        // The form start tag stored lang, so the text is filed under that language in the display
        // names or abbreviations; other parents are ignored.
        if (getParentElement().equalsIgnoreCase("display-names"))
        {
          writingSystem.getDisplayNames().putEntry(lang, text);
        }
        else if (getParentElement().equalsIgnoreCase("abbrev"))
        {
          writingSystem.getAbbreviations().putEntry(lang, text);
        }
      }
      return;
    }

    if (target.equals("replace"))
    {
      if (getParentElement().equals("change") && (change != null))
      {
        // Decoded the same way as the find pattern, turning "&lt;" and "&gt;" back into "<" and
        // ">".
        String replace = text.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        change.setReplacement(replace);
      }
      return;
    }

    if (target.equals("online-url") && (video != null))
    {
      video.setOnlineUrl(text);
      return;
    }

    if (target.equals("package"))
    {
      project.setPackageName(text);
      return;
    }

    if (target.equals("project-name"))
    {
      project.setProjectName(text);
      return;
    }

    if (target.equals("project-description"))
    {
      project.setProjectDescription(text);
      return;
    }

    if (target.equals("project-group"))
    {
      project.setProjectGroup(text);
      return;
    }

    // Any element under publishing ends the chain here, even when it is neither project-url nor
    // url.
    if (getParentElement().equals("publishing"))
    {
      DownloadSettings publishing = project.getMetadata();
      if (target.equals("project-url"))
      {
        publishing.setCacheKey(text);
      }
      else if (target.equals("url"))
      {
        publishing.setCachePath(text);
      }
      return;
    }

    // The signing, resigning and device groups likewise end the chain for every child, storing
    // only the targets they name.
    if (getParentElement().equals("signing"))
    {
      Labels signing = project.getInterfaceSettings();
      if (target.equals("keystore"))
      {
        signing.setHeader(text);
      }
      else if (target.equals("keystore-password"))
      {
        signing.setFooter(text);
      }
      else if (target.equals("alias"))
      {
        signing.setLeftText(text);
      }
      else if (target.equals("alias-password"))
      {
        signing.setRightText(text);
      }
      return;
    }

    if (getParentElement().equals("resigning"))
    {
      PreferenceStore2 resigning = project.getPreferences();
      if (target.equals("signing-identity"))
      {
        resigning.setTitle(text);
      }
      else if (target.equals("provisioning-profile"))
      {
        resigning.setBody(text);
      }
      else if (target.equals("ext-provisioning-profile"))
      {
        resigning.setPositiveLabel(text);
      }
      return;
    }

    if (getParentElement().equals("device") && (device != null))
    {
      if (target.equals("device-name"))
      {
        device.setName(text);
      }
      else if (target.equals("device-id"))
      {
        device.setCode(text);
      }
      else if (target.equals("imei"))
      {
        device.setImei(text);
      }
      else if (target.equals("serial"))
      {
        device.setSerial(text);
      }
      else if (target.equals("android-id"))
      {
        device.setAlias(text);
      }
      return;
    }

    // Children of an open audio source set its label, title, description or note; other children
    // are ignored.
    if ((getParentElement() != null) && getParentElement().equals("audio-source") && (audioSource != null))
    {
      if (target.equals("name"))
      {
        audioSource.setLabel(text);
      }
      else if (target.equals("folder"))
      {
        audioSource.setTitle(text);
      }
      else if (target.equals("address"))
      {
        audioSource.setDescription(text);
      }
      else if (target.equals("dam-id"))
      {
        audioSource.setNote(text);
      }
    }
  }

  /**
   * Dispatches on the tag: most cases read attributes and set the current field that nested
   * elements and the end tag use; unknown tags are ignored.
   */
  @Override
  protected void handleStartElement(String target, Attributes attrs)
  {
    boolean enabled;

    String name, value;
    ElementTag elementType = ElementTag.fromTag(target);
    switch (elementType)
    {
      case APP_NAME:
        value = attrs.getValue("lang");
        // The entry starts empty and receives the text at the app-name end tag; without a lang
        // attribute it is keyed "default".
        if (StringUtils.isNotEmpty(value))
        {
          appName = project.getLocalizedNames().putEntry(value, "");
        }
        else
        {
          appName = project.getLocalizedNames().putEntry("default", "");
        }
        break;
      case APP_DEFINITION:
        setAppType(AppConfig.fromCode(attrs.getValue("type")));

        value = attrs.getValue("program-version");
        if (StringUtils.isNotEmpty(value))
        {
          project.setProgramId(value);
        }
        break;
      case USER_DETAIL:
        value = attrs.getValue("code");
        if (value != null)
        {
          // The code serves as both arguments of addField; the type attribute is passed on even
          // when it is null.
          userDetail = settings.getStylesSet().getTemplates().addField(value, value);

          value = attrs.getValue("type");	// allow differentiation between standard fields
          userDetail.setInputType(value);

          value = attrs.getValue("required");
          if (StringUtils.isNotEmpty(value))
          {
            userDetail.setRequired(StringUtils.toBoolean(value, false));
          }
        }
        break;
      case FEED:
        // The feed joins the download queue at once, so its title, URL and last-modified data
        // arrive after it has been added.
        feed = new Feed();
        project.getDownloadQueue().add(feed);

        value = attrs.getValue("id");
        feed.setId(value);
        break;
      case FILENAME:
        readFileAttributes(attrs);
        break;
      case SYNC_OPTIONS:
        CacheScope audioMode = CacheScope.fromValue(attrs.getValue("audio"));
        project.getMetadata().setOfflineScope(audioMode);

        CacheScope videoMode = CacheScope.fromValue(attrs.getValue("video"));
        project.getMetadata().setStreamScope(videoMode);
        break;
      case SCRIPTURE_EARTH:
        enabled = Boolean.parseBoolean(attrs.getValue("notify"));
        project.getMetadata().setActive(enabled);

        value = attrs.getValue("description");
        project.getMetadata().setLabel(value);
        break;
      case DEEP_LINKING:
        value = attrs.getValue("enabled");
        // A missing or unparsable enabled attribute means disabled.
        enabled = StringUtils.toBoolean(value, false);
        settings.getSessionStore().setInitialized(enabled);
        break;
      case BRANCH:
        value = attrs.getValue("enabled");
        enabled = StringUtils.toBoolean(value, false);
        BranchFeature branch = settings.getSessionStore();
        branch.setDebugEnabled(enabled);

        value = attrs.getValue("key");
        branch.setSessionId(value);
        break;
      case URI:
        LinkType protocol;
        // A missing type attribute gives LinkType.NONE; the value is added even when it is null.
        value = attrs.getValue("type");
        if (value != null)
        {
          protocol = LinkType.fromValue(value);
        }
        else
        {
          protocol = LinkType.NONE;
        }

        value = attrs.getValue("value");
        settings.getSessionStore().getLinks().addLink(value, protocol);
        break;
      case IMAGES:
        value = attrs.getValue("type");
        images = findImages(value);
        break;
      case LAST_MODIFIED:
        if (feed != null)
        {
          feed.setSubtitle(attrs.getValue("etag"));
          feed.setExtra(attrs.getValue("date"));
        }
        break;
      case DOCUMENT:
        document = new Document();
        project.getMediaManager().add(document);
        break;
      case STYLES:
        styles = getStylesheet(attrs.getValue("type"));
        break;
      case MENU_ITEMS:
        value = attrs.getValue("type");
        // Only the type "bottom" selects the second item list; any other or missing type selects
        // the main list. A missing enabled attribute means enabled.
        if ((value != null) && value.equals("bottom"))
        {
          menuItems = settings.getStyleAttributesMap();
        }
        else
        {
          menuItems = settings.getAttributes();
        }

        value = attrs.getValue("enabled");
        menuItems.setEnabled(StringUtils.toBoolean(value, true));
        break;
      case MENU_ITEM:
        // Menu items outside a menu-items element are ignored, and so are their nested link and
        // title targets.
        if (menuItems != null)
        {
          value = attrs.getValue("type");

          menuItem = new MenuConfig();
          menuItem.setType(MenuItemType.fromValue(value));
          menuItems.add(menuItem);
        }
        break;
      case LINK:
        if (menuItem != null)
        {
          link = menuItem.getLabels();
        }
        break;
      case LINK_ID:
        if (menuItem != null)
        {
          link = menuItem.getHints();
        }
        break;
      case BORDER_IMAGE:
        value = attrs.getValue("pos");
        String value2 = attrs.getValue("orient");
        // A border image needs both position and orientation; missing or unparsable width and
        // height become 0.
        if ((value != null) && (value2 != null))
        {
          Position pos = Position.fromLabel(value);
          Anchor orientation = Anchor.fromValue(value2);

          borderImage = settings.getButtons().addPlacement(pos, orientation);

          value = attrs.getValue("width");
          value2 = attrs.getValue("height");
          borderImage.setWidth(StringUtils.toIntOrDefault(value, 0));
          borderImage.setHeight(StringUtils.toIntOrDefault(value2, 0));
        }
        break;
      case VERSION:
        value = attrs.getValue("code");
        if (value != null)
        {
          // Integer.parseInt throws NumberFormatException for a code that is not a decimal
          // integer.
          int buildType = Integer.parseInt(value);
          project.setLayoutVersion(buildType);
        }

        value = attrs.getValue("name");
        if (value != null)
        {
          project.setVersionName(value);
        }
        break;
      case IPA_VERSION:
        value = attrs.getValue("build");
        if (value != null)
        {
          int buildNumber = Integer.parseInt(value);
          project.setBuildType(buildNumber);
        }

        value = attrs.getValue("name");
        if (value != null)
        {
          project.setApiVersion(value);
        }
        break;
      case INTERFACE_LANGUAGES:
        // Clears the registry languages and restarts the order index, so this element's writing
        // systems define the new language order.
        interfaceLanguagesEnabled = true;
        nextIndex = 0;
        settings.getFileRegistry().clearLanguages();
        break;
      case FONTS:
        // Existing font faces are cleared, so the fonts element replaces rather than extends them.
        settings.getScreens().clear();
        break;
      case FONT:
        value = attrs.getValue("family");
        if (value != null)
        {
          // A font without a family is not created, leaving declarations and filenames inside it
          // without a font target.
          font = settings.getScreens().addFace(value);
        }
        break;
      case FORM:
        lang = attrs.getValue("lang");
        break;
      case NAME:
        lang = attrs.getValue("lang");
        break;
      case FEATURE:
        name = attrs.getValue("name");
        value = attrs.getValue("value");
        if ((name != null) && (value != null))
        {
          addFeature(name, value);
        }
        break;
      case FEATURES:
        featureType = attrs.getValue("type");
        // A features element without a type gets "", which matches no routing type in addFeature.
        if (featureType == null)
        {
          featureType = "";
        }
        break;
      case TRAIT:
        name = attrs.getValue("name");
        value = attrs.getValue("value");
        if ((name != null) && (value != null))
        {
          // Trait targets in order of preference: open keyboard, open lexical model, current
          // writing system, the use-system-language switch, and finally the user preferences.
          if (keyboard != null)
          {
            keyboard.put(name, value);
          }
          else if (lexicalModel != null)
          {
            lexicalModel.put(name, value);
          }
          else if (writingSystem != null)
          {
            applyTrait(name, value);
          }
          else if (name.equalsIgnoreCase("use-system-language"))
          {
            enabled = Boolean.parseBoolean(value);
            settings.getFileRegistry().setActive(enabled);
          }
          else
          {
            settings.getUserPrefs().putString(name, value);
          }
        }
        break;
      case AUDIO_SOURCE:
        readAudioSource(attrs);
        break;
      case ANALYTICS:
        value = attrs.getValue("enabled");
        if (value != null)
        {
          settings.getMenuItems().setEnabled(StringUtils.toBoolean(value, false));
        }
        break;
      case ANALYTICS_PROVIDER:
        readAnalyticsProvider(attrs);
        break;
      case ANALYTICS_PARAMETER:
        name = attrs.getValue("name");
        value = attrs.getValue("value");
        if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value))
        {
          if (analyticsProvider != null)
          {
            analyticsProvider.getValues().put(name, value);
          }
        }
        break;
      case PWA_REPOSITORY:
        name = attrs.getValue("url");
        value = attrs.getValue("branch");
        if (name != null)
        {
          project.getManifest().setEnabled(false);
          project.getManifest().setSuffix(name);
          project.getManifest().setPlaceholder((value != null) ? value : "");
        }
        break;
      case PWA_MANIFEST:
        name = attrs.getValue("name");
        value = attrs.getValue("short-name");
        if (name != null)
        {
          project.getManifest().setTitle(name);
        }

        if (value != null)
        {
          project.getManifest().setLabel(value);
        }
        break;
      case PWA_TEXT:
        name = attrs.getValue("lang");
        value = attrs.getValue("direction");
        if ((name != null) && !name.equals("null"))
        {
          project.getManifest().setFormat(name);
        }

        if (value != null)
        {
          TextDirection dir = TextDirection.fromValue(value);
          project.getManifest().setDirection(dir);
        }
        break;
      case SIGNING_IDENTITY:
        value = attrs.getValue("hash");
        if (value != null)
        {
          project.getPreferences().setNeutralLabel(value);
        }
        break;
      case BORDER_IMAGES:
        value = attrs.getValue("width");
        String value3 = attrs.getValue("height");
        if (StringUtils.isNotEmpty(value))
        {
          int width = StringUtils.toInt(value);
          settings.getButtons().setColumnSpacing(width);
        }

        if (StringUtils.isNotEmpty(value3))
        {
          int height = StringUtils.toInt(value3);
          settings.getButtons().setRowSpacing(height);
        }
        break;
      case ACCESS_METHODS:
        value = attrs.getValue("value");
        FilesetVariant dataSet = audioSource;

        // The modes are cleared first and rebuilt by substring match: "download,stream" gives both
        // modes, while a missing value leaves none.
        dataSet.getModes().clear();
        if (value != null)
        {
          AccessMode mode = AccessMode.DOWNLOAD;
          if (value.contains(mode.getValue()))
          {
            dataSet.getModes().add(mode);
          }

          mode = AccessMode.STREAM;
          if (value.contains(mode.getValue()))
          {
            dataSet.getModes().add(mode);
          }
        }
        break;
      case CHANGES:
        value = attrs.getValue("type");
        // The change list's modified flag is reset right after it is chosen.
        changes = createChanges(value);
        changes.setModified(false);
        break;
      case CHANGE:
        if (changes != null)
        {
          name = attrs.getValue("name");
          // A change without a name gets "", and one without an enabled attribute, or with an
          // empty one, is enabled.
          if (name == null)
          {
            name = "";
          }

          value = attrs.getValue("enabled");
          boolean compatible;
          if (StringUtils.isNotEmpty(value))
          {
            compatible = Boolean.parseBoolean(value);
          }
          else
          {
            compatible = true;
          }

          change = changes.addRule(name);
          change.setEnabled(compatible);
        }
        break;
      case GOOGLE_PLAY:
        boolean serviceEnabled = Boolean.parseBoolean(attrs.getValue("verify"));
        project.getMetadata().setEnabled(serviceEnabled);
        break;
      case WRITING_SYSTEM:
        String id = attrs.getValue("code");
        String tags = attrs.getValue("type");
        // Writing systems are enabled unless the attribute says otherwise.
        enabled = StringUtils.toBoolean(attrs.getValue("enabled"), true);

        readWritingSystem(id, tags, enabled);
        break;
      case TRANSLATION_MAPPINGS:
        value = attrs.getValue("default-lang");
        readTranslationMappings(value);
        break;
      case TRANSLATION_MAPPING:
        // A mapping is opened only when it has an id and a mappings store is open; otherwise
        // translations go to link.
        id = attrs.getValue("id");
        if (id != null)
        {
          if (translationMappings != null)
          {
            translationMapping = translationMappings.getOrAddSection(id);
          }
        }
        break;
      case TRANSLATION:
        value = attrs.getValue("lang");
        // A missing or empty lang selects BundleItem.defaultName. An open translation mapping
        // takes precedence over link, and when neither exists appName keeps its previous value.
        if (StringUtils.isEmpty(value))
        {
          value = BundleItem.defaultName;
        }

        if (translationMapping != null)
        {
          appName = translationMapping.findEntry(value, "");
        }
        else if (link != null)
        {
          appName = link.putEntry(value, "");
        }
        break;
      case VIEWER:
        value = attrs.getValue("type");
        if (StringUtils.isNotEmpty(value))
        {
          // Only crosswalk and geckoview, matched without regard to case, turn the custom viewer
          // on; other non-empty types leave it as it was, and a missing type turns it off.
          if (value.equalsIgnoreCase("crosswalk") || value.equalsIgnoreCase("geckoview"))
          {
            settings.setCustomViewer(true);
          }
        }
        else
        {
          settings.setCustomViewer(false);
        }
        break;
      case ANDROID_SDK:
        value = attrs.getValue("min");
        if (value != null)
        {
          int minSdkVersion = Integer.parseInt(value);
          project.setMinApiLevel(minSdkVersion);
        }
        break;
      case INSTALL_LOCATION:
        value = attrs.getValue("value");
        if (value != null)
        {
          StoragePolicy location = StoragePolicy.fromValue(value);
          project.setStorageLocation(location);
        }
        break;
      case MULTIPLE_APKS:
        value = attrs.getValue("value");
        if (value != null)
        {
          boolean forceUpdate = StringUtils.toBoolean(value, false);
          project.setForceUpdate(forceUpdate);
        }
        break;
      case EXPIRY:
        value = attrs.getValue("type");
        String value4 = attrs.getValue("stop-on-expiry");
        // Boolean.parseBoolean returns false for a missing stop-on-expiry attribute.
        settings.getLicense().setExpiryType(ExpiryType.fromValue(value));
        settings.getLicense().setEnabled(Boolean.parseBoolean(value4));
        break;
      case EXPIRY_DATE:
        value = attrs.getValue("value");
        // Dates must follow yyyy-MM-dd; a value that fails to parse leaves the stored expiry date
        // unchanged.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try
        {
          Calendar cal = DateUtils.toCalendar(formatter.parse(value));
          settings.getLicense().setExpiryDate(cal);
        }
        catch (ParseException e)
        {
        }
        break;
      case EXPIRY_DAYS:
        value = attrs.getValue("value");
        if (StringUtils.isNotEmpty(value))
        {
          settings.getLicense().setLimitDays(Integer.parseInt(value));
        }
        break;
      case COMPRESSION:
        value = attrs.getValue("enabled");
        if (value != null)
        {
          boolean downloadsEnabled = Boolean.parseBoolean(value);
          project.setAllowDownloads(downloadsEnabled);
        }
        break;
      case ABOUT:
        value = attrs.getValue("enabled");
        if (value != null)
        {
          enabled = Boolean.parseBoolean(value);
          project.getStrings().setVisible(enabled);
        }
        break;
      case APK_FILENAME:
        value = attrs.getValue("append-version");
        if (value != null)
        {
          enabled = Boolean.parseBoolean(value);
          project.setShareable(enabled);
        }
        break;
      case IPA_FILENAME:
        value = attrs.getValue("append-version");
        if (value != null)
        {
          enabled = Boolean.parseBoolean(value);
          project.setShowWelcome(enabled);
        }
        break;
      case FOREGROUND:
        value = attrs.getValue("inset");
        if (StringUtils.isNotEmpty(value))
        {
          // The percent sign is stripped before parsing, so "12.5%" becomes a scale of 12.5.
          value = value.replace("%", "");
          double percentage = Float.parseFloat(value);
          settings.getImageSet().setScale(percentage);
        }
        break;
      case COLORS:
        value = attrs.getValue("type");
        if (value != null)
        {
          colors = createColors(value);
          // Only the main scheme also reattaches the store's resources.
          if (value.equals("main"))
          {
            settings.attachResources(settings.getResources());
          }
        }
        break;
      case COLOR_SCHEME:
        value = attrs.getValue("name");
        if (value != null)
        {
          settings.setTitle(value);
        }
        break;
      case COLOR_THEME:
        value = attrs.getValue("name");
        if (value != null)
        {
          // Only themes that already exist are updated; an unknown name is ignored.
          ThemeColor theme = settings.getFileList().findOption(value);
          if (theme != null)
          {
            value = attrs.getValue("enabled");
            if (value != null)
            {
              theme.setEnabled(Boolean.parseBoolean(value));
            }

            value = attrs.getValue("default");
            if (value != null)
            {
              theme.setSelected(Boolean.parseBoolean(value));
            }
          }
        }
        break;
      case COLOR_MAPPING:
        if (color != null)
        {
          name = attrs.getValue("theme");
          value = attrs.getValue("value");
          if ((name != null) && (value != null))
          {
            color.putEntry(name, value);
          }
        }
        break;
      case COLOR:		// check for background & no color value => optional
        // Inside colors, the named section is reused or added. Outside colors, a color under
        // background sets the image set label from its value.
        if (colors != null)
        {
          value = attrs.getValue("name");
          if (value != null)
          {
            color = colors.findSection(value);
            if (color == null)
            {
              color = colors.addSection(value);
            }
          }
        }
        else if (getParentElement().equals("background"))
        {
          value = attrs.getValue("value");
          if (value != null)
          {
            settings.getImageSet().setLabel(value);
          }
        }
        break;
      case PLACEMENT:
        readPlacement(attrs);
        break;
      case DEVICE:
        // Devices start with an empty name, and the device children fill in their details at their
        // end tags.
        device = settings.getStylesSet().getUserStore().addEntry("");
        break;
      case IMAGE:
        readImage(attrs);
        break;
      case VIDEO:
        readVideo(attrs);
        break;
      case THUMBNAIL:
        if (video != null)
        {
          value = attrs.getValue("frame");
          if (value != null)
          {
            int frameNumber = StringUtils.toInt(value);
            video.setThumbnailFrame(frameNumber);
          }
        }
        break;
      case KEYBOARD:
        // The keyboard starts unnamed; the filename text under it sets the name and, for script
        // files, the JS file name.
        keyboard = settings.getAudioTracks().addKeyboard("");
        break;
      case SPACE_BAR:
        if (keyboard != null)
        {
          value = attrs.getValue("type");
          String value5 = attrs.getValue("value");
          keyboard.setNameType(NameType.fromValue(value));
          keyboard.setLanguageName(value5);
        }
        break;
      case LEXICAL_MODEL:
        lexicalModel = settings.getDisplayOptions().addEntry("");
        break;
      case TITLE:
        readTitle(attrs);
        break;
      case STYLE:
        readStyle(attrs);
        break;
      case STYLE_DECL:
        readStyleDeclaration(attrs);
        break;
      case DESCRIPTION:
        if (userDetail != null)
        {
          link = userDetail.getDescription();
        }
        break;
      case LIST_ITEM:
        if (userDetail != null)
        {
          value = attrs.getValue("value");
          if (value != null)
          {
            link = userDetail.addOption(value).getLabel();
          }
        }
        break;
      case META:
        name = attrs.getValue("name");
        String language = attrs.getValue("lang");
        value = attrs.getValue("content");
        if (StringUtils.isNotEmpty(name) && (getMetaHandler() != null))
        {
          // Each literal backslash-n in the content becomes a real newline, so "a\nb" is stored as
          // two lines; an empty name or no meta handler skips the element.
          value = value.replace("\\n", "\n");
          getMetaHandler().putEntry(name, language, value);
        }
        break;
      case SECURITY:
        value = attrs.getValue("mode");
        if (StringUtils.isNotEmpty(value))
        {
          settings.getStylesSet().setDeviceMode(DeviceAccessMode.fromLabel(value));
        }
        // Security mode applies even without a mode attribute, and stays on until the security end
        // tag.
        securityEnabled = true;
        break;
      case ONBOARDING_SCREEN:
        // Projects that had pending uploads when parsing began get no new onboarding screens, and
        // images inside such a screen are ignored.
        if (!uploadsPending)
        {
          onboardingScreen = project.getPendingUploads().addScreen();
        }
        break;
      case ONBOARDING_SCREEN_IMAGE:
        if (onboardingScreen != null)
        {
          onboardingScreenImage = onboardingScreen.addImage();

          value = attrs.getValue("lang");
          if (value != null)
          {
            onboardingScreenImage.setLanguage(value);
          }
        }
        break;
      case PUBLISHING:
        value = attrs.getValue("mode");
        if (value != null)
        {
          project.getMetadata().setUpdateMode(UpdateMode.fromValue(value));
        }
        break;
      default:
        break;
    }
  }

  public void setVersion(String version)
  {
    appVersion = version;
  }

  /**
   * A null config clears project but leaves settings pointing at the previous store.
   */
  public void setProject(ProjectSettingsBase config)
  {
    project = config;
    if (config != null)
    {
      settings = config.getApp();
    }
  }

  protected ConfigStore getSettings()
  {
    return settings;
  }

  public ProjectSettingsBase getProject()
  {
    return project;
  }

  /**
   * Ignores the type and returns the store's single rule list; subclasses can override it to
   * choose by type.
   */
  protected RegexRuleList createChanges(String type)
  {
    return settings.getMeta();
  }

  /**
   * Ignores the type and returns the same sheet mergeColors scans; subclasses can override it.
   */
  protected StyleSheet getStylesheet(String type)
  {
    return settings.getFontRegistry();
  }

  protected String getFeatureType()
  {
    return featureType;
  }

  /**
   * The image target in order of preference: a new variant in the open group, the primary or
   * secondary image under foreground or background, then the open onboarding screen image, or null
   * when none applies.
   */
  protected IconSpec findImageTarget()
  {
    if (images != null)
    {
      return images.addVariant();
    }
    else if (getParentElement().equals("foreground"))
    {
      return settings.getImageSet().getPrimary();
    }
    else if (getParentElement().equals("background"))
    {
      return settings.getImageSet().getSecondary();
    }
    else if (onboardingScreenImage != null)
    {
      return onboardingScreenImage.getImage();
    }
    else
    {
      return null;
    }
  }

  /**
   * An open menu item's own group takes precedence over the type; with neither, null means images
   * are matched by parent element instead.
   */
  protected ItemTag findImages(String type)
  {
    if (menuItem != null)
    {
      return menuItem.getItems();
    }
    else if (type != null)
    {
      return findImageSet(type);
    }
    else
    {
      return null;
    }
  }

  /**
   * Find-or-add, so two images elements with the same type share one group.
   */
  protected ItemTag findImageSet(String type)
  {
    ItemTag result = settings.getButtonBar().findGroup(type);
    if (result == null)
    {
      result = settings.getButtonBar().addGroup(type);
    }
    return result;
  }

  /**
   * May return null, in which case meta elements are ignored.
   */
  protected abstract AttributeList getMetaHandler();

  /**
   * A null id gives a null rule. Otherwise the rule is looked up or created by id and its dirty
   * flag is cleared, so creating it does not mark the sheet as changed.
   */
  protected CssRule createStyle(String id, StyleSheet styles)
  {
    CssRule style = null;

    if (id != null)
    {
      style = styles.getOrCreateRule(id);
      style.setDirty(false);
    }

    return style;
  }

  /**
   * Called at a colors start tag with a non-null type; the result receives the color sections that
   * follow.
   */
  protected abstract ColorScheme createColors(String type);

  @Override
  public void startDocument()
  {
    // Needs project to be set, and replaces featureNames with an empty list, so each parse records
    // its features from scratch.
    super.startDocument();

    featureNames = new ArrayList();
    uploadsPending = project.hasPendingUploads();
  }
}
