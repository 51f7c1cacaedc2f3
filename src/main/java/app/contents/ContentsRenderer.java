/*
 * Builds a complete HTML page for one contents screen. renderPage opens the document and writes a
 * head with embedded CSS, then walks the screen's top-level items, dispatching each by kind to a
 * writer for plain or heading items, carousels, grids, feeds or video, and finally appends a
 * click-handling script. The writers share the itemIndex counter, which gives each clickable block
 * an I-n id that the script navigates to, and the urlCache, which remembers resolved image URLs
 * per filename and book. Image paths are probed through an optional PathChecker. Feed entries are
 * delegated to a FeedHtmlRenderer that receives the list set through setItems.
 */
package app.contents;

import app.language.LanguageInfo;
import app.audio.BundleItem;
import app.audio.UiKeys;
import app.audio.SettingList;

import app.css.CssRule;
import app.css.StyleSheet;

import app.feed.Feed;
import app.feed.FeedHtmlRenderer;
import app.feed.FeedItem;

import app.html.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.html2.HtmlBuilder;
import app.html2.OutputFormat;

import app.settings2.SettingsHolder;

import app.config.ColorScheme;
import app.config.ColorValue;

import app.scripture.BibleSession;
import app.scripture.Binding;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.LookupOptions;

/**
 * Single-use-per-page writer: renderPage resets the item counter but not the URL cache, so one
 * instance can render several pages while reusing image lookups.
 */
public class ContentsRenderer extends HtmlBuilder {
    /**
     * Supplied by the host to answer whether a relative image path exists; resolveImageUrl is its
     * only caller, and without one no candidate paths are tried.
     */
    public interface PathChecker {
        boolean exists(String path);
    }

    private final BibleSession session;
    /**
     * Maps "filename|testamentCode|bookCode" to the final URL; entries are never removed, so a
     * result resolved before setPathChecker is called is still returned afterwards.
     */
    private final Map urlCache;
    /**
     * Running number shared by default items and carousel and grid children; it forms the I-n
     * block ids and the A-n audio ids, so an item's audio icon and block carry the same n.
     */
    private int itemIndex;
    /**
     * Handed to each FeedHtmlRenderer through setResourceList; created empty on first use if
     * setItems was never called or was given null.
     */
    private List items;
    private PathChecker pathChecker;
    /**
     * Filled by loadDisplayOptions from the "show-titles" and "show-subtitles" preferences; only
     * writeDefaultItem consults these two flags, so carousel, grid and heading blocks always show
     * their text.
     */
    private boolean showTitles;
    private boolean showSubtitles;

    public ContentsRenderer(BibleSession context, OutputFormat format) {
        super(format);
        this.session = context;
        this.urlCache = new HashMap();
    }

    /**
     * Fixed layout rules appended after the registry rules in writeStyles, so at equal specificity
     * they win over them. The token ContentsItemTouchColor is left in the values, and each rule's
     * toCss later receives the color scheme.
     */
    private static StyleSheet createBaseStyles() {
        StyleSheet rules = new StyleSheet();
        rules.addRule("div.contents-item-block-base",
                "position: relative; cursor: pointer;");
        rules.addRule("div.contents-item-block-base:hover",
                "background-color: ContentsItemTouchColor;");
        rules.addRule("div.contents-heading-block-base",
                "position: relative;");
        rules.addRule("div.contents-text-block-base",
                "text-align: left;");
        rules.addRule("div.contents-layout-horizontal",
                "display: flex; flex-direction: row; align-items: center;");
        rules.addRule("div.contents-layout-vertical",
                "display: flex; flex-direction: column;");
        rules.addRule("div.contents-layout-reverse",
                "flex-direction: row-reverse");
        // The text side takes the remaining width while the image block keeps its own size (flex 0
        // 0 auto).
        rules.addRule("div.contents-layout-horizontal .contents-text-block",
                "flex: 1 1 auto;");
        rules.addRule("div.contents-layout-horizontal .contents-image-block",
                "float:none; margin:0; flex:0 0 auto;");
        rules.addRule("div.contents-layout-vertical .contents-image-block",
                "float:none; margin:0; margin-bottom: 6px;");
        // A second rule for the same selector; both apply, this one adding the right-hand gap
        // between image and text.
        rules.addRule("div.contents-layout-horizontal .contents-image-block",
                "margin-right:12px;");
        // For IMAGE_RIGHT_TEXT_LEFT the image sits on the right, so the gap moves to its left
        // side.
        rules.addRule("div.contents-layout-horizontal.contents-layout-reverse .contents-image-block",
                "margin-left:12px; margin-right:0;");
        rules.addRule("img.contents-image",
                "width:100%; height:auto; display:block;");
        rules.addRule("div.contents-item-locked",
                "position: relative;");
        // Draws a yellow corner triangle on locked items through a zero-size box with wide
        // borders; the lock icon from writeDefaultItem sits on top of it at z-index 10.
        rules.addRule("div.contents-item-locked::after",
                "content: ''; position: absolute; top: 0; right: 0; "
                    + "width: 0; height: 0; "
                    + "border-left: 50px solid transparent; "
                    + "border-top: 50px solid yellow; "
                    + "background-size: cover; border-width: 70px;");
        rules.addRule("div.contents-item-locked-image",
                "position:absolute; top:8px; right:8px; z-index:10;");
        rules.addRule("div.contents-item-audio-image",
                "position:absolute; bottom:8px; right:8px; width:24px; height:24px; z-index:10;");
        rules.addRule("div.contents-carousel-row",
                "overflow-x: auto; overflow-y: hidden; -webkit-overflow-scrolling: touch; white-space: nowrap; padding: 8px 0;");
        rules.addRule("div.contents-carousel-inner",
                "display: -webkit-flex; display: flex; -webkit-flex-direction: row; flex-direction: row; -webkit-flex-wrap: nowrap; flex-wrap: nowrap; -webkit-align-items: stretch; align-items: stretch; padding-right: 1px;");
        rules.addRule("div.contents-carousel-item-block-base",
                "flex: 0 0 auto; margin-right:10px; vertical-align: top; box-sizing: border-box; white-space: normal; cursor: pointer;");
        rules.addRule("div.contents-carousel-item-block-base:hover",
                "background-color: ContentsItemTouchColor;");
        rules.addRule("div.contents-carousel-inner > .contents-carousel-item-block-base:last-child",
                "margin-right: 0;");
        // Each nK divisor is a little more than K, so K cards plus their gaps fill less than the
        // row and part of the next card shows, hinting at horizontal scrolling. Example for n3 in
        // a 340px row: (340 - 20) / 3.25 ≈ 98.5px per card, 3 cards plus 2 gaps ≈ 315px, leaving
        // about 25px of the fourth.
        rules.addRule(".contents-carousel-inner.n1 .contents-carousel-item-block-base",
                "width: calc((100% - (0 * 10px)) / 1.20);");
        rules.addRule(".contents-carousel-inner.n2 .contents-carousel-item-block-base",
                "width: calc((100% - (1 * 10px)) / 2.20);");
        rules.addRule(".contents-carousel-inner.n3 .contents-carousel-item-block-base",
                "width: calc((100% - (2 * 10px)) / 3.25);");
        rules.addRule(".contents-carousel-inner.n4 .contents-carousel-item-block-base",
                "width: calc((100% - (3 * 10px)) / 4.30);");
        rules.addRule(".contents-carousel-inner.n5 .contents-carousel-item-block-base",
                "width: calc((100% - (4 * 10px)) / 5.30);");
        rules.addRule("div.contents-carousel-item-block img",
                "width: 100%;");
        rules.addRule("div.contents-carousel-item-text-block",
                "padding-top: 6px; padding-bottom: 6px;");
        rules.addRule("div.contents-carousel-item-title-block",
                "display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
        rules.addRule("div.contents-carousel-item-subtitle-block",
                "padding-top: 4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
        rules.addRule("div.contents-grid-row",
                "display: -webkit-box; display: -webkit-flex; display: flex; -webkit-flex-wrap: wrap; flex-wrap: wrap; justify-content: space-between; padding: 8px 0;");
        // Only two- and three-column grids get a width here; writeGrid names the class after the
        // child count, so other counts get no width from these base rules.
        rules.addRule("div.contents-grid-cols-2 .contents-grid-item-block",
                "width: calc((100% - 10px) / 2);");
        rules.addRule("div.contents-grid-cols-3 .contents-grid-item-block",
                "width: calc((100% - (2 * 10px)) / 3);");
        rules.addRule("div.contents-grid-item-block-base",
                "flex: 0 0 auto; box-sizing: border-box; cursor: pointer;");
        rules.addRule("div.contents-grid-item-block-base:hover",
                "background-color: ContentsItemTouchColor;");
        rules.addRule("div.contents-grid-item-block-base img",
                "width: 100%;");
        rules.addRule("div.contents-grid-item-text-block",
                "padding-top: 6px; padding-bottom: 6px;");
        rules.addRule("div.contents-grid-item-title-block",
                "display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
        rules.addRule("div.contents-grid-item-subtitle-block",
                "padding-top: 4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
        return rules;
    }

    private ContentsContext getConfig() {
        return this.session.getContentsContext();
    }

    private ColorValue getRefColor() {
        // Looked up each time it is called rather than cached; buildItemStyle passes it to the
        // item as the reference color for a CUSTOM background.
        return this.session.getSettings().getResources().findSection("ContentsItemBlockRefColor");
    }

    private FeedHtmlRenderer createFeedRenderer() {
        // A new renderer per feed block, each sharing the same resource list.
        FeedHtmlRenderer renderer = new FeedHtmlRenderer(this.session, getFormat());
        renderer.setResourceList(getItems());
        return renderer;
    }

    private List getItems() {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        return this.items;
    }

    private String resolveImageUrl(String filename, Document testament, BookDocument book) {
        // A null testament or book contributes an empty code, e.g. "cover.png||" for an item that
        // is not a reference link.
        String tstBk = (testament != null) ? testament.getBookCode() : "";
        String bkBk = (book != null) ? book.getBookCode() : "";
        String cacheKey = filename + "|" + tstBk + "|" + bkBk;
        // A hit skips all existence probes and the base-URL prefix, since the cached value already
        // has both applied.
        if (this.urlCache.containsKey(cacheKey)) {
            return (String) this.urlCache.get(cacheKey);
        }

        String resolved = filename;
        if (this.pathChecker != null) {
            // Without both testament and book there is nothing to prefix, so the plain path is
            // resolved without an existence check.
            if (testament == null || book == null) {
                resolved = resolveImagePath(filename);
            } else {
                // Try the prefixed and plain image paths first, then the book's own folder
                String prefix = BibleSession.buildKeyPrefix(testament, book);
                // The first two candidates go through resolveImagePath before being probed, while
                // the two "books/" candidates are probed as raw relative paths.
                String prefixed1 = resolveImagePath(prefix + filename);
                String prefixed2 = resolveImagePath(filename);
                String prefixed3 = "books/" + testament.getBookCode() + "/" + book.getBookCode() + "/" + filename;
                String prefixed4 = "books/" + testament.getBookCode() + "/" + book.getBookCode() + "/" + prefix + filename;
                if (this.pathChecker.exists(prefixed1)) {
                    resolved = prefixed1;
                } else if (this.pathChecker.exists(prefixed2)) {
                    resolved = prefixed2;
                } else if (book.isBloomPlayer()) {
                    if (this.pathChecker.exists(prefixed3)) {
                        resolved = prefixed3;
                    } else if (this.pathChecker.exists(prefixed4)) {
                        resolved = prefixed4;
                    }
                }
            }
        }

        // Applied to every outcome, including the bare-filename fallback, and the prefixed result
        // is what gets cached.
        resolved = prefixBaseUrl(resolved);
        this.urlCache.put(cacheKey, resolved);
        return resolved;
    }

    /**
     * Returns either "" or a complete attribute that begins with a space, so callers can append it
     * straight after another attribute. Example: background NONE and padding CUSTOM 4, 8, 4, 8
     * gives style="background-color: inherit; border-radius: 0; box-shadow: none; padding: 4px 8px
     * 4px 8px;".
     */
    private String buildItemStyle(ContentItem item) {
        String style = "";
        switch (item.getBackgroundMode()) {
            case NONE:
                style = style + "background-color: inherit;";
                style = style + " border-radius: 0;";
                style = style + " box-shadow: none;";
                break;
            case CUSTOM:
                style = style + "background-color: "
                        + item.resolveBackground(getRefColor()).getValue(this.session.getSettings().getLanguageCode()) + ";";
                break;
        }
        switch (item.getPaddingMode()) {
            case NONE:
                style = style + " padding: 0;";
                break;
            case CUSTOM:
                style = style + " padding: "
                    + item.getPaddingTop() + "px "
                    + item.getPaddingRight() + "px "
                    + item.getPaddingBottom() + "px "
                    + item.getPaddingLeft() + "px;";
                break;
        }
        // If both modes are neither NONE nor CUSTOM, no style attribute is written at all.
        if (StringUtils.isNotEmpty(style)) {
            return " style=\"" + style + "\"";
        }
        return "";
    }

    /**
     * Fallback order: the user's interface language, then BundleItem.defaultName, then the
     * item's default text. The result can still be empty or null if all three are unset.
     */
    private String resolveItemText(BundleItem props) {
        // The current font's code is used as the lookup key; with no current font the first step
        // is skipped and the default name is tried first.
        LanguageInfo lang = this.session.getSettings().getCurrentFont();
        String s = lang != null ? props.getValue(lang.getCode()) : null;
        if (StringUtils.isEmpty(s))
            s = props.getValue(BundleItem.defaultName);
        if (StringUtils.isEmpty(s))
            s = props.firstAvailableValue();
        return s;
    }

    private void loadDisplayOptions() {
        // Called for each renderPage, so preference changes between pages take effect on the next
        // render.
        SettingList props = getConfig().getPreferences();
        this.showTitles = props.getBoolean("show-titles");
        this.showSubtitles = props.getBoolean("show-subtitles");
    }

    /**
     * Picks which registry rules go into the contents page: "body" (any case), or any selector
     * containing "contents" or "feed" (case-sensitive). Empty selectors and UI keys are excluded
     * first. Example: "div.feed-item" is kept and "p.verse" is dropped.
     */
    private static boolean isContentsBlock(CssRule rule) {
        String s = rule.getSelector();
        if (!StringUtils.isNotEmpty(s) || UiKeys.isUiKey(s))
            return false;
        if (s.equalsIgnoreCase("body"))
            return true;
        if (s.contains("contents"))
            return true;
        return s.contains("feed");
    }

    private void writeStyles() {
        SettingsHolder settings = this.session.getSettings();
        writeFontFaces(settings.getScreens(), getTitle(), out);
        // Must run before the registry loop below so the changed body.contents rule is written
        // with the new size; a size of 0 or less leaves the rule as it is. Example: 18 sets
        // font-size to "18px".
        if (settings.getTextSize() > 0) {
            settings.getFontRegistry().findRule("body.contents").setProperty(
                    "font-size", settings.getTextSize() + "px");
        }
        ColorScheme colors = settings.getResources();
        String appearance = settings.getLanguageCode();
        // HTML output gets readable multi-line CSS; every other format gets single-line CSS.
        app.css.OutputFormat styleFormat = (this.format == OutputFormat.HTML) ? app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE;

        ArrayList list = settings.getFontRegistry();
        int i, j = list.size();
        for (i = 0; i < j; ++i) {
            CssRule rule = (CssRule) list.get(i);
            if (isContentsBlock(rule)) {
                // resetBuilder is called for each rule so that every toCss call starts from a
                // fresh builder.
                String css = rule.toCss(colors, appearance, styleFormat, resetBuilder());
                writeLine(css);
            }
        }

        // Written after the registry rules and before the base styles.
        writeLine("#content {");
        if (getFormat() == OutputFormat.HTML)
            writeLine("    max-width: 500px;");
        else {
            // The first declaration covers engines that ignore the transparent keyword; where both
            // are understood, the second overrides the first.
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }
        writeLine("}");
        writeLine("");

        StyleSheet styles = createBaseStyles();
        // Feed base rules are added to the same sheet so both sets go out in one pass with the
        // same colors and format.
        FeedHtmlRenderer.addBaseStyles(styles);
        j = styles.size();
        for (i = 0; i < j; ++i) {
            CssRule rule = (CssRule) styles.get(i);
            String css = rule.toCss(colors, appearance, styleFormat, resetBuilder());
            writeLine(css);
        }
    }

    private void writeHead(ContentScreen screen) {
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        // The page title uses the first available value of the screen title rather than the
        // language fallback in resolveItemText.
        writeLine("<title>Contents - " + screen.getTitleProps().firstAvailableValue() + "</title>");
        writeStyleBlock();
        closeHead();
        writeLine("");
    }

    private void writeScript() {
        String appearance = this.session.getSettings().getLanguageCode();
        // The same touch color that the CSS hover rules name is read here as a concrete value for
        // the inline background set on click.
        String touchColor = this.session.getSettings().getResources()
                .getValue("ContentsItemTouchColor", appearance);

        writeLine("function onClickItem(e) {");
        writeLine("    e.stopPropagation();");
        writeLine("    var target = e.target;");
        // Climbs from the clicked element to the nearest ancestor with an id, which is the block's
        // I-n (or feed item) id.
        writeLine("    while (target.id == '') { target = target.parentNode; }");

        // Highlights the block first and navigates 100 ms later, so the color change is visible
        // before the page changes.
        writeLine("    target.style.background='" + touchColor + "';");
        writeLine("    setTimeout(function() {");
        // The element id itself becomes the URL, e.g. "I-3", for the host to intercept.
        writeLine("        window.location.href = target.id;");
        writeLine("    }, 100);");
        writeLine("    return false;");

        writeLine("}");
        writeLine("");

        writeLine("function onClickAudioItem(e) {");
        // Stops the click from reaching the enclosing item block, so tapping the speaker icon
        // opens only the audio target (its A-n id) and not the item.
        writeLine("    e.stopPropagation();");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    window.location.href = target.id;");
        writeLine("    return false;");

        writeLine("}");
        writeLine("");
        writeLine("var els = document.getElementsByTagName('img');");
        writeLine("");
        // These loops run where the script is placed, after the content div, so every image and
        // div already exists when they run.
        writeLine("for (var i = 0; i < els.length; i++) {");
        writeLine("    if (els[i].parentNode.className.indexOf('contents-item-audio-image') >= 0) {");
        writeLine("        els[i].addEventListener('click', onClickAudioItem, false);");
        writeLine("    }");
        writeLine("}");
        writeLine("els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("for (var i = 0; i < els.length; i++) {");
        // Matches by substring, so the "-base" variants and the combined class lists written by
        // the item writers are all matched; the heading blocks (contents-heading-block) are not
        // matched.
        writeLine("    if ((els[i].className.indexOf('contents-item-block') >= 0) ||");
        writeLine("        (els[i].className.indexOf('contents-grid-item-block') >= 0) ||");
        writeLine("        (els[i].className.indexOf('contents-carousel-item-block') >= 0) ||");
        writeLine("        (els[i].className.indexOf('feed-item-base') >= 0)) {");

        writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writeLine("    }");
        writeLine("}");

        writeLine("");
        writeHoverScript();
        writeLine("");
        // Hover setup waits for DOMContentLoaded, unlike the click wiring above, which runs
        // immediately.
        writeLine("document.addEventListener('DOMContentLoaded', function() {");
        writeLine("    setupHoverBlocks('.contents-item-block-base');");
        writeLine("    setupHoverBlocks('.contents-grid-item-block-base');");
        writeLine("    setupHoverBlocks('.contents-carousel-item-block-base');");
        writeLine("});");
    }

    private void writeStyleBlock() {
        writeLine("<style type=\"text/css\">");
        writeStyles();
        writeLine("</style>");
    }

    private void writeCarousel(ContentItem item) {
        writeLine("<div class=\"contents-carousel\">");
        writeHeading(item, "carousel");
        writeLine("<div class=\"contents-carousel-row\">");
        // Chooses the nK width class. Example: visible-items 4 gives "n4"; without the property it
        // is "n3". The base styles define rules only for n1 to n5.
        String vi = "n" + item.getProperties().getIntOrDefault(
                "visible-items", 3);
        writeLine("<div class=\"contents-carousel-inner " + vi + "\">");
        ArrayList list = item.getChildren();
        int i, j = list.size();
        for (i = 0; i < j; ++i) {
            ContentItem subItem = (ContentItem) list.get(i);
            // Each child is resolved on its own, so children can point to different books and
            // their images are probed against their own folders.
            Binding bookRef = resolveBookRef(subItem);
            // Uses the shared counter, so carousel child ids continue the numbering of earlier
            // blocks on the page.
            String id = " id=\"I-" + this.itemIndex + "\"";
            writeLine("<div class=\"contents-carousel-item-block contents-carousel-item-block-base\""
                    + id + buildItemStyle(subItem) + " tabindex=\"0\">");
            ContentLayout layout = subItem.getLayout();
            if (layout.hasImage() && subItem.hasImageFilename()) {
                String url = resolveImageUrl(subItem.getImageFilename(),
                        bookRef.getTestament(), bookRef.getBook());
                writeLine("<img src=\"" + url + "\" alt=\"" + resolveItemText(
                        subItem.getTitleProps()) + "\"/>");
            }
            // The text block is written only if the child has header text; the title and subtitle
            // inside it are then each optional.
            if (layout.hasText() && subItem.hasHeaderText()) {
                writeLine("<div class=\"contents-carousel-item-text-block\">");
                if (subItem.hasTitleProps()) {
                    String text = resolveItemText(subItem.getTitleProps());
                    writeLine("<div class=\"contents-carousel-item-title-block contents-carousel-item-title\">"
                            + replaceTildes(text) + "</div>");
                }
                if (subItem.hasSubtitleProps()) {
                    String text = resolveItemText(subItem.getSubtitleProps());
                    writeLine("<div class=\"contents-carousel-item-subtitle-block contents-carousel-item-subtitle\">"
                            + replaceTildes(text) + "</div>");
                }
                writeLine(closeDiv());
            }
            writeLine(closeDiv());
            this.itemIndex++;
        }
        // Closes, in order, the inner flex container, the scrolling row and the outer carousel
        // div.
        writeLine(closeDiv());
        writeLine(closeDiv());
        writeLine(closeDiv());
    }

    private void writeFeed(ContentItem item) {
        // The link target of a feed item is the feed id used to find the downloaded feed.
        String feedId = item.getLinkTarget();
        Feed feed = this.session.getDownloadQueue().findFeedById(feedId);
        // A missing or empty feed writes nothing at all, not even the heading.
        if (feed != null && !feed.hasNoItems()) {
            FeedHtmlRenderer frb = createFeedRenderer();
            writeLine("<div class=\"contents-feed\">");
            writeHeadingBlock(item, "feed",
                    "FEED-" + feed.getId());
            writeLine("<div class=\"contents-feed-items\">");
            int maxItems = item.getProperties().getIntOrDefault(
                    "max-items", 2);
            int i;
            // Bounded by both the max-items property (default 2) and the feed length. Example:
            // max-items 5 with 3 entries writes ids F-id-0 to F-id-2. Feed entries do not advance
            // itemIndex.
            for (i = 0; i < maxItems && i < feed.getItems().size(); ++i) {
                FeedItem feedItem = (FeedItem) feed.getItems().get(i);
                // The feed renderer appends straight into this builder's buffer instead of going
                // through writeLine.
                frb.appendItemHtml(getBuffer(), feedItem, "F-" + feed.getId() + "-" + i);
            }
            writeLine(closeDiv());
            writeLine(closeDiv());
        }
    }

    private void writeGrid(ContentItem item) {
        writeLine("<div class=\"contents-grid\">");
        writeHeading(item, "grid");
        // The column class comes from the child count. Example: three children give
        // contents-grid-cols-3, so each cell is (100% - 20px) / 3 wide and space-between spreads
        // them across the row.
        writeLine("<div class=\"contents-grid-row contents-grid-cols-" + item.getChildren().size() + "\">");
        ArrayList list = item.getChildren();
        int i, j = list.size();
        for (i = 0; i < j; ++i) {
            ContentItem subItem = (ContentItem) list.get(i);
            Binding bookRef = resolveBookRef(subItem);
            String id = " id=\"I-" + this.itemIndex + "\"";
            writeLine("<div class=\"contents-grid-item-block contents-grid-item-block-base\""
                    + id + buildItemStyle(subItem) + " tabindex=\"0\">");
            ContentLayout layout = subItem.getLayout();
            if (layout.hasImage() && subItem.hasImageFilename()) {
                String url = resolveImageUrl(subItem.getImageFilename(),
                        bookRef.getTestament(), bookRef.getBook());
                writeLine("<img src=\"" + url + "\" alt=\"" + resolveItemText(
                        subItem.getTitleProps()) + "\"/>");
            }
            if (layout.hasText() && subItem.hasHeaderText()) {
                writeLine("<div class=\"contents-grid-item-text-block\">");
                if (subItem.hasTitleProps()) {
                    String text = resolveItemText(subItem.getTitleProps());
                    writeLine("<div class=\"contents-grid-item-title-block contents-grid-item-title\">"
                            + replaceTildes(text) + "</div>");
                }
                if (subItem.hasSubtitleProps()) {
                    String text = resolveItemText(subItem.getSubtitleProps());
                    writeLine("<div class=\"contents-grid-item-subtitle-block contents-grid-item-subtitle\">"
                            + replaceTildes(text) + "</div>");
                }
                writeLine(closeDiv());
            }
            writeLine(closeDiv());
            this.itemIndex++;
        }
        // Closes the grid row and then the outer grid div.
        writeLine(closeDiv());
        writeLine(closeDiv());
    }

    private void writeHeading(ContentItem item, String blockName) {
        writeHeadingBlock(item, blockName, null);
    }

    /**
     * Writes nothing when the item has no header text. The class names derive from blockName, e.g.
     * "grid" gives contents-grid-heading with -title and -subtitle children; id is optional and
     * null means no id attribute.
     */
    private void writeHeadingBlock(ContentItem item, String blockName, String id) {
        if (item.hasHeaderText()) {
            String baseClass = "contents-" + blockName + "-heading";
            String idAttr = "";
            if (id != null)
                idAttr = " id=\"" + id + "\"";
            writeLine("<div class=\"" + baseClass + "\"" + idAttr + ">");
            if (item.hasTitleProps()) {
                String text = resolveItemText(item.getTitleProps());
                writeLine("<div class=\"" + baseClass + "-title\">"
                        + replaceTildes(text) + "</div>");
            }
            if (item.hasSubtitleProps()) {
                String text = resolveItemText(item.getSubtitleProps());
                writeLine("<div class=\"" + baseClass + "-subtitle\">"
                        + replaceTildes(text) + "</div>");
            }
            writeLine(closeDiv());
        }
    }

    private void writeBlock(ContentItem item) {
        // HEADING shares the default writer, which tells the two apart itself; any kind not listed
        // here falls through and writes nothing.
        switch (item.getItemType()) {
            case DEFAULT:
            case HEADING:
                writeDefaultItem(item);
                break;
            case CAROUSEL:
                writeCarousel(item);
                break;
            case FEED:
                writeFeed(item);
                break;
            case GRID:
                writeGrid(item);
                break;
            case VIDEO:
                writeVideo(item);
                break;
        }
    }

    private void writeDefaultItem(ContentItem item) {
        Binding bookRef = resolveBookRef(item);
        Document testament = bookRef.getTestament();
        BookDocument book = bookRef.getBook();
        ContentLayout layout = item.getLayout();

        String baseClass = "";
        boolean locked = false;

        String style = buildItemStyle(item);
        // Heading blocks get neither an id nor a tabindex, and their class is not matched by the
        // click script, so they are not clickable.
        if (item.getItemType() == ItemKind.HEADING) {
            writeLine("<div class=\"contents-heading-block contents-heading-block-base\""
                    + style + ">");
        } else {
            String id = "I-" + this.itemIndex;
            baseClass = "contents-item-block contents-item-block-base ";
            // The link class records whether the item opens a scripture reference or another
            // screen.
            if (item.isReferenceLink())
                baseClass +=  "contents-link-ref";
            else
                baseClass += "contents-link-screen";

            // Only reference links into quiz documents can be locked; the session decides whether
            // the chapter is visible, and a hidden chapter gets the locked class and the lock
            // icon.
            if (item.isReferenceLink() && BookDocument.isQuizDocument(book)) {
                boolean visible = this.session.isChapterVisible(testament, book);
                locked = !visible;
                if (!visible) {
                    baseClass = baseClass + " contents-item-locked";
                }
            }
            writeLine("<div class=\"" + baseClass + "\" id=\"" + id + "\"" + style + " tabindex=\"0\">");
            if (locked) {
                writeLine("<div class=\"contents-item-locked-image\"><img src=\"" + resolveImagePath2("ic_lock_black_24.png") + "\"/></div>");
            }
        }
        // Written for headings as well; the A-n id shares its number with the block's I-n id.
        if (item.hasAudioProps()) {
            String audioImage = resolveImagePath2("ic_volume_up_black_24.png");
            String audioId = "A-" + this.itemIndex;
            writeLine("<div class=\"contents-item-audio-image\"><img id=\"" + audioId + "\" src=\"" + audioImage + "\"/></div>");
        }

        String layoutClass = "";
        // Top-bottom, text-only and image-only stack vertically; left and right images use the
        // horizontal flex row, with the reverse class flipping the order for a right-hand image.
        switch (layout) {
            case IMAGE_TOP_TEXT_BOTTOM:
            case TEXT_ONLY:
            case IMAGE_ONLY:
                layoutClass = "contents-layout-vertical";
                break;
           case IMAGE_LEFT_TEXT_RIGHT:
               layoutClass = "contents-layout-horizontal";
               break;
           case IMAGE_RIGHT_TEXT_LEFT:
               layoutClass = "contents-layout-horizontal contents-layout-reverse";
               break;
        }
        writeLine("<div class=\"" + layoutClass + "\">");
        if (layout.hasImage() && item.hasImageFilename()) {
            String url = resolveImageUrl(item.getImageFilename(), testament, book);
            String width = null;
            if (item.hasProperties()) {
                // An explicit image-width property wins. Otherwise only stacked layouts default to
                // 100%, and horizontal layouts leave the width to the flex rules. Example: "40%"
                // gives style="width:40%;".
                width = item.getProperties().getString("image-width", null);
            }
            if (width == null && (layout == ContentLayout.IMAGE_TOP_TEXT_BOTTOM || layout == ContentLayout.IMAGE_ONLY))
                width = "100%";
            // Reuses the style variable; the item's own style has already been written with the
            // opening div above.
            style = (StringUtils.isNotEmpty(width)) ? " style=\"width:" + width + ";\"" : "";
            writeLine("<div class=\"contents-image-block\"" + style + ">");
            writeLine("<img class=\"contents-image\" src=\"" + url + "\"/>");
            writeLine(closeDiv());
        }
        if (layout.hasText()) {
            writeLine("<div class=\"contents-text-block contents-text-block-base\">");
            if (item.hasTitleProps() && this.showTitles) {
                String text = resolveItemText(item.getTitleProps());
                String className = item.isHeading() ? "contents-heading-title" : "contents-title";
                writeLine("<div class=\"" + className + "\">"
                        + replaceTildes(text) + "</div>");
            }
            if (item.hasSubtitleProps() && showSubtitles) {
                String text = resolveItemText(item.getSubtitleProps());
                String className = item.isHeading() ? "contents-heading-subtitle" : "contents-subtitle";
                writeLine("<div class=\"" + className + "\">"
                        + replaceTildes(text) + "</div>");
            }

            // The reference line needs all of: a non-heading item, a reference link, the
            // show-reference property, a navigation target, and a book that is neither dirty nor a
            // quiz.
            boolean showRef = item.getProperties().getBoolean("show-reference");
            if (!item.isHeading() && item.isReferenceLink() && showRef) {
                LookupOptions ref = item.getNavigationTarget();
                if (ref != null
                        && !BookDocument.isDirtyDocument(book)
                        && !BookDocument.isQuizDocument(book)) {
                    String refText = this.session.formatReference(testament, ref);
                    if (StringUtils.isNotEmpty(refText)) {
                        writeLine("<div class=\"contents-ref\">" + refText + "</div>");
                    }
                }
            }
            writeLine(closeDiv());
        }
        // Closes the layout div and then the item (or heading) div.
        writeLine(closeDiv());
        writeLine(closeDiv());
        // Incremented for headings too, so ids skip a number after each heading. Example: heading,
        // item, item gives the items I-1 and I-2.
        this.itemIndex++;
    }

    private void writeVideo(ContentItem item) {
        writeLine("<div class=\"contents-video\">");
        writeLine(closeDiv());
    }

    private String replaceTildes(String s) {
        // replaceAll takes a regular expression, but "~" has no special meaning there, so each
        // tilde becomes the space entity. Example: "St~John" becomes "St", the entity, then
        // "John".
        if (s.contains("~"))
            return s.replaceAll("~", spaceEntity);
        return s;
    }

    /**
     * Items that are not reference links get a Binding with a null testament and null book.
     * Otherwise the collection named in the target is used, or the session's first book if none is
     * named, and the book is looked up in it by code.
     */
    private Binding resolveBookRef(ContentItem item) {
        BookDocument book = null;
        Document testament = null;

        if (item.isReferenceLink()) {
            LookupOptions ref = item.getNavigationTarget();
            if (ref.hasCollection())
                testament = this.session.findBookByCode(ref.getCollectionId());
            else
                testament = this.session.getFirstBook();
            if (testament != null) {
                book = testament.findEntry(ref.getBookCode());
            }
        }
        return new Binding(testament, book);
    }

    protected String resolveImagePath2(String name) {
        // HTML output looks for built-in icons under "images/"; other formats use the bare name.
        // Both are then given the base URL.
        return prefixBaseUrl((this.format == OutputFormat.HTML) ? "images/" + name : name);
    }

    public String renderPage(ContentScreen screen) {
        // The head is written before loadDisplayOptions because styles depend only on settings,
        // while the display flags are needed only by the item writers that follow.
        startDocument();
        writeHead(screen);
        loadDisplayOptions();
        openBodyWithClass("contents");
        writeLine("<div id=\"content\">");
        // Reset per page so block ids always start at I-0.
        this.itemIndex = 0;
        ArrayList list = screen.getItems();
        for (int i = 0, j = list.size(); i < j; ++i) {
            ContentItem item = (ContentItem) list.get(i);
            writeBlock(item);
        }
        writeLine(closeDiv());
        // The script goes after the content so its element lookups find every block.
        writeLine("<script>");
        writeScript();
        writeLine("</script>");
        closeBody();
        closeHtml();
        return getOutput();
    }

    public void setPathChecker(PathChecker checker) {
        this.pathChecker = checker;
    }

    /**
     * Takes effect for feed blocks written after this call; passing null makes the next feed
     * renderer get a fresh empty list.
     */
    public void setItems(List items) {
        this.items = items;
    }
}
