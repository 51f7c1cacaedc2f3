/*
 * Holds three fixed tables of default settings (main, reference and EPUB table-of-contents) and
 * copies rows from them into a SettingList, in table order. Main and reference rows are [scope,
 * name, value]; a row is applied when its scope holds "S" and the configuration is not RAB, or
 * holds "R" and it is RAB, so "SR" rows apply to both. The EPUB rows are [name, value] and carry
 * no scope. Main defaults reach a list through one private helper, called with addSetting by
 * applyDefaultsToHost or with putSetting by overrideDefaults. createDefaults and applyRefDefaults
 * use only the reference table.
 */
package app.settings2;

import app.audio.AccessMode;
import app.audio.DownloadPolicy;
import app.audio.IndicatorStyle;
import app.audio.SettingList;
import app.audio.TextSize;
import app.settings.AppConfig;
import app.storage.StorageLocation;

/**
 Default settings. Each scoped entry applies when its scope contains "S" and
 the configuration is not {@link AppConfig#RAB}, or when its scope contains
 "R" and the configuration is {@link AppConfig#RAB}.
 */
public abstract class DefaultSettings
{
    /**
     Main default settings: scope, setting name and setting value.
     */
    private static final String [][] mainDefaults = new String [][]
        { // [ Value   ----------------+
          //   Setting   Setting name  |  ------ Setting value
          //   Scope ]   ------------  |  ------------------------------
            { "SR", "app-layout-direction",                         "ltr" },
            { "SR", "search",                                       "true" },
            { "SR", "search-input-buttons",                         "true" },
            { "SR", "search-whole-words-show",                      "true" },
            { "SR", "search-whole-words-default",                   "true" },
            { "SR", "search-accents-show",                          "false" },
            { "SR", "search-accents-default",                       "false" },
            { "SR", "search-accents-to-remove",                     "\\u0300 \\u0301 \\u0302 \u00e1>a \u00e0>a \u00e8>e \u00e9>e" },
            { "SR", "start-at-reference",                           "" },
            { "SR", "start-at-reference-always",                    "false" },
            { "SR", "splash-screen",                                "false" },
            { "SR", "splash-screen-duration",                       "800" },
            { "SR", "splash-screen-ios",                            "false" },
            { "SR", "splash-screen-duration-ios",                   "800" },
            { "S-", "annotation-bookmarks",                         "true" },
            { "S-", "annotation-notes",                             "true" },
            { "S-", "annotation-highlights",                        "true" },
            { "S-", "annotation-share",                             "true" },
            { "S-", "annotation-share-email",                       "" },
            { "S-", "annotation-share-subject",                     "" },
            { "S-", "annotation-max-select",                        "20" },
            { "-R", "annotation-bookmarks",                         "false" },
            { "-R", "annotation-notes",                             "false" },
            { "-R", "annotation-highlights",                        "false" },
            { "-R", "annotation-share",                             "false" },
            { "S-", "history",                                      "true" },
            { "-R", "history",                                      "false" },
            { "SR", "book-select",                                  "list" },
            { "SR", "book-group-titles",                            "true" },
            { "S-", "book-show-glossary",                           "true" },
            { "SR", "book-swipe-between-books",                     "true" },
            { "SR", "pinch-zoom",                                   "true" },
            { "SR", "text-size-min",                                "10" },
            { "SR", "text-size-max",                                "60" },
            { "SR", "full-screen-double-tap",                       "true" },
            { "SR", "text-font-size-slider",                        "true" },
            { "SR", "text-line-height-slider",                      "true" },
            { "SR", "audio-allow-turn-on-off",                      "true" },
            { "SR", "audio-turn-on-at-startup",                     "false" },
            { "SR", "audio-phrase-end-chars",                       ". ? ! : ; ," },
            { "SR", "audio-goto-next-chapter",                      "true" },
            { "SR", "audio-goto-next-book",                         "false" },
            { "SR", "audio-pause-on-phone-call",                    "true" },
            { "SR", "audio-search-all",                             "true" },
            { "SR", "audio-storage-location",                       StorageLocation.MEDIA_STORE.getValue() },
            { "SR", "audio-storage-location-webm",                  StorageLocation.APP_SPECIFIC.getValue() },
            { "SR", "audio-no-media-file",                          "false" },
            { "SR", "audio-seekbar-style",                          TimingDisplayMode.SHOW_IF_NO_TIMING_INFO.getValue() },
            { "SR", "audio-highlight-phrase",                       "true" },
            { "SR", "audio-speed",                                  "1.0" },
            { "SR", "audio-access-method",                          AccessMode.DOWNLOAD.getValue() },
            { "SR", "audio-download-mode",                          DownloadPolicy.ALWAYS_PROMPT.getValue() },
            { "SR", "audio-play-button-size",                       TextSize.NORMAL.getValue() },
            { "SR", "audio-play-button-style",                      IndicatorStyle.ARROW.getValue() },
            { "SR", "audio-repeat-mode-button",                     "true" },
            { "SR", "audio-repeat-mode-hint",                       "true" },
            { "SR", "audio-repeat-selection-button",                "true" },
            { "SR", "audio-repeat-selection-wait-time",             "2000" },
            { "SR", "audio-download-manager",                       "true" },
            { "S-", "text-select-play-audio",                       "true" },
            { "-R", "text-select-play-audio",                       "false" },
            { "SR", "video-allow-fullscreen",                       "true" },
            { "SR", "video-show-titles",                            "true" },
            { "SR", "video-full-screen-width",                      "true" },
            { "SR", "video-youtube-related-same-channel",           "true" },
            { "SR", "video-access-method",                          AccessMode.STREAM.getValue() },
            { "SR", "video-storage-location",                       StorageLocation.APP_SPECIFIC.getValue() },
            { "S-", "show-chapter-numbers",                         "true" },
            { "S-", "show-verse-numbers",                           "true" },
            { "S-", "chapter-number-format",                        "drop-cap" },
            { "SR", "verse-layout",                                 "paragraphs" },
            { "S-", "wj-enabled",                                   "false" },
            { "SR", "show-red-letters",                             "true" },
            { "SR", "show-glossary-words",                          "true" },
            { "SR", "show-illustrations",                           "false" },
            { "SR", "zoom-illustrations",                           "true" },
            { "SR", "resize-illustrations",                         "true" },
            { "SR", "resize-illustrations-width",                   "480" },
            { "SR", "backgrounds-crop",                             "true" },
            { "SR", "backgrounds-resize",                           "true" },
            { "SR", "backgrounds-resize-width",                     "1080" },
            { "S-", "scripture-refs-display",                       "popup" },
            { "S-", "scripture-refs-display-from-popup",            "popup" },
            { "SR", "show-chapter-number-on-app-bar",               "true" },
            { "SR", "show-chapter-selector",                        "true" },
            { "S-", "show-chapter-selector-after-book",             "true" },
            { "S-", "show-verse-selector",                          "true" },
            { "SR", "display-images-in-bible-text",                 "normal" },
            { "SR", "display-videos-in-bible-text",                 "normal" },
            { "S-", "show-single-border-two-panes",                 "true" },
            { "-R", "show-chapter-numbers",                         "false" },
            { "-R", "show-verse-numbers",                           "false" },
            { "-R", "chapter-number-format",                        "none" },
            { "-R", "show-chapter-selector-after-book",             "false" },
            { "-R", "show-verse-selector",                          "false" },
            { "S-", "hide-empty-verses",                            "true" },
            { "SR", "hide-empty-chapters",                          "true" },
            { "S-", "hide-verse-number-1",                          "true" },
            { "S-", "verse-of-the-day",                             "false" },
            { "S-", "verse-of-the-day-default",                     "false" },
            { "S-", "verse-of-the-day-time",                        "12:00" },
            { "S-", "verse-of-the-day-christmas-date",              "default" },
            { "S-", "verse-of-the-day-easter-date",                 "western" },
            { "S-", "verse-of-the-day-book-collection",             "" },
            { "S-", "verse-of-the-day-style",                       "default" },
            { "SR", "daily-reminder",                               "false" },
            { "SR", "daily-reminder-default",                       "false" },
            { "SR", "daily-reminder-time",                          "07:30" },
            { "S-", "text-on-image",                                "false" },
            { "S-", "text-on-image-video",                          "false" },
            { "S-", "text-on-image-watermark-width",                "20" },
            { "S-", "text-on-image-watermark-margin",               "1" },
            { "S-", "text-on-image-watermark-position",             "bottom-right" },
            { "S-", "layout-config-change-nav-drawer-menu",         "true" },
            { "S-", "layout-config-change-toolbar-button",          "true" },
            { "S-", "layout-config-change-viewer-button",           "true" },
            { "S-", "layout-config-first-launch",                   "false" },
            { "SR", "security-prevent-screenshots",                 "false" },
            { "SR", "settings-app-layout-direction",                "false" },
            { "SR", "settings-book-selection",                      "true" },
            { "SR", "settings-interface-language",                  "true" },
            { "S-", "settings-red-letters",                         "false" },
            { "SR", "settings-daily-reminder",                      "false" },
            { "SR", "settings-daily-reminder-time",                 "false" },
            { "S-", "settings-verse-of-the-day",                    "false" },
            { "S-", "settings-verse-of-the-day-time",               "false" },
            { "S-", "settings-verse-of-the-day-book-collection",    "false" },
            { "SR", "settings-display-images-in-bible-text",        "true" },
            { "SR", "settings-display-videos-in-bible-text",        "true" },
            { "SR", "settings-show-border",                         "true" },
            { "S-", "settings-verse-numbers",                       "true" },
            { "S-", "settings-verse-layout",                        "true" },
            { "S-", "settings-verse-selection",                     "true" },
            { "S-", "settings-glossary-links",                      "true" },
            { "SR", "settings-audio-highlight-phrase",              "true" },
            { "SR", "settings-audio-speed",                         "true" },
            { "SR", "settings-audio-download-mode",                 "true" },
            { "SR", "settings-audio-access-method",                 "true" },
            { "SR", "settings-video-access-method",                 "true" },
            { "SR", "settings-keep-screen-on",                      "true" },
            { "SR", "settings-share-usage-data",                    "true" },
            { "SR", "share-app-link",                               "false" },
            { "SR", "share-download-app-link",                      "false" },
            { "SR", "share-download-app-link-url",                  "" },
            { "SR", "share-apk-file",                               "true" },
            { "SR", "settings-resize-keyboard",                     "true" },
            { "S-", "user-accounts",                                "false" },
            { "S-", "user-account-data-deletion-url",               "" },
        };

    /**
     EPUB table of contents default settings: setting name and setting value.
     */
    private static final String [][] epubTocDefaults = new String [][]
        { // Setting                 Setting name  ------ Setting value
          // ---------------------   ------------  ------------------------------
            { "epub-toc-book-names",               "true" },
            { "epub-toc-chapter-numbers",          "true" },
            { "epub-toc-section-headings",         "true" },
        };

    /**
     Reference default settings: scope, setting name and setting value.
     */
    private static final String [][] referenceDefaults = new String [][]
        { // Value   ---------------+
          // Setting   Setting name |  ------ Setting value
          // Scope     ------------ |  ------------------------------
          // ------    ------------- |  ---------------
            { "SR", "show-scripture-refs",                          "true" },
            { "SR", "ref-chapter-verse-separator",                  ":" },
            { "SR", "ref-verse-range-separator",                    "-" },
            { "SR", "ref-verse-list-separator",                     "," },
            { "SR", "ref-chapter-range-separator",                  "\u2014" },
            { "SR", "ref-chapter-list-separator",                   ";" },
            { "SR", "ref-extra-material",                           "" },
            { "S-", "ref-parse-introductions",                      "false" },
            { "S-", "ref-parse-glossary",                           "false" },
            { "SR", "show-footnotes",                               "true" },
            { "SR", "footnote-caller-type",                         "default" },
            { "SR", "footnote-caller-symbol",                       "" },
            { "SR", "footnote-caller-no-caller-to-auto",            "true" },
            { "SR", "show-cross-refs",                              "true" },
            { "SR", "crossref-caller-type",                         "default" },
            { "SR", "crossref-caller-symbol",                       "" },
            { "SR", "crossref-caller-no-caller-to-auto",            "true" },
            { "SR", "numerals-type",                                "default" },
            { "SR", "bc-allow-copy-text",                           "true" },
            { "SR", "bc-allow-long-press-select",                   "true" },
            { "SR", "bc-allow-share-text",                          "true" },
            { "S-", "bc-allow-text-on-image",                       "true" },
            { "S-", "bc-allow-text-on-image-edit-text",             "true" },
            { "S-", "bc-allow-verse-of-the-day",                    "true" },
            { "SR", "bc-allow-share-audio",                         "false" },
            { "SR", "bc-allow-share-video",                         "false" },
            { "SR", "bc-layout-allow-single-pane",                  "true" },
            { "S-", "bc-layout-allow-two-pane",                     "true" },
            { "S-", "bc-layout-allow-verse-by-verse",               "true" },
            { "SR", "bc-layout-selector-single-pane",               "true" },
            { "S-", "bc-layout-selector-two-pane-1",                "true" },
            { "S-", "bc-layout-selector-two-pane-2",                "true" },
            { "S-", "bc-layout-selector-verse-by-verse-1",          "true" },
            { "S-", "bc-layout-selector-verse-by-verse-2",          "true" },
            { "SR", "bc-layout-restricted",                         "false" },
            { "S-", "study-bible-explanatory-text-box",             "false" },
            { "S-", "study-bible-explanatory-text-collapsible",     "false" },
            { "S-", "study-bible-sidebars-collapsible",             "true" },
            { "S-", "study-bible-footnote-keyword-links",           "true" },
        };

    /**
     Apply the reference defaults matching the specified {@link AppConfig}
     value to the specified {@link SettingList}.

     @param configData identifies the app configuration.

     @param addToList adds the default settings matching the specified
     configuration to this {@link SettingList}.
     */
    public static void applyRefDefaults
    (
        AppConfig configData,
        SettingList addToList
    )
    {
        // Compared by identity, so a null configData is not RAB and gets the "S" rows rather than
        // throwing.
        boolean RAB = configData == AppConfig.RAB;

        /*
          Add the defaults whose scope matches the configuration.
         */
        for (String [] defaultSetting : referenceDefaults)
        {
            // Column 0 is the scope string, column 1 the setting name and column 2 its value;
            // every row in the reference table has all three.
            String scope = defaultSetting [ 0 ];

            // contains() tests each letter on its own: under RAB, {"S-",
            // "ref-parse-introductions", "false"} fails both tests and is skipped, while {"SR",
            // "show-footnotes", "true"} passes the second test and is added; outside RAB both rows
            // pass the first test.
            if ((RAB == false && scope.contains ("S")) ||
                (RAB == true && scope.contains ("R")))
            {
                // Rows are added in table order, so any ordering the list keeps follows the order
                // of referenceDefaults.
                addToList.addSetting (defaultSetting [ 1 ], defaultSetting [ 2 ]);
            }
        }
    }

    /**
     Apply the EPUB TOC defaults to the specified {@link SettingList}.

     @param addToList adds the EPUB TOC default settings to this
     {@link SettingList}.
     */
    public static void applyEpubTocDefaults
    (
        SettingList addToList
    )
    {
        /*
          Add EPUB TOC defaults.
         */
        for (String [] defaultSetting : epubTocDefaults)
        {
            // The EPUB rows have no scope column, so the name sits at index 0 and the value at
            // index 1, and every row is added whatever the configuration.
            addToList.addSetting (defaultSetting [ 0 ], defaultSetting [ 1 ]);
        }
    }

    /**
     Applies the main settings defaults defined in {@link #mainDefaults} to the
     specified {@link SettingList} according to the configuration specified in
     the {@link AppConfig} provided.

     @param appConfig identifies the app configuration.

     @param addToList add new settings to this list.

     @param override if true, the settings are put, otherwise added.
     */
    private static void applyMainDefaults
    (
        AppConfig appConfig,
        SettingList addToList,
        boolean override
    )
    {
        // Null also counts as not RAB here, since the test is a reference comparison and not a
        // method call on appConfig.
        boolean RAB = appConfig == AppConfig.RAB;

        /*
          Add the defaults whose scope matches the configuration.
         */
        for (String [] defaultSetting : mainDefaults)
        {
            // Some names appear twice in mainDefaults, once as "S-" and once as "-R", such as
            // annotation-bookmarks with "true" and "false". The two scopes never match the same
            // configuration, so each configuration picks up only one of the two rows.
            String scope = defaultSetting [ 0 ];

            // Same scope rule as applyRefDefaults: "SR" rows match either configuration, "S-" rows
            // match only outside RAB, and "-R" rows match only under RAB.
            if ((RAB == false && scope.contains ("S")) ||
                (RAB ==  true && scope.contains ("R")))
            {
                // The override flag is the only difference between the two public callers:
                // overrideDefaults passes true and applyDefaultsToHost passes false.
                if (override)
                {
                    // Called with override set, which is how overrideDefaults reaches this point.
                    addToList.putSetting (defaultSetting [ 1 ], defaultSetting [ 2 ]);
                }
                else
                {
                    // Called without override, which is how applyDefaultsToHost reaches this
                    // point.
                    addToList.addSetting (defaultSetting [ 1 ], defaultSetting [ 2 ]);
                }
            }
        }
    }

    /**
     Adds the main default settings defined in this class to the settings of
     the specified {@link SettingsHolder}, according to the holder's own
     {@link AppConfig}.

     @param host instance of {@link SettingsHolder} to receive the default
     settings defined in this class.
     */
    public static void applyDefaultsToHost
    (
        SettingsHolder host
    )
    {
        // Get app settings from hosted settings list.
        SettingList settings = host.getSettings();

        // Configuration default settings.
        AppConfig appConfig = host.getBuilderType();

        // The configuration comes from the host's own getBuilderType(), and only the main table is
        // applied; the reference and EPUB rows are left to applyRefDefaults and
        // applyEpubTocDefaults.
        applyMainDefaults (appConfig, settings, false);
    }

    /**
     Puts the main default settings defined in this class into the settings of
     the specified {@link SettingsHolder}, according to the {@link AppConfig}
     provided.

     @param host instance of {@link SettingsHolder} to receive the default
     settings defined in this class.

     @param appConfig identifies app configuration.
     */
    public static void overrideDefaults
    (
        SettingsHolder host,
        AppConfig appConfig
    )
    {
        // Get app settings from hosted settings list.
        SettingList settings = host.getSettings();

        // The configuration comes from the caller, not from the host's builder type, so the host's
        // list can receive the main rows of a configuration other than its own.
        applyMainDefaults (appConfig, settings, true);
    }

    /**
     Return a new {@link SettingList} holding the reference defaults for the
     specified {@link AppConfig} value.

     @param appConfig identifies app configuration.
     */
    public static SettingList createDefaults
    (
        AppConfig appConfig
    )
    {
        // A fresh list means the result holds only rows from referenceDefaults; main and EPUB
        // defaults are not added here.
        SettingList settings = new SettingList ();

        // For a non-RAB configuration this adds every row whose scope holds "S"; for RAB it adds
        // only the "SR" rows, since the reference table has no "-R" rows.
        applyRefDefaults (appConfig, settings);

        // Returned to the caller, and no reference to the list is kept in this class.
        return settings;
    }
}
