package app.html2;

import app.audio.BundleEntry;
import app.audio.BundleItem;
import app.audio.FilesetKind;
import app.audio.FilesetVariant;
import app.audio.IconSpec;
import app.audio.Attribute;
import app.audio.ItemTag;
import app.audio.MediaItem;
import app.audio.MediaItemList;
import app.audio.AttributeList;
import app.audio.RegexRule;
import app.audio.RegexRuleList;
import app.audio.ResizeMode;
import app.audio.Setting;
import app.audio.SettingList;
import app.audio.ZoomMode;

import app.html.StringUtils;

import app.settings.AppConfig;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;

import app.config2.DataKey;

import app.css.CssRule;
import app.css.Declaration;
import app.css.StyleSheet;

import app.language.FontType;
import app.language.LanguageInfo;
import app.language.SortInfo;

import app.image.ImageExtras;
import app.video.Placement;

import java.util.ArrayList;
import java.util.Set;

/**
 * Abstract base class with helpers for writing XML elements.
 */
abstract public class AbstractLdmlWriter extends HtmlWriter {

    /// Project configuration
    private final ProjectSettingsBase config;

    /// Name passed to the constructor
    private String name;

    /// Whether asset handling is enabled
    private boolean assets = false;

    /// If true, this is being written for a print publication
    private boolean print = false;

    /// If true, UI styles are included
    private boolean ui = false;

    /**
     * Constructor
     *
     * @param config Project configuration
     * @param name   name
     * @param book   book being processed
     */
    public AbstractLdmlWriter(ProjectSettingsBase config, String name, Book book) {
        this.config = config;
        this.name = name;
    }

    //////////////////
    /// Helpers
    //////////////////

    /**
     * Add XML for image extras
     *
     * @param level   level of indentation
     * @param extras a list of the extras
     */
    private void writePlacements(int level, ImageExtras extras) {
        for (Placement p : extras) {
            String caption = "";
            if (p.hasCaption()) {
                caption = " caption=\"" + escape(p.getCaption()) + "\"";
            }
            // The caption attribute is added only when the placement has one.
            appendIndented(level, "<placement pos=\"" + p.getPosition().getCode() + "\" ref=\"" + escape(p.getRef()) + "\"" + caption + "/>");
        }
    }

    /**
     * Create XML for a collation element.
     *
     * @param level the element level
     * @param info  language info to generate info for
     */
    private void writeSortMethod(int level, LanguageInfo info) {
        SortInfo sort = info.getSortInfo();
        // Sort types without a case below produce only the wrapper and the optional ignore-chars.
        appendIndented(level, "<sort-method type=\"" + sort.getType().getCode() + "\">");
        String ignoreChars = info.getIgnoreChars();
        if (StringUtils.isNotEmpty(ignoreChars)) {
            appendIndented(level + 1, "<ignore-chars>" + escape(ignoreChars) + "</ignore-chars>");
        }
        switch (sort.getType()) {
            case SAME_AS:
                // Link to another language
                appendIndented(level + 1, "<same-as lang=\"" + sort.getSameAsLanguage() + "\"/>");
                break;

            case SIMPLE:
                // Add sort lines
                appendIndented(level + 1, "<sort-lines>");
                for (String s : sort.getSortLines()) {
                    appendIndented(level + 2, "<sort-line>" + escape(s) + "</sort-line>");
                }
                appendIndented(level + 1, "</sort-lines>");
                break;

            case ICU_RULES:
                // Add ICU rules
                appendIndented(level + 1, "<rules>" + escape(sort.getRules()) + "</rules>");
                break;
        }
        appendIndented(level, "</sort-method>");
    }

    /**
     * Determine whether a style is user interface only
     *
     * @param style style to check
     * @return true if this publication includes UI stuff, and the style is UI-only
     */
    private boolean isUiStyle(CssRule style) {
        // Always false when UI styles are not included, whatever the style origin.
        return ui && style.hasOrigin() && style.getOrigin().equals("ui");
    }

    //////////////////
    /// Other
    //////////////////

    /**
     * Write an audio file
     *
     * @param level     level of indentation
     * @param audioItem item to write
     * @param elem      XML element (e.g., "audio", or "filename")
     */
    protected void writeAudioFile(int level, MediaItem audioItem, String elem) {
        // The obf attribute below needs both this check and an alternate name.
        boolean isObfuscated = isAssetObfuscated(audioItem);
        String filename = audioItem.getFileName();
        // Normalizes an empty name to "" so the later emptiness check alone decides whether the
        // element is written.
        if (StringUtils.isEmpty(filename)) {
            filename = "";
        }
        // Reduction happens before the emptiness check, so a name that reduces to empty writes no
        // element.
        if (getPrint()) {
            filename = StringUtils.getFileName(filename);
        }

        // Open tag and add settings
        if (StringUtils.isNotEmpty(filename)) {
            // Attributes appear only when meaningful. Length only for a positive duration, volume
            // only below 100 (100 is the default), e.g. progress 80 gives volume="80".
            String s = ("<" + elem
                    + (audioItem.hasSourceName() ? " id=\"" + audioItem.getSourceName() + "\"" : "")
                    + (audioItem.hasTypeCode() ? " src=\"" + audioItem.getTypeCode() + "\"" : "")
                    + (audioItem.getDuration() > 0 ? " len=\"" + audioItem.getDuration() + "\"" : "")
                    + (audioItem.hasSize() ? " size=\"" + audioItem.getSize() + "\"" : "")
                    + (audioItem.getProgress() < 100 ? " volume=\"" + audioItem.getProgress() + "\"" : "")
                    + (isObfuscated && audioItem.hasAlternateName() ? " obf=\"" + audioItem.getAlternateName() + "\"" : "")
                    + ">");

            // Add filename and close tag
            appendIndented(level, s + escape(filename) + closeTag(elem));
        }
    }

    /**
     * Create XML for reversal changes
     *
     * @param level   level of indentation
     * @param changes list of changes to write out
     * @param type    value for the type attribute
     */
    protected void writeChanges(int level, RegexRuleList changes, String type) {
        // Nothing is written for print publications.
        if (getNotPrint()) {
            // Skip for print
            if (!changes.isEmpty()) {
                // Skip if there are no changes
                if (!changes.isEnabled()) {
                    newLine();
                    appendIndented(level, "<changes type=\"" + type + "\">");
                    for (RegexRule change : changes) {
                        // Add a <change> block for each rule
                        String enabled = (change.isEnabled() ? "" : " enabled=\"false\"");

                        // Start the element
                        appendIndented(level + 1, "<change" + enabled + ">");

                        if (change.hasReplacements()) {
                            // Add <name> with the symbolic name if we have one
                            for (BundleEntry replace : change.getReplacements()) {
                                // An entry in the default language carries no lang attribute.
                                String lang = (replace.isDefault() ? "" : " lang=\"" + replace.getKey() + "\"");
                                appendIndented(level + 2, "<name" + lang + ">" + escape(replace.getValue()) + "</name>");
                            }
                        }

                        // Add the regex
                        String pattern = escape(change.getPattern());

                        // Add the replacement text
                        String rep = escape(change.getReplacement());

                        // Add the nodes
                        appendIndented(level + 2, "<find>" + pattern + "</find>");
                        appendIndented(level + 2, "<replace>" + rep + "</replace>");

                        // End the element
                        appendIndented(level + 1, "</change>");
                    }
                    appendIndented(level, "</changes>");
                }
            }
        }
    }

    /**
     * Create a <features> block
     *
     * @param level      level of indentation
     * @param settings   settings to list
     * @param source     a second list of settings, used to identify settings with non-default settings
     * @param defaultCat value for the type attribute
     */
    protected void writeFeatures(int level, SettingList settings, SettingList source, String defaultCat) {
        // A null or empty list writes nothing.
        if (settings != null && !settings.isEmpty()) {
            // Get the name of the setting node
            String name = pickName(DataKey.FEATURE);

            // Add each of the settings
            ArrayList<String> lines = new ArrayList<String>();
            for (Setting s : settings) {
                boolean include = true;
                // UI output lists every setting; the comparison against the source list applies
                // only when UI is off and a source list was given.
                if (!getUi() && source != null) {
                    // If there is a second setting list, only include values that differ from it
                    if (source.hasSetting(s.getKey())) {
                        // Check whether the setting is different from the source
                        include = !source.getString(s.getKey()).equals(s.getValue());
                    } else if (getProject().getBuilderType() == AppConfig.RAB) {
                        // For RAB, skip settings that are not in the source list
                        include = false;
                    }
                }
                if (include) {
                    // Write the setting
                    String value = escape(s.getValue());
                    lines.add("<" + name + " name=\"" + s.getKey() + "\" value=\"" + value + "\"/>");
                }
            }

            // Write the element contents, if we have anything to write
            if (!lines.isEmpty()) {
                String s = ((StringUtils.isNotEmpty(defaultCat) ? " type=\"" + defaultCat + "\"" : ""));
                appendIndented(level, "<features" + s + ">");
                for (String s1 : lines) {
                    appendIndented(level + 1, s1);
                }
                appendIndented(level, "</features>");
            }
        }
    }

    /**
     * Create a <features> block
     *
     * @param level      level of indentation
     * @param settings   settings to list
     * @param defaultCat value for the type attribute
     */
    protected void writeFeatureList(int level, SettingList settings, String defaultCat) {
        writeFeatures(level, settings, null, defaultCat);
    }

    /**
     * Write an image
     *
     * @param level       level of indentation
     * @param icon        icon to display
     */
    protected void writeImage(int level, IconSpec icon) {
        // Width and height attributes are written only when present.
        String width = (icon.hasWidth() ? " width=\"" + icon.getWidth() + "\"" : "");
        String height = (icon.hasHeight() ? " height=\"" + icon.getHeight() + "\"" : "");
        String zoom = "";
        if (icon.getZoomMode() != ZoomMode.DEFAULT) {
            zoom += " zoom=\"" + icon.getZoomMode().getValue() + "\"";
        }
        String resize = "";
        if (icon.getResizeMode() != ResizeMode.DEFAULT) {
            resize += " resizing=\"" + icon.getResizeMode().getValue() + "\"";
        }
        // CUSTOM_RESIZING is not DEFAULT, so it gets both the resizing attribute and this width
        // taken from getDpi.
        if (icon.getResizeMode() == ResizeMode.CUSTOM_RESIZING) {
            resize += " resizing-width=\"" + icon.getDpi() + "\"";
        }

        // Get the filename
        String url;
        // With assets on, the density-specific URL is tried first. If it is empty, the other form
        // is used.
        if (getAssets()) {
            url = icon.getUrlForDensity(true);
            if (StringUtils.isEmpty(url)) {
                // Fall back to the other form
                url = icon.getUrlForDensity(false);
            }
        } else {
            // Get the default filename
            url = icon.getUrl();
        }

        // Without a URL no image element is written at all, even if size, zoom or extras are set.
        if (StringUtils.isNotEmpty(url)) {
            // If we have a URL and extras, embed extras in a tag
            if (icon.hasExtras()) {
                appendIndented(level, "<image" + width + height + zoom + resize + ">");
                appendIndented(level + 1, "<filename>" + escape(url) + "</filename>");
                writePlacements(level + 1, icon.getExtras());
                appendIndented(level, "</image>");

            } else {
                // Just include the URL
                appendIndented(level, "<image" + width + height + zoom + resize + ">"
                        + escape(url) + "</image>");
            }
        }
    }

    /**
     * Create a series of <image> blocks
     *
     * @param level    level of indentation
     * @param category list of icons to write
     */
    protected void writeImages(int level, ItemTag category) {
        // A null or empty category writes nothing, not even the images wrapper.
        if (category != null && !category.isEmpty()) {
            // If we have one or more images, write them out
            newLine();
            // The type attribute is written only for a named category.
            String attrs = (StringUtils.isNotEmpty(category.getName()) ? " type=\"" + category.getName() + "\"" : "");
            appendIndented(level, "<images" + attrs + ">");
            for (IconSpec icon : category) {
                writeImage(level + 1, icon);
            }
            appendIndented(level, "</images>");
        }
    }

    /**
     * Create a series of <metadata> blocks
     *
     * @param level    level of indentation
     * @param metadata map containing the requested metadata
     */
    protected void writeMetadata(int level, AttributeList metadata) {
        if (metadata != null && !metadata.isEmpty()) {
            // Add metadata elements
            ensureNewLine();
            appendIndented(level, "<metadata>");
            for (Attribute e : metadata) {
                // Valueless entries are skipped. The metadata wrapper is still written if every
                // entry is skipped.
                if (e.hasValue()) {
                    String lang = (e.hasQualifier() ? " lang=\"" + e.getQualifier() + "\"" : "");
                    // Newlines become the two characters backslash and n, so "a" newline "b" is
                    // stored as a\nb and the attribute stays on one line.
                    String value = e.getValue().replace("\n", "\\n");
                    appendIndented(level + 1, "<meta name=\"" + e.getName() + "\"" + lang
                            + " content=\"" + escape(value) + "\"/>");
                }
            }
            appendIndented(level, "</metadata>");
        }
    }

    /**
     * Create a series of <styles> blocks for a style sheet
     *
     * @param level        level of indentation
     * @param styleSheet   style sheet to convert
     */
    protected void writeStyles(int level, StyleSheet styleSheet) {
        writeStylesOfType(level, styleSheet, "");
    }

    /**
     * Create a <styles> block for a style sheet
     *
     * @param level        level of indentation
     * @param styleSheet   style sheet to convert
     * @param type         value for the type attribute
     */
    protected void writeStylesOfType(int level, StyleSheet styleSheet, String type) {
        if (!styleSheet.isEmpty()) {
            boolean first = true;
            for (CssRule style : styleSheet) {
                // Predefined styles are written only if marked custom, or if they have the "ui"
                // origin and this publication includes UI styles.
                if (!style.isPredefined() || style.isCustom() || isUiStyle(style)) {
                    if (style.hasSelector()) {
                        // If we have a block with a style selector, write out the style element
                        String selector = " name=\"" + escape(style.getSelector()) + "\"";
                        String category = (style.hasOrigin() ? " category=\"" + style.getOrigin() + "\"" : "");
                        String styleType = (style.hasStyleType() ? " type=\"" + style.getStyleType().getName() + "\"" : "");

                        // See if we have a description
                        boolean hasDescription = ((style.isCustom() || style.isImported()) && style.hasScope());

                        // Start the tag
                        if (style.isCustom() || style.isImported() || hasDescription || !style.getDeclarations().isEmpty()) {
                            // Write the style if it is custom or imported, has a description,
                            // or has any declarations

                            // Open the tag
                            if (first) {
                                // Make sure there's a leading newline
                                newLine();

                                // Add the <styles> tag
                                String tag = (StringUtils.isNotEmpty(type) ? "<styles type=\"" + type + "\">" : "<styles>");
                                appendIndented(level, tag);
                                first = false;
                            }

                            // Start a <style> block
                            appendIndented(level + 1, "<style" + selector + styleType + category + ">");

                            if (hasDescription) {
                                // Add a <description> tag if appropriate
                                String elem = "<description>" + escape(style.getScope()) + "</description>";
                                appendIndented(level + 2, elem);
                            }

                            // In print the declaration element may take the key's print name.
                            String styleTag = pickName(DataKey.STYLE_DECL);
                            for (Declaration decl : style.getDeclarations()) {
                                // Write out all declarations
                                appendIndented(level + 2, "<" + styleTag + " property=\"" + escape(decl.getProperty())
                                        + "\" value=\"" + escape(decl.getValue()) + "\"/>");
                            }

                            // End the tag
                            appendIndented(level + 1, "</style>");
                        }
                    }
                }
            }

            // Add a terminal </styles> if we wrote anything
            if (!first) {
                appendIndented(level, "</styles>");
            }
        }
    }

    /**
     * Write out language info for a writing system
     *
     * @param level     level of indentation
     * @param info      information about the writing system
     * @param addDetail whether we want the writing system details included
     */
    public void writeWritingSystem(int level, LanguageInfo info, boolean addDetail) {
        // Prepare text to start the writing system tag
        String types = "";
        if (info.hasFontTypes()) {
            // Combine font types into a bar-delimited list
            for (FontType t : info.getFontTypes()) {
                // Codes are joined with "|". For example, two font types with codes x and y give
                // type="x|y".
                if (!types.isEmpty()) {
                    types += "|";
                }
                types += t.getCode();
            }
            // Prepare text to add into the writing-system tag
            types = " type=\"" + types + "\"";
        }
        // The attribute is written only for disabled systems. Its absence means enabled.
        String enabled = (info.isEnabled() ? "" : " enabled=\"false\"");

        // Generate the <writing-system> tag
        appendIndented(level, "<writing-system"
                + (" code=\"" + info.getCode() + "\"")
                + types
                + enabled
                + ">");

        if (info.hasDisplayNames()) {
            // Add the display name
            appendIndented(level + 1, "<display-names>");
            for (BundleEntry entry : info.getDisplayNames()) {
                // Display names are filtered by language inclusion. Abbreviation forms below are
                // written for every language.
                if (isLanguageIncluded(entry.getKey())) {
                    // Create blocks for the included languages
                    appendIndented(level + 2, "<form lang=\"" + entry.getKey() + "\">"
                            + escape(entry.getValue()) + "</form>");
                }
            }
            appendIndented(level + 1, "</display-names>");
        }

        if (addDetail) {
            // Add abbreviations if we have them
            if (info.hasAbbreviations()) {
                // Add the start tag
                newLine();
                appendIndented(level + 1, "<abbrev>");

                // Add all the forms
                for (BundleEntry e : info.getAbbreviations()) {
                    appendIndented(level + 2, "<form lang=\"" + e.getKey() + "\">"
                            + escape(e.getValue()) + "</form>");
                }

                // Add the end tag
                appendIndented(level + 1, "</abbrev>");
            }

            // Add the font family name if we have one
            if (StringUtils.isNotEmpty(info.getFontFamily())) {
                appendIndented(level + 1, "<font-family>" + escape(info.getFontFamily()) + "</font-family>");
            }

            // Add non-default relative font size
            if (info.getFontRelativeSize() != 100) {
                appendIndented(level + 1, "<trait name=\"font-relative-size\" value=\""
                        + info.getFontRelativeSize() + "\"/>");

            }

            // Add the text direction
            appendIndented(level + 1, "<trait name=\"text-direction\" value=\"" + info.getTextDirection().getValue() + "\"/>");

            if (info.hasKeyboard()) {
                // Add keyboard settings
                appendIndented(level + 1, "<trait name=\"keyboard-id\" value=\""
                        + info.getKeyboardId() + "\"/>");
            }

            // Sort settings come after the traits and before the alphabet.
            if (!info.isSortMethodOmitted()) {
                // Add collation settings unless they are omitted
                writeSortMethod(level + 1, info);
            }

            // Add the alphabet
            String test = info.getAlphabet();
            if (StringUtils.isNotEmpty(test)) {
                appendIndented(level + 1, "<alphabet>" + test + "</alphabet>");
            }

            // Add input buttons
            test = info.getInputButtons();
            if (StringUtils.isNotEmpty(test)) {
                appendIndented(level + 1, "<input-buttons>" + test + "</input-buttons>");
            }

            if (info.hasReversalFilename()) {
                // Add the filename to use for reversals
                appendIndented(level + 1, "<reversal-filename>"
                        + escape(StringUtils.getFileName(info.getReversalFilename())) + "</reversal-filename>");
            }

            if (info.hasFeatures()) {
                // Add the writing system features
                newLine();
                // No source list is passed, so every feature of the writing system is written.
                writeFeatureList(level + 1, info.getFeatures(), "writing-system");
            }
        }

        // Close the tag
        appendIndented(level, "</writing-system>");
    }

    /**
     * Generate a closing tag
     *
     * @param name name of the tag to close
     * @return the string for the closing tag
     */
    protected String closeTag(String name) {
        return "</" + name + ">";
    }

    /**
     * @return the project
     */
    protected ConfigStore getProject() {
        // The project comes from the configuration passed to the constructor.
        return config.getApp();
    }

    /**
     * @return the settings
     */
    protected ProjectSettingsBase getConfig() {
        return config;
    }

    /**
     * Get the XML node name for a structural tag
     *
     * @param key structural tag to get the name for
     * @return XML node name for the specified tag
     */
    protected String pickName(DataKey key) {
        // The print name is used only when the key defines one. Otherwise the normal name applies
        // even in print.
        if (getPrint() && key.hasPrintName()) {
            return key.getPrintName();
        } else {
            return key.getName();
        }
    }

    /**
     * Determine whether an audio file can be obfuscated
     *
     * @param audioItem audio item to check
     * @return true if assets are enabled and the audio file maps to an assets fileset variant
     */
    protected boolean isAssetObfuscated(MediaItem audioItem) {
        // findMedia may yield null. Then the item gets no obf attribute.
        FilesetVariant v = getConfig().findMedia(audioItem);
        return (v != null && getAssets() && v.getKind() == FilesetKind.ASSETS);
    }

    /**
     * @return the print
     */
    protected boolean getPrint() {
        return print;
    }

    /**
     * @return ! getPrint()
     */
    protected boolean getNotPrint() {
        return !print;
    }

    /**
     * @return the ui
     */
    protected boolean getUi() {
        return ui;
    }

    /**
     * @return the assets
     */
    protected boolean getAssets() {
        return assets;
    }

    /**
     * Determine whether a language should be included in the output.
     *
     * @param code language code to check
     * @return true if the language should be included
     */
    protected boolean isLanguageIncluded(String code) {
        return isIncluded(code, null);
    }

    /**
     * Determine if a language should be included
     *
     * @param code    language code to check
     * @param uiLangs the list of UI languages (null for everything but translations)
     * @return true if the language should be included
     */
    protected boolean isIncluded(String code, Set<String> uiLangs) {
        boolean retVal;
        // With a UI language set, inclusion is pure membership, and print mode and enabled state
        // are not consulted.
        if (uiLangs != null) {
            // If we are interested in only certain languages, return it
            retVal = uiLangs.contains(code);
        } else {
            // See if this is the default language
            boolean isSpecial = (StringUtils.isNotEmpty(code) && code.equals(BundleItem.defaultName));
            if (getPrint() && !isSpecial) {
                // For print, skip languages that are not enabled
                LanguageInfo lang = getProject().getFileRegistry().findLanguage(code);
                retVal = (lang != null && lang.isEnabled());
            } else {
                // Include everything else
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Generate an opening tag
     *
     * @param name name of the tag to open
     * @return the string for the opening tag
     */
    protected String openTag(String name) {
        return "<" + name + ">";
    }

    /**
     * @param print the print to set
     */
    protected void setPrint(boolean print) {
        this.print = print;
    }

    /**
     * Write an <audio-files> block for a list of media items
     *
     * @param level level of indentation
     * @param audioItems list of audio files
     */
    protected void writeAudioFiles(int level, MediaItemList audioItems) {
        if (audioItems != null && !audioItems.isEmpty()) {
            newLine();
            appendIndented(level, "<audio-files>");
            for (MediaItem audioItem : audioItems) {
                // Items without a file name are skipped. The element name is "filename" inside
                // each audio element.
                if (audioItem.hasFileName()) {
                    appendIndented(level + 1, "<audio>");
                    writeAudioFile(level + 2, audioItem, "filename");
                    appendIndented(level + 1, "</audio>");
                }
            }
            appendIndented(level, "</audio-files>");
        }
    }
}
