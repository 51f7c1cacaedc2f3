/*
 * Maps the tag strings of app definition elements to constants so a reader can turn each tag into
 * an ElementTag and switch on it. A static table, built once from every constant after all of them
 * exist, serves fromTag. Several tag strings, such as "title", "name", "font" and "filename", also
 * occur in ElementKind, but the two enums keep separate tables, so the same tag yields a constant
 * of whichever enum is asked.
 */
package app.config2;

import java.util.HashMap;
import java.util.Map;

/**
 * Element names of the app definition file, each with the tag it is read from. An unknown tag
 * gives NONE.
 */
public enum ElementTag {
    /**
     * The empty tag maps to NONE, so fromTag("") gives NONE by lookup as well as by fallback.
     */
    NONE(""),
    ABOUT("about"),
    ACCESS_METHODS("access-methods"),
    ANALYTICS("analytics"),
    ANALYTICS_PARAMETER("analytics-parameter"),
    ANALYTICS_PROVIDER("analytics-provider"),
    ANDROID_SDK("android-sdk"),
    /**
     * Tags are the hyphenated names, so fromTag("apk-filename") gives APK_FILENAME while
     * "apk_filename" or "APK-FILENAME" gives NONE.
     */
    APK_FILENAME("apk-filename"),
    APP_DEFINITION("app-definition"),
    APP_NAME("app-name"),
    AUDIO_SOURCE("audio-source"),
    BORDER_IMAGE("border-image"),
    BORDER_IMAGES("border-images"),
    BRANCH("branch"),
    CHANGE("change"),
    CHANGES("changes"),
    COLOR("color"),
    COLORS("colors"),
    COLOR_MAPPING("color-mapping"),
    COLOR_SCHEME("color-scheme"),
    COLOR_THEME("color-theme"),
    COMPRESSION("compression"),
    DEEP_LINKING("deep-linking"),
    DESCRIPTION("description"),
    DEVICE("device"),
    DISPLAY_NAME("display-name"),
    DOCUMENT("document"),
    EXPIRY("expiry"),
    EXPIRY_DATE("expiry-date"),
    EXPIRY_DAYS("expiry-days"),
    FEATURE("feature"),
    FEATURES("features"),
    FEED("feed"),
    FILENAME("filename"),
    FONT("font"),
    FONTS("fonts"),
    FOREGROUND("foreground"),
    FORM("form"),
    GOOGLE_PLAY("google-play"),
    IMAGE("image"),
    IMAGES("images"),
    INSTALL_LOCATION("install-location"),
    INTERFACE_LANGUAGES("interface-languages"),
    IPA_APP_TYPE("ipa-app-type"),
    IPA_ASSET_FILENAME("ipa-asset-filename"),
    IPA_BUNDLE_ID("ipa-bundle-id"),
    IPA_CONTAINER_AUDIO("ipa-container-audio"),
    IPA_CONTAINER_URL("ipa-container-url"),
    IPA_FILENAME("ipa-filename"),
    IPA_VERSION("ipa-version"),
    KEY("key"),
    KEYBOARD("keyboard"),
    LAST_MODIFIED("last-modified"),
    LEXICAL_MODEL("lexical-model"),
    LINK("link"),
    LINK_ID("link-id"),
    LIST_ITEM("list-item"),
    MENU_ITEM("menu-item"),
    MENU_ITEMS("menu-items"),
    META("meta"),
    MULTIPLE_APKS("multiple-apks"),
    NAME("name"),
    ONBOARDING("onboarding"),
    ONBOARDING_SCREEN("onboarding-screen"),
    ONBOARDING_SCREEN_IMAGE("onboarding-screen-image"),
    PLACEMENT("placement"),
    PUBLISHING("publishing"),
    PWA_APP_STORE_LINK("pwa-app-store-link"),
    PWA_DESCRIPTION("pwa-description"),
    PWA_MANIFEST("pwa-manifest"),
    PWA_PLAY_LINK("pwa-play-link"),
    PWA_REPOSITORY("pwa-repository"),
    PWA_SUB_DIRECTORY("pwa-sub-directory"),
    PWA_TEXT("pwa-text"),
    SCRIPTURE_EARTH("scripture-earth"),
    SECURITY("security"),
    SIGNING_IDENTITY("signing-identity"),
    SPACE_BAR("space-bar"),
    STYLE("style"),
    STYLES("styles"),
    STYLE_DECL("style-decl"),
    SYNC_OPTIONS("sync-options"),
    THUMBNAIL("thumbnail"),
    TITLE("title"),
    TRAIT("trait"),
    TRANSLATION("translation"),
    TRANSLATION_MAPPING("translation-mapping"),
    TRANSLATION_MAPPINGS("translation-mappings"),
    URI("uri"),
    URL("url"),
    USER_DETAIL("user-detail"),
    VERSION("version"),
    VIDEO("video"),
    VIEWER("viewer"),
    WRITING_SYSTEM("writing-system");

    /**
     * Raw map from tag to constant, hence the cast in fromTag; the tags listed are all distinct,
     * and a repeated one would leave only the later constant reachable.
     */
    private static final Map byTag = new HashMap();
    private final String tag;

    static {
        // Filled here because enum constructors run before static fields are set, and Java forbids
        // them from reading those fields.
        for (ElementTag element : values()) {
            byTag.put(element.tag, element);
        }
    }

    private ElementTag(String tag) {
        this.tag = tag;
    }

    /**
     * A null or unknown tag gives NONE, never null, so callers can switch on the result.
     */
    public static ElementTag fromTag(String tag) {
        // The null check comes first so a null tag skips the map and falls through to NONE.
        ElementTag element = (tag != null) ? (ElementTag) byTag.get(tag) : null;
        return (element != null) ? element : NONE;
    }
}
