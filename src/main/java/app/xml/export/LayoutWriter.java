/*
 * Builds complete HTML pages for choosing book layouts: a single-pane list, two- or three-slot
 * views, a verse-by-verse list, and an info page for one item. Each render method writes in a
 * fixed order: document start, a head whose style block is generated from the session settings,
 * body markup built by writeItem, then an inline script (the info page has none), and returns the
 * accumulated output. The markup and the scripts share one id scheme. Item blocks are "bc" plus
 * index and menus are "menu-" plus index, and clicks navigate to hrefs "I-", "M-" or "R-" followed
 * by that index. Theme, text direction, font and text size are read from the host's settings each
 * time they are written.
 */
package app.xml.export;

import app.audio.BundleItem;
import app.audio.UiKeys;
import app.config.ColorScheme;
import app.css.CssRule;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.html2.OutputFormat;
import app.language.LanguageInfo;
import app.scripture.BibleSession;
import app.scripture.Document;
import app.settings2.SettingsHolder;
import java.util.Iterator;
import java.util.List;

public class LayoutWriter extends HtmlBuilder
{
        /**
         * Session whose settings supply theme, direction, font and text size, and which supplies
         * the books listed in single-pane mode.
         */
        private final BibleSession host;
        /**
         * Optional image filter set through setFilter; while it is null, resolveImagePath returns
         * image paths exactly as given.
         */
        private LayoutWriter.ImageFilter filter;

        public LayoutWriter(BibleSession host, OutputFormat format)
        {
            super(format);
            this.host = host;
        }

        private BibleSession getHost()
        {
            return this.host;
        }

        private String dropdownIconName()
        {
            // White icon variant for a dark theme, black otherwise; arrowIconName below chooses
            // the same way.
            return this.getHost().getSettings().isDarkTheme() ? "ic_dots_vertical_24_white.png" : "ic_dots_vertical_24_black.png";
        }

        private String resolveText(BundleItem item)
        {
            // Tries the value for the current font's language code, then the default entry, then
            // whichever value is present first; the result can still be empty if the item holds
            // none.
            LanguageInfo lang = this.getHost().getSettings().getCurrentFont();
            String s = lang != null ? item.getValue(lang.getCode()) : null;
            if (StringUtils.isEmpty(s))
            {
                s = item.getValue(BundleItem.defaultName);
            }

            if (StringUtils.isEmpty(s))
            {
                s = item.firstAvailableValue();
            }

            return s;
        }

        private boolean isRightToLeft()
        {
            // Direction is read from the stored app state, where only the value 1 means right to
            // left; a missing key counts as 0, left to right.
            return this.host.getSettings().getAppState().getInt("layout-direction", 0) == 1;
        }

        private void writeLayoutStyles()
        {
            SettingsHolder settings = this.host.getSettings();
            this.writeFontFaces(settings.getScreens(), this.getTitle(), this.out);
            // A text size of zero or less leaves the registry alone. A positive size, say 18, is
            // written into the body.layout rule as font-size 18px before the rules are emitted
            // below, so it reaches the output and stays on that shared rule afterwards.
            if (settings.getTextSize() > 0)
            {
                settings.getFontRegistry().getOrCreateRule("body.layout").setProperty("font-size", settings.getTextSize() + "px");
            }

            ColorScheme colorScheme = settings.getResources();
            String themeName = settings.getLanguageCode();
            // HTML output keeps rules on multiple lines; any other format gets each rule on a
            // single line.
            app.css.OutputFormat format2 = this.format == OutputFormat.HTML ? app.css.OutputFormat.MULTI_LINE : app.css.OutputFormat.SINGLE_LINE;
            Iterator ruleIterator = settings.getFontRegistry().iterator();

            // Walks the font registry, skipping rules whose selector is a UI key or is empty, and
            // writes each remaining rule as CSS; once the iterator is exhausted it appends the
            // fixed layout and menu styles and returns.
            while(true)
            {
                CssRule rule;
                do
                {
                    do
                    {
                        if (!ruleIterator.hasNext())
                        {
                            this.writeLine("#layout {");
                            if (this.getFormat() == OutputFormat.HTML)
                            {
                                this.writeLine("    max-width: 500px;");
                            }
                            else
                            {
                                this.writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
                                this.writeLine("    -webkit-tap-highlight-color: transparent;");
                            }

                            this.writeLine("}");
                            // Item blocks sit at z-index 1, a block with an open menu is raised to
                            // 20 and the menu content to 30, so an open menu is drawn over the
                            // blocks after it.
                            this.writeLine(".layout-item-block { overflow: visible !important; position: relative; z-index: 1; }");
                            this.writeLine(".layout-item-menu-open { z-index: 20 !important; }");
                            // In right-to-left layouts the dropdown's float, its side margin and
                            // the menu's anchor all switch from right to left.
                            this.writeLine(".layout-dropdown { float: " + (this.isRightToLeft() ? "left" : "right") + "; position: relative; display: inline-block; margin-top: 8px; margin-" + (this.isRightToLeft() ? "left" : "right") + ": 8px; }");
                            this.writeLine(".layout-dropbtn { color: gray; border: none; cursor: pointer; display: inline-block; }");
                            this.writeLine(".layout-dropbtn-image { display: block; }");
                            String fontFamilyStyle = " font-family: " + this.fontFamily() + "; ";
                            this.writeLine(".layout-dropdown-content { display: none; position: absolute; " + fontFamilyStyle + (this.isRightToLeft() ? "left" : "right") + ": 0; min-width: 140px; box-shadow: 0 8px 16px rgba(0,0,0,0.2); z-index: 30; }");
                            this.writeLine(".layout-dropdown-content a { color: inherit; padding: 12px 16px; text-decoration: none; display: block; }");
                            this.writeLine(".layout-dropdown-content a:hover { background-color: #f1f1f1; }");
                            this.writeLine(".show { display: block; }");
                            return;
                        }

                        rule = (CssRule)ruleIterator.next();
                    }
                    while(UiKeys.isUiKey(rule.getSelector()));
                }
                while(!StringUtils.isNotEmpty(rule.getSelector()));

                this.writeLine(rule.toCss(colorScheme, themeName, format2, this.resetBuilder()));
            }
        }

        private void writeHeader()
        {
            this.openHead();
            this.writeCharsetMeta();
            this.writeViewportMeta();
            this.writeLine("<title>Layout</title>");
            // The style block reads the session settings while it is written, so changed settings
            // appear in the next page rendered.
            this.writeStyleBlock();
            this.closeHead();
            this.writeLine("");
        }

        private void writeItem(int index, Document item, Document selected, boolean compare, boolean dropdown)
        {
            // Reference comparison: only the very object passed as selected is highlighted, and
            // only when compare is set; with compare set, a null item also matches a null
            // selection.
            boolean selectable = item == selected && compare;
            // The id bc plus index ties this block to the scripts, which recover the index with
            // substring(2); for bc12 that gives 12.
            this.writeLine("<div class=\"" + (selectable ? "layout-item-block" + " layout-item-selected" : "layout-item-block") + "\" id=\"bc" + index + "\">");
            // The menu is written only when requested, the item exists and its item's first entry
            // is flagged.
            if (dropdown && item != null && item.firstEntryHasFlag())
            {
                this.writeLine(this.openDiv("layout-dropdown"));
                String image = "<img class=\"layout-dropbtn-image\" src=\"" + this.dropdownIconName() + "\" />";
                // Both the toggle span and the menu links stop event propagation in the script, so
                // opening a menu or choosing an entry does not also select the item.
                this.writeLine("<span onclick=\"onShowDropdownMenu(event, '" + index + "')\" class=\"layout-dropbtn\">" + image + "</span>");
                this.writeLine("<div id=\"menu-" + index + "\" class=\"layout-dropdown-content layout-popup-menu\">");
                // The links carry M- or R- plus the index as href, so choosing More Info on item 4
                // navigates to M-4.
                this.writeLine("  <a onclick=\"onDropdownMenuItemClick(event)\" href=\"M-" + index + "\">More Info</a>");
                this.writeLine("  <a onclick=\"onDropdownMenuItemClick(event)\" href=\"R-" + index + "\">Remove</a>");
                this.writeLine(this.closeDiv());
                this.writeLine(this.closeDiv());
            }

            if (item != null && item.hasStyles())
            {
                // The path goes through resolveImagePath, which applies the item-specific lookup
                // and the filter when a filter is set.
                String image = this.resolveImagePath(item.getStyles().getUrl(), item);
                this.writeLine("<div class=\"layout-image-block\"" + (StringUtils.isNotEmpty("15%") ? " style=\"width:" + "15%" + ";\"" : "") + ">");
                this.writeLine("<img class=\"layout-image\" src=\"" + image + "\"/>");
                this.writeLine(this.closeDiv());
            }

            // Views that do not compare show a drop-down arrow instead; its image id, D- plus
            // index, also has a two-character prefix, so a click on it still yields the right
            // index through substring(2).
            if (!compare)
            {
                this.writeLine(this.openDiv(this.isRightToLeft() ? "layout-dropdown-left" : "layout-dropdown-right"));
                String image = "<img id=\"D-" + index + "\" src=\"" + this.arrowIconName() + "\" />";
                this.writeLine("<span>" + image + "</span>");
                this.writeLine(this.closeDiv());
            }

            this.writeLine("<div class=\"layout-text-block\">");
            if (item != null)
            {
                String text = this.resolveText(item.getTitleProps());
                // Alignment and direction follow the text itself, so a right-to-left name gets
                // text-align right and dir rtl even inside a left-to-right layout.
                boolean isRtl = StringUtils.isRtl(text);
                String align = isRtl ? " style=\"text-align: right\"" : " style=\"text-align: left\"";
                String dir = isRtl ? " dir=\"rtl\"" : " dir=\"ltr\"";
                // Escaping runs before tildes are expanded, so the entity inserted for each tilde
                // is not itself escaped.
                this.writeLine("<div class=\"layout-item-name\"" + align + dir + ">" + this.expandTildes(this.escapeHtml(text)) + "</div>");
                if (item.hasNoteValues())
                {
                    // The description keeps the name's alignment but takes its own direction
                    String description = this.resolveText(item.getNoteProps());
                    this.writeLine("<div class=\"layout-item-description\"" + align + (StringUtils.isRtl(description) ? " dir=\"rtl\"" : " dir=\"ltr\"") + ">" + this.expandTildes(this.escapeHtml(description)) + "</div>");
                }
            }
            else
            {
                // A null item still gets a block with a placeholder name, keeping the indices and
                // bc ids continuous.
                this.writeLine("<div class=\"layout-item-name\">" + this.expandTildes("-------") + "</div>");
            }

            this.writeLine(this.closeDiv());
            this.writeLine("</div>");
        }

        private void writeNavigationScript()
        {
            // Walks up from the clicked element to the nearest one with an id, takes the index
            // after its two-character prefix, marks only that block selected, and navigates to I-
            // plus the index 100 ms later.
            this.writeLine("function onClickItem(e) {");
            this.writeLine("    var target = e.target;");
            this.writeLine("    while (target.id == '') { target = target.parentNode; }");
            this.writeLine("    index = target.id.substring(2);");
            this.writeLine("    els = document.getElementsByClassName('layout-item-block');");
            this.writeLine("");
            this.writeLine("    for (var i = 0; i < els.length; i++) {");
            // index is a string, and JavaScript's loose == converts it for the comparison, so '2'
            // matches loop counter 2.
            this.writeLine("        isSelected = (i == index);");
            this.writeLine("        changeItem(i, isSelected);");
            this.writeLine("    }");
            this.writeLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function onItemSelected(index) {");
            this.writeLine("    window.location.href = 'I-' + index;");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function changeItem(index, value) {");
            this.writeLine("    var el = document.getElementById('bc' + index)");
            this.writeLine("    if (value) {");
            this.writeLine("        el.className = 'layout-item-block layout-item-selected';");
            this.writeLine("    }");
            this.writeLine("    else {");
            this.writeLine("        el.className = 'layout-item-block';");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
            this.writeClickHandlers();
        }

        private void writeTwoPaneScript()
        {
            // Navigates straight to I- plus the index without touching any highlight, since these
            // views never mark a block selected.
            this.writeLine("function onClickItem(e) {");
            this.writeLine("    var target = e.target;");
            this.writeLine("    while (target.id == '') { target = target.parentNode; }");
            this.writeLine("    index = target.id.substring(2);");
            this.writeLine("    window.location.href = 'I-' + index;");
            this.writeLine("}");
            this.writeLine("");
            this.writeClickHandlers();
        }

        private void writeSelectionScript()
        {
            // Scrolls just enough to keep the selected block 16 px inside the viewport; with
            // rect.top at 5 the page scrolls by 5 - 16 = -11, that is upward.
            this.writeLine("function ensureSelectedItemVisible() {");
            this.writeLine("    var el = document.querySelector('.layout-item-selected');");
            this.writeLine("    if (el) {");
            this.writeLine("        var rect = el.getBoundingClientRect();");
            this.writeLine("        var topPadding = 16;");
            this.writeLine("        var bottomPadding = 16;");
            this.writeLine("        if (rect.top < topPadding) {");
            this.writeLine("            window.scrollBy(0, rect.top - topPadding);");
            this.writeLine("        }");
            this.writeLine("        else if (rect.bottom > window.innerHeight - bottomPadding) {");
            this.writeLine("            window.scrollBy(0, rect.bottom - window.innerHeight + bottomPadding);");
            this.writeLine("        }");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function setMenuOpenState(id, isOpen) {");
            this.writeLine("    var block = document.getElementById('bc' + id);");
            this.writeLine("    if (block) {");
            // The open-menu class is stripped first, so opening a menu repeatedly never adds it
            // twice.
            this.writeLine("        block.className = block.className.replace(' layout-item-menu-open', '');");
            this.writeLine("        if (isOpen) {");
            this.writeLine("            block.className = block.className + ' layout-item-menu-open';");
            this.writeLine("        }");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function onShowDropdownMenu(event, id) {");
            this.writeLine("    if (event) { event.stopPropagation(); }");
            this.writeLine("    var el = document.getElementById('menu-' + id);");
            // Works as a toggle: it records whether this menu is open, closes every menu, and
            // reopens this one only if it was closed before.
            this.writeLine("    var isOpen = (el.className.indexOf('show') > 0);");
            this.writeLine("    closeDropdownMenus();");
            this.writeLine("    if (!isOpen) {");
            this.writeLine("        el.className = 'layout-dropdown-content layout-popup-menu show';");
            this.writeLine("        setMenuOpenState(id, true);");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function onDropdownMenuItemClick(event) {");
            this.writeLine("    if (event) { event.stopPropagation(); }");
            this.writeLine("    closeDropdownMenus();");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function closeDropdownMenus() {");
            this.writeLine("    var dropdowns = document.getElementsByClassName('layout-dropdown-content');");
            this.writeLine("    for (var i = 0; i < dropdowns.length; i++) {");
            this.writeLine("        dropdowns[i].className = 'layout-dropdown-content layout-popup-menu';");
            // Menu ids are menu- plus the index, so substring(5) turns menu-7 back into 7 for the
            // matching bc block.
            this.writeLine("        setMenuOpenState(dropdowns[i].id.substring(5), false);");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
            // Any click that reaches the document closes all menus; the menu's own handlers stop
            // propagation, so their clicks never get here.
            this.writeLine("document.onclick = function() {");
            this.writeLine("    closeDropdownMenus();");
            this.writeLine("};");
            this.writeLine("");
            this.writeLine("window.setTimeout(ensureSelectedItemVisible, 50);");
            this.writeLine("");
            this.writeLine("function onClickItem(e) {");
            this.writeLine("    var target = e.target;");
            this.writeLine("    while (target.id == '') { target = target.parentNode; }");
            this.writeLine("    index = target.id.substring(2);");
            this.writeLine("    els = document.getElementsByClassName('layout-item-block');");
            this.writeLine("");
            this.writeLine("    for (var i = 0; i < els.length; i++) {");
            this.writeLine("        isSelected = (i == index);");
            this.writeLine("        changeItem(i, isSelected);");
            this.writeLine("    }");
            // Unlike the verse-by-verse script, this one navigates immediately after updating the
            // highlight.
            this.writeLine("    window.location.href = 'I-' + index;");
            this.writeLine("}");
            this.writeLine("");
            this.writeLine("function changeItem(index, value) {");
            this.writeLine("    var el = document.getElementById('bc' + index)");
            this.writeLine("    if (value) {");
            this.writeLine("        el.className = 'layout-item-block layout-item-selected';");
            this.writeLine("    }");
            this.writeLine("    else {");
            this.writeLine("        el.className = 'layout-item-block';");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
            this.writeClickHandlers();
        }

        private void writeStyleBlock()
        {
            this.writeLine("<style type=\"text/css\">");
            this.writeLayoutStyles();
            this.writeLine("</style>");
        }

        private void writeClickHandlers()
        {
            // This runs inside the script written after the layout div is closed, so every item
            // div already exists when listeners are attached; each div whose class contains
            // layout-item-block gets onClickItem.
            this.writeLine("els = document.getElementsByTagName('div');");
            this.writeLine("");
            this.writeLine("for (var i = 0; i < els.length; i++) {");
            this.writeLine("    if (els[i].className.indexOf('layout-item-block') >= 0) {");
            this.writeLine("        els[i].addEventListener('click', onClickItem, false);");
            this.writeLine("    }");
            this.writeLine("}");
            this.writeLine("");
        }

        private String toHtmlBreaks(String s)
        {
            // Escapes first so the inserted <br/> tags stay markup; a line break between a and b
            // becomes a<br/>b.
            return this.escapeHtml(s).replace("\n", "<br/>");
        }

        private String escapeHtml(String s)
        {
            // Null passes through as null; otherwise &, <, >, double and single quote become
            // entities, so a<b becomes a&lt;b.
            if (s == null)
            {
                return null;
            }

            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                switch (c)
                {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }

            return sb.toString();
        }

        private String expandTildes(String text)
        {
            // text must not be null. replaceAll takes a regular expression, but a tilde has no
            // special meaning there, so every tilde is replaced.
            return text.contains("~") ? text.replaceAll("~", spaceEntity) : text;
        }

        private String abbreviationOf(Document item)
        {
            // Falls back from the first metadata value to the first title value, and to Not
            // available. when both are empty or the item is null.
            String s = item != null ? item.getMetadataProps().firstAvailableValue() : "";
            if (StringUtils.isEmpty(s) && item != null)
            {
                s = item.getTitleProps().firstAvailableValue();
            }

            return StringUtils.isNotEmpty(s) ? s : "Not available.";
        }

        private String copyrightOf(Document item)
        {
            return item != null ? item.getVariables().getValueByName("copyright-text") : "";
        }

        private String titleOf(Document item)
        {
            // Same fallback chain as abbreviationOf, but starting from the first note value.
            String s = item == null ? "" : item.getNoteProps().firstAvailableValue();
            if (StringUtils.isEmpty(s) && item != null)
            {
                s = item.getTitleProps().firstAvailableValue();
            }

            return StringUtils.isNotEmpty(s) ? s : "Not available.";
        }

        private String fontFamily()
        {
            LanguageInfo lang = host.getSettings().getCurrentFont();
            // Without a current font the menu CSS uses the family name system.
            return lang != null ? lang.getFontFamily() : "system";
        }

        private String arrowIconName()
        {
            return this.getHost().getSettings().isDarkTheme() ? "ic_arrow_drop_down_24_white.png" : "ic_arrow_drop_down_24_black.png";
        }

        // With a filter set, prefers the item-specific image and falls back to the shared one
        private String resolveImagePath(String path, Document item)
        {
            // With no filter the path is returned unchanged.
            String s = path;
            if (this.filter != null)
            {
                if (item != null)
                {
                    String key = BibleSession.buildKeyPrefix(item, null) + path;
                    String namedPath = this.resolveImagePath(key);
                    String normalPath = this.resolveImagePath(path);

                    // If the filter accepts neither candidate, s keeps the unresolved path passed
                    // in.
                    if (this.filter.accepts(namedPath))
                    {
                        s = namedPath;
                    }
                    else if (this.filter.accepts(normalPath))
                    {
                        s = normalPath;
                    }
                } else
                {
                    // Without an item there is no item-specific key, so the resolved shared path
                    // is used without asking the filter.
                    s = this.resolveImagePath(path);
                }
            }

            return s;
        }

        public String renderInfo(Document item)
        {
            this.startDocument();
            this.writeHeader();
            this.openBodyWithClass("layout-info");
            String name = this.titleOf(item);
            this.writeLine("<div class=\"layout-info-label\">Name</div>");
            this.writeLine("<div class=\"layout-info-name\">" + this.toHtmlBreaks(name) + "</div>");
            String abbrev = this.abbreviationOf(item);
            this.writeLine("<div class=\"layout-info-label\">Abbreviation</div>");
            this.writeLine("<div class=\"layout-info-abbrev\">" + this.toHtmlBreaks(abbrev) + "</div>");
            String copyright = this.copyrightOf(item);
            if (StringUtils.isNotEmpty(copyright))
            {
                this.writeLine("<div class=\"layout-info-label\">Copyright</div>");
                this.writeLine("<div class=\"layout-info-copyright\">" + this.toHtmlBreaks(copyright) + "</div>");
            }

            this.closeBody();
            this.closeHtml();
            return this.getOutput();
        }

        public String renderSinglePane(Document item)
        {
            BibleSession holder = this.getHost();
            this.startDocument();
            this.writeHeader();
            this.openBodyWithClass("layout");
            this.writeLine("<div id=\"layout\">");
            // The heading appears only when more than one layout setting exists.
            if (holder.getSettings().getLayoutSettings().size() > 1)
            {
                this.writeLine(this.wrapDivContent("layout-title", HtmlBuilder.localize("Layout_Single_Pane")));
            }

            int index = 0;

            Document book;
            // Indices count from 0 in iteration order, matching the bc ids the selection script
            // reads.
            for (Iterator bookIterator = holder.getBooksForLayout(LayoutMode.SINGLE_PANE).iterator(); bookIterator.hasNext(); ++index)
            {
                book = (Document) bookIterator.next();
                // compare and dropdown are both on: the passed item is highlighted and flagged
                // items get the More Info / Remove menu.
                this.writeItem(index, book, item, true, true);
            }

            this.writeLine(this.closeDiv());
            this.writeLine("<script>");
            this.writeSelectionScript();
            this.writeLine("</script>");
            this.closeBody();
            this.closeHtml();
            return this.getOutput();
        }

        public String renderTwoPane(Document first, Document second)
        {
            this.startDocument();
            this.writeHeader();
            this.openBodyWithClass("layout");
            this.writeLine("<div id=\"layout\">");
            this.writeLine(this.wrapDivContent("layout-title", HtmlBuilder.localize("Layout_Two_Pane")));
            this.writeLine(this.wrapDivContent("layout-subtitle layout-subtitle-first", "1"));
            // Slots are numbered 0 and 1 with compare off, so neither is highlighted and each
            // shows the arrow image; a null document gets the placeholder.
            this.writeItem(0, first, (Document)null, false, false);
            this.writeLine(this.wrapDivContent("layout-subtitle", "2"));
            this.writeItem(1, second, (Document)null, false, false);
            this.writeLine(this.closeDiv());
            this.writeLine("<script>");
            this.writeTwoPaneScript();
            this.writeLine("</script>");
            this.closeBody();
            this.closeHtml();
            return this.getOutput();
        }

        public String renderInterlinear(Document bookmarkOriginal, Document bookmarkUnstrong, Document keyEnglish)
        {
            this.startDocument();
            this.writeHeader();
            this.openBodyWithClass("layout");
            this.writeLine("<div id=\"layout\">");
            this.writeLine(this.wrapDivContent("layout-title", HtmlBuilder.localize("Layout_Interlinear")));
            this.writeLine(this.wrapDivContent("layout-subtitle layout-subtitle-first", "1"));
            this.writeItem(0, bookmarkOriginal, (Document)null, false, false);
            this.writeLine(this.wrapDivContent("layout-subtitle", "2"));
            this.writeItem(1, bookmarkUnstrong, (Document)null, false, false);
            // The third slot, index 2, is written only when the host reports more than one
            // verse-by-verse book.
            if (this.getHost().hasMultipleVerseByVerseBooks())
            {
                this.writeLine(this.wrapDivContent("layout-subtitle", "3"));
                this.writeItem(2, keyEnglish, (Document)null, false, false);
            }

            this.writeLine(this.closeDiv());
            this.writeLine("<script>");
            this.writeTwoPaneScript();
            this.writeLine("</script>");
            this.closeBody();
            this.closeHtml();
            return this.getOutput();
        }

        public void setFilter(LayoutWriter.ImageFilter filter)
        {
            // Affects images written after the call; passing null turns filtering off.
            this.filter = filter;
        }

        public String renderVerseByVerse(List vbvBooks, Document selected)
        {
            this.startDocument();
            this.writeHeader();
            this.openBodyWithClass("layout");
            this.writeLine("<div id=\"layout\">");
            int index = 0;

            Document book;
            for (Iterator bookIterator = vbvBooks.iterator(); bookIterator.hasNext(); ++index)
            {
                book = (Document) bookIterator.next();
                // Highlights the block whose document is the very object passed as selected; no
                // dropdown menus are written here.
                this.writeItem(index, book, selected, true, false);
            }

            this.writeLine(this.closeDiv());
            this.writeLine("<script>");
            this.writeNavigationScript();
            this.writeLine("</script>");
            this.closeBody();
            this.closeHtml();
            return this.getOutput();
        }

        public interface ImageFilter
        {
            /**
             * Says whether an image at the resolved path should be used; resolveImagePath asks
             * about the item-specific path first.
             */
            boolean accepts(String path);
        }
    }
