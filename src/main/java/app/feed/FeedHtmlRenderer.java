/*
 * Renders a Feed as standalone HTML: a list page with one clickable block per item, and a detail
 * page for a single item. Both builders run the same sequence on the inherited output: start the
 * document, write a head with title and CSS, open a container, append an inline script, then close
 * body and html and return the output. Item image URLs are first matched against an optional list
 * of local resource paths, then adjusted for app or web output. The shared script navigates on
 * click, taking its target from the clicked element's id.
 */
package app.feed;

import app.css.CssRule;
import app.css.StyledBase;
import app.css.StyleSheet;
import app.html.HtmlSanitizer;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.config.ColorScheme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedHtmlRenderer extends HtmlBuilder {
    /**
     * Local resource paths checked before the default images/ location; created empty on first use
     * unless setResourceList supplied one.
     */
    private List resourceList;

    public FeedHtmlRenderer(ProjectSettingsBase context, OutputFormat format) {
        super(context, format);
    }

    /**
     * Static so other style sheets can reuse the item rules; writeItemStyles adds them to its
     * built-in sheet.
     */
    public static void addBaseStyles(StyleSheet sheet) {
        sheet.addRule("img.feed-image", "width: 100%;");
        sheet.addRule("div.feed-item-base", "position: relative; cursor: pointer;");
    }

    private void appendScripts(Feed feed) {
        // The language code is passed as the theme name when reading the touch colour, so the
        // colour can differ per language.
        String themeName = getContext().getApp().getLanguageCode();
        String buttonTouchColor = getContext().getApp().getResources().getValue("FeedItemTouchColor", themeName);
        writeLine("function onClickItem(e) {");
        writeLine("    e.stopPropagation();");
        writeLine("    var target = e.target;");
        // Clicks can land on a child such as the image or title, so the script climbs to the
        // nearest ancestor that has an id, which is the item block.
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    target.dataset.navigating = 'true';");
        StringBuilder sb = new StringBuilder();
        sb.append("    target.style.backgroundColor = '");
        sb.append(buttonTouchColor);
        sb.append("';");
        writeLine(sb.toString());
        if (getFormat() == OutputFormat.HTML) {
            // Item ids have the form "F-n". Slicing off the prefix and padding to three digits
            // turns "F-7" into "007", so item 7 of feed "news" opens "feed-news-007.html".
            writeLine("    var itemId = target.id.slice(2).padStart(3, \"0\");");
            // The 100 ms delay leaves the touch colour visible briefly before the page changes.
            writeLine("    setTimeout(function() {");
            StringBuilder sb2 = new StringBuilder();
            sb2.append("        window.location.href = \"feed-");
            sb2.append(feed.getId());
            sb2.append("-\" + itemId + \".html\";");
            writeLine(sb2.toString());
            writeLine("    }, 100);");
        } else {
            // Outside HTML format the element id itself is used as the target URL.
            writeLine("    setTimeout(function() {");
            writeLine("        window.location.href = target.id;");
            writeLine("    }, 100);");
        }
        writeLine("    return false;");
        writeLine("}");
        writeLine("");
        // Unlike onClickItem, it does not stop propagation and always navigates to the element's
        // id, such as "FEED-website" on the detail page.
        writeLine("function onClickButton(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    target.dataset.navigating = 'true';");
        StringBuilder sb3 = new StringBuilder();
        sb3.append("    target.style.backgroundColor = '");
        sb3.append(buttonTouchColor);
        sb3.append("';");
        writeLine(sb3.toString());
        writeLine("    setTimeout(function() {");
        writeLine("        window.location.href = target.id;");
        writeLine("    }, 100);");
        writeLine("}");
        writeLine("");
        // The hover helper is written before the onload handler that calls setupHoverBlocks.
        writeHoverScript();
        writeLine("window.onload = function() {");
        writeLine("    els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("    for (var i = 0; i < els.length; i++) {");
        // Handlers attach by class substring. A div carrying "feed-item-base" gets the item
        // handler, and the button branch is tried only when it does not.
        writeLine("        if (els[i].className.indexOf('feed-item-base') >= 0) {");
        writeLine("            els[i].addEventListener('click', onClickItem, false);");
        writeLine("        }");
        writeLine("        else if (els[i].className.indexOf('feed-button') >= 0) {");
        writeLine("            els[i].addEventListener('click', onClickButton, false);");
        writeLine("        }");
        writeLine("    }");
        writeLine("");
        writeLine("    setupHoverBlocks('.feed-item-base');");
        writeLine("    setupHoverBlocks('.feed-button');");
        writeLine("");
        writeLine("}");
    }

    /**
     * Emits the head parts in a fixed order; the title is HTML-escaped and the styles come from
     * writeItemStyles.
     */
    private void writeHeader(Feed feed) {
        openHead();
        writeCharsetMeta();
        writeViewportMeta();
        StringBuilder sb = new StringBuilder();
        sb.append("<title>");
        sb.append(HtmlSanitizer.escapeHtml(feed.getTitle()));
        sb.append("</title>");
        writeLine(sb.toString());
        openStyle();
        writeItemStyles();
        closeStyle();
        closeHead();
    }

    /**
     * Looks for a resource whose file name equals the URL's cache file name, or that name plus an
     * extension; the first match wins.
     */
    private String resolveImageUrl(FeedItem item) {
        String imageUrl = item.getImageUrl();
        String localPath = "";
        Iterator<String> it = getResourceList().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String resourcePath = it.next();
            if (ImageCache.matchesUrl(resourcePath, imageUrl)) {
                localPath = resourcePath;
                break;
            }
        }
        // With no match, the image is assumed to sit under images/ with the name that
        // cacheFileName gives.
        if (StringUtils.isEmpty(localPath)) {
            StringBuilder sb = new StringBuilder();
            sb.append("images/");
            sb.append(ImageCache.cacheFileName(imageUrl));
            localPath = sb.toString();
        }
        // In the app, asset URLs are made relative and other paths are left unchanged. Elsewhere,
        // local paths get the base URL prefix.
        boolean isAndroidOutput = isAppFormat();
        if (isAndroidOutput) {
            if (localPath.startsWith("file:///android_asset")) {
                return localPath.replace("file:///android_asset/", "");
            }
            return localPath;
        } else if (isRemoteUrl(localPath)) {
            return localPath;
        } else {
            return prefixBaseUrl(localPath);
        }
    }

    private List getResourceList() {
        if (this.resourceList == null) {
            this.resourceList = new ArrayList();
        }
        return this.resourceList;
    }

    /**
     * Returns an empty string when the item is null or has no image URL; callers skip the image
     * block when it is empty.
     */
    private String getItemImageUrl(FeedItem item) {
        String imageUrl = "";
        if (item != null && item.hasThumbnail()) {
            imageUrl = resolveImageUrl(item);
        }
        return imageUrl;
    }

    private boolean isRemoteUrl(String value) {
        if (!StringUtils.isNotEmpty(value)) {
            return false;
        }
        String lower = value.toLowerCase();
        if (lower.startsWith("file://") || lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("content://") || lower.startsWith("data:")) {
            return true;
        }
        return false;
    }

    private void writeItemStyles() {
        ConfigStore settings = getContext().getApp();
        writeFontFaces(settings.getScreens(), getTitle(), getBuffer());
        int bodyFontSize = settings.getFontSizeLevel();
        // A level of zero or less leaves the font size alone. A level of 16 sets "font-size: 16px"
        // on body.feed in the shared font registry, and that rule is written out below because its
        // selector contains "feed".
        if (bodyFontSize > 0) {
            StyleSheet styles = settings.getFontRegistry();
            StyledBase body = styles.getOrCreateRule("body.feed");
            StringBuilder sb = new StringBuilder();
            sb.append(bodyFontSize);
            sb.append("px");
            body.setProperty("font-size", sb.toString());
        }
        // The built-in rules are rebuilt on each call, so only the shared registry carries changes
        // from one call to the next.
        StyleSheet builtIn = new StyleSheet();
        builtIn.addRule("#feed-container", "");
        builtIn.addRule("p", "margin: 0 0 0.75em 0;");
        addBaseStyles(builtIn);
        builtIn.addRule("*", "-webkit-tap-highlight-color: rgba(0,0,0,0);");
        builtIn.addRule("*", "-webkit-tap-highlight-color: transparent;");
        ColorScheme colors = settings.getResources();
        String themeName = settings.getLanguageCode();
        // HTML output gets multi-line CSS; other formats get single-line CSS.
        app.css.OutputFormat cssFormat = this.format == OutputFormat.HTML ? app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE;
        // Only HTML output caps the container at 300px wide and centres it; other formats keep the
        // empty container rule.
        if (this.format == OutputFormat.HTML) {
            StyledBase container = builtIn.findRule("#feed-container");
            container.setProperty("width", "100%");
            container.setProperty("max-width", "300px");
            container.setProperty("margin", "0 auto");
        }
        Iterator it = builtIn.iterator();
        while (it.hasNext()) {
            writeLine(((CssRule) it.next()).toCss(colors, themeName, cssFormat, resetBuilder()));
        }
        // Registry rules are written after the built-in ones, so at equal specificity they win in
        // the cascade; rules whose selector lacks "feed" are skipped.
        Iterator it2 = settings.getFontRegistry().iterator();
        while (it2.hasNext()) {
            CssRule rule = (CssRule) it2.next();
            if (rule.getSelector().contains("feed")) {
                writeLine(rule.toCss(colors, themeName, cssFormat, resetBuilder()));
            }
        }
    }

    /**
     * Writes one item block into the given buffer rather than through writeLine, so the caller
     * picks where it lands. In HTML format the click script expects the "F-n" id form that
     * buildFeedHtml produces. Titles are text-encoded, while descriptions keep their markup after
     * HtmlSanitizer.clean.
     */
    public void appendItemHtml(StringBuilder buffer, FeedItem item, String itemId) {
        String idAttribute = " id=\"" + itemId + "\"";
        String imageUrl = getItemImageUrl(item);
        appendLine(buffer, "<div class=\"feed-item feed-item-base\"" + idAttribute + ">");
        if (StringUtils.isNotEmpty(imageUrl)) {
            appendLine(buffer, "  <div class=\"feed-image-block\">");
            StringBuilder sb = new StringBuilder();
            sb.append("     <img class=\"feed-image\" src=\"");
            sb.append(HtmlSanitizer.escapeHtml(imageUrl));
            sb.append("\">");
            appendLine(buffer, sb.toString());
            StringBuilder sb2 = new StringBuilder();
            sb2.append("  ");
            sb2.append(closeDiv());
            appendLine(buffer, sb2.toString());
        }
        if (item.hasTitle()) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("  <div class=\"feed-title\">");
            sb3.append(HtmlSanitizer.encodeText(item.getTitle()));
            sb3.append("</div>");
            appendLine(buffer, sb3.toString());
        }
        if (item.hasDescription()) {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("  <div class=\"feed-description\">");
            sb4.append(HtmlSanitizer.clean(item.getDescription()));
            sb4.append("</div>");
            appendLine(buffer, sb4.toString());
        }
        appendLine(buffer, closeDiv());
    }

    public String buildFeedHtml(Feed feed) {
        startDocument();
        writeHeader(feed);
        openBodyWithClass("feed");
        writeLine("<div id=\"feed-container\">");
        // Items are numbered from 1 in list order, so the third item gets id "F-3"; an empty feed
        // leaves an empty container.
        ArrayList items = feed.getItems();
        int i = 1;
        Iterator it = items.iterator();
        while (it.hasNext()) {
            FeedItem item = (FeedItem) it.next();
            writeLine("");
            StringBuilder sb = new StringBuilder();
            sb.append("F-");
            sb.append(i);
            // Passing the inherited buffer keeps the item blocks in order with the lines that
            // writeLine emits.
            appendItemHtml(getBuffer(), item, sb.toString());
            i++;
        }
        writeLine(closeDiv());
        writeLine("<script>");
        appendScripts(feed);
        writeLine("</script>");
        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * The feed supplies the page title and the id the script uses; the item supplies the body.
     */
    public String buildItemPage(Feed feed, FeedItem item) {
        startDocument();
        writeHeader(feed);
        String imageUrl = getItemImageUrl(item);
        openBodyWithClass("feed");
        writeLine("<div id=\"feed-container\">");
        writeLine("");
        if (StringUtils.isNotEmpty(imageUrl)) {
            writeLine("  <div class=\"feed-image-block\">");
            StringBuilder sb = new StringBuilder();
            sb.append("     <img class=\"feed-image\" src=\"");
            sb.append(HtmlSanitizer.escapeHtml(imageUrl));
            sb.append("\">");
            writeLine(sb.toString());
            writeLine("  </div>");
        }
        if (item.hasTitle()) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("  <div class=\"feed-title\">");
            sb2.append(HtmlSanitizer.encodeText(item.getTitle()));
            sb2.append("</div>");
            writeLine(sb2.toString());
        }
        if (item.hasContent()) {
            String safeHtml = HtmlSanitizer.clean(item.getContent());
            // When the thumbnail is shown at the top, its copy inside the content is removed by
            // file name so the image does not appear twice.
            if (StringUtils.isNotEmpty(imageUrl) && item.hasThumbnail()) {
                safeHtml = HtmlSanitizer.removeImage(safeHtml, StringUtils.getFileName(item.getImageUrl()));
            }
            StringBuilder sb3 = new StringBuilder();
            sb3.append("  <div class=\"feed-content\">");
            // Passes iframe and img tags through removeTags before output.
            sb3.append(HtmlSanitizer.removeTags(HtmlSanitizer.removeTags(safeHtml, "iframe"), "img"));
            sb3.append("</div>");
            writeLine(sb3.toString());
        }
        // The button's id "FEED-website" is what onClickButton navigates to when it is tapped.
        writeLine(buildDiv("feed-button", "FEED-website", resolveText("Button_Visit_Website")));
        writeLine(closeDiv());
        writeLine("<script>");
        appendScripts(feed);
        writeLine("</script>");
        closeBody();
        closeHtml();
        return getOutput();
    }

    /**
     * Replaces the lookup list used by resolveImageUrl; only pages built after this call see the
     * new list.
     */
    public void setResourceList(List resourceList) {
        this.resourceList = resourceList;
    }
}
