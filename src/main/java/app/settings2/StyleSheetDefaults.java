/*
 * Fills the settings' style registry with a fixed table of default CSS-like rules, then hands over
 * to the theme styles. applyAll walks the private STYLES table in array order and passes each row
 * index to applyStyle. applyStyle filters the row by app type and turns its level letters into an
 * EnumSet. It then updates a rule found by selector, adds a new styled rule, or, for a row without
 * a selector, adds a scoped heading. The only state written is the registry reached through
 * settings.getFontRegistry(), and the class keeps no fields besides the constant table.
 * ThemeStyles.applyStyles runs only after the whole table has been applied.
 */
package app.settings2;

import app.audio.ThemeStyles;
import app.css.CssRule;
import app.html.StringUtils;
import java.util.EnumSet;

/**
 * Abstract and made only of static members, so it is used through StyleSheetDefaults.applyAll
 * rather than through instances. applyStyle reads each STYLES row by position as six strings:
 * app-type letters, level letters, origin, selector, display name and a declaration list.
 * Declaration values such as TextColor, font1 or PrimaryColor are passed on as written, with no
 * substitution in this class. Selectors range from plain element and class names to pseudo-classes
 * like a.contents-link:hover and combinators like div.s + div.r, each handed over as one string.
 * For example, {"SR", "AC-", "ui", "ui.button.book-list", ...} applies to both app types at app
 * and book collection level.
 */
public abstract class StyleSheetDefaults extends ThemeStyles {
  // Each row: app types (S/R), levels (A/C/B), origin, selector, name, properties.
  private static final String[][] STYLES = {
    {"SR", "A--", "ui", "", "Main", ""},
    {"SR", "A--", "ui", "ui.background", "Main Background Color", "background-color: BackgroundColor;"},
    {"SR", "A--", "ui", "ui.dialog", "Dialog Box", "background-color: DialogBackgroundColor;"},
    {"SR", "A--", "ui", "ui.dialog.button", "Dialog Box Button", "color: DialogButtonColor; font-size: 17sp;"},
    {"SR", "A--", "ui", "ui.menu", "Menu", "font-weight: normal; font-size: 18sp;"},
    {"SR", "A--", "ui", "ui.share.button", "Share Button", "color: ShareButtonTextColor; background-color: ShareButtonColor;"},
    {"SR", "A--", "ui", "ui.pwa", "Progressive Web App", "theme-color: PrimaryColor; background-color: PrimaryColor;"},

    {"SR", "A--", "ui", "", "Toolbars", ""},
    {"SR", "A--", "ui", "ui.bar.action", "App Toolbar", "color: ActionBarIconColor; background-color: ActionBarColor;"},
    {"SR", "A--", "ui", "ui.bar.audio", "Audio Toolbar", "background-color: AudioBarColor;"},
    {"SR", "A--", "ui", "ui.bar.audio.icon", "Audio Toolbar Icon", "color: AudioBarIconColor;"},
    {"SR", "A--", "ui", "ui.bar.audio.play.icon", "Audio Toolbar Play/Pause Icon", "color: AudioBarPlayIconColor;"},
    {"SR", "A--", "ui", "ui.bar.audio.hint.text", "Audio Toolbar Hint Text", "font-weight: normal; font-size: 18sp; color: TextColor; background-color: AudioBarColor;"},
    {"SR", "A--", "ui", "ui.bar.text-select", "Text Selection Toolbar", "background-color: TextSelectionBarColor;"},
    {"SR", "A--", "ui", "ui.bar.text-select.icon", "Text Selection Toolbar Icon", "color: TextSelectionBarIconColor;"},
    {"SR", "A--", "ui", "ui.screen-title", "Screen Title on app bar", "font-size:18sp; font-weight:bold; color:ActionBarIconColor;"},
    {"SR", "A--", "ui", "ui.contents-title", "Contents Title on app bar", "font-family: font1; font-size:19sp; font-weight:bold; color:ActionBarIconColor;"},

    {"SR", "A--", "ui", "", "Drawer", ""},
    {"SR", "A--", "ui", "ui.drawer", "Drawer", "background-color: DrawerBackgroundColor;"},
    {"SR", "A--", "ui", "ui.drawer.item.text", "Drawer Item Text", "color: DrawerItemTextColor;"},
    {"SR", "A--", "ui", "ui.drawer.item.icon", "Drawer Item Icon", "color: DrawerItemIconColor;"},

    {"S-", "A--", "ui", "", "Bottom Navigation", ""},
    {"S-", "A--", "ui", "ui.bottom-navigation.", "Bottom Navigation Toolbar", "background-color: BottomNavigationBackgroundColor;"},
    {"S-", "A--", "ui", "ui.bottom-navigation.item.text", "Bottom Navigation Item Text", "color: BottomNavigationItemTextColor;"},
    {"S-", "A--", "ui", "ui.bottom-navigation.item.text.selected", "Bottom Navigation Selected Item Text", "color: BottomNavigationSelectedItemTextColor;"},
    {"S-", "A--", "ui", "ui.bottom-navigation.item.icon", "Bottom Navigation Item Icon", "color: BottomNavigationItemIconColor;"},
    {"S-", "A--", "ui", "ui.bottom-navigation.item.icon.selected", "Bottom Navigation Selected Item Icon", "color: BottomNavigationSelectedItemIconColor;"},

    {"SR", "A--", "ui", "", "Layouts", ""},
    {"S-", "A--", "ui", "ui.pane1", "Pane 1", "background-color: Pane1BackgroundColor;"},
    {"S-", "A--", "ui", "ui.pane2", "Pane 2", "background-color: Pane2BackgroundColor;"},
    {"S-", "A--", "ui", "ui.pane1.name", "Pane 1 Name", "color: Pane1NameTextColor; background-color: Pane1BackgroundColor; border-color: PaneNameBorderColor;"},
    {"S-", "A--", "ui", "ui.pane2.name", "Pane 2 Name", "color: Pane2NameTextColor; background-color: Pane2BackgroundColor; border-color: PaneNameBorderColor;"},
    {"S-", "A--", "ui", "ui.pane-separator-line", "Pane Separator Line", "color: PaneSeparatorColor; width: 2dp;"},
    {"S-", "A--", "ui", "ui.pane-separator-handle", "Pane Separator Handle", "color: PaneSeparatorHandleColor; width: 12dp; height: 60dp;"},
    {"S-", "A--", "ui", "ui.pane-separator-handle-grip", "Pane Separator Handle Grip", "color: PaneSeparatorHandleGripColor;"},
    {"S-", "A--", "ui", "ui.layouts.tabs", "Layouts Config Tabs", "color: LayoutTabsIndicatorColor; background-color: DialogBackgroundColor;"},
    {"S-", "A--", "ui", "ui.layouts.title", "Layouts Config Title", "color: TextColor; font-weight: bold;"},
    {"S-", "A--", "ui", "ui.layouts.number", "Layouts Config Number", "color: TextColor; font-weight: normal;"},
    {"S-", "A--", "ui", "ui.layouts.selector", "Layouts Config Selector", "color: TextColor; font-weight: normal;"},

    {"SR", "ACB", "ui", "", "Selectors", ""},
    {"SR", "ACB", "ui", "ui.selector.book", "Book Selector", "font-size:20sp; font-weight:bold; color:white;"},
    {"SR", "ACB", "ui", "ui.selector.chapter", "Chapter Selector", "font-size:20sp; font-weight:bold; color:white;"},
    {"S-", "ACB", "ui", "ui.selector.tabs", "Selector Tabs", "color:ControlColor; background-color:ActionBarColor;"},
    {"SR", "AC-", "ui", "ui.button.book-list", "Book Button (List)", "font-size:23sp; color:BookButtonTextColor; background-color:BookListDefaultColor; height:50dp;"},
    {"SR", "AC-", "ui", "ui.button.book-grid", "Book Button (Grid)", "font-size:16sp; font-weight:normal; color:BookButtonTextColor; background-color:BookButtonDefaultColor; width:50dp; height:50dp;"},
    {"SR", "AC-", "ui", "ui.text.book-group-title", "Book Group Title", "font-size:16sp; font-weight:bold; color:BookButtonTextColor; height:30dp;"},
    {"SR", "ACB", "ui", "ui.button.chapter-number", "Chapter Button", "font-size:18sp; font-weight:normal; color:ChapterButtonTextColor; background-color:ChapterButtonColor; width:50dp; height:50dp;"},
    {"SR", "ACB", "ui", "ui.button.chapter-intro", "Chapter Intro Button", "font-size:16sp; font-weight:normal; color:ChapterButtonTextColor; background-color:ChapterButtonIntroColor; height:35dp;"},
    {"S-", "ACB", "ui", "ui.button.verse-number", "Verse Button", "font-size:18sp; font-weight:normal; color:ChapterButtonTextColor; background-color:ChapterButtonColor; width:50dp; height:50dp;"},

    {"SR", "A--", "ui", "", "Book Tabs", ""},
    {"SR", "A--", "ui", "ui.book.tabs", "Book Tabs", "color: BookTabsIndicatorColor; background-color: BookTabsBackgroundColor;"},
    {"SR", "A--", "ui", "ui.book.tabs.icon", "Book Tab Icons", "color: BookTabsIconColor;"},
    {"SR", "A--", "ui", "ui.book.tabs.text", "Book Tab Text", "color: BookTabsTextColor;"},

    {"SR", "AC-", "ui", "", "Search", ""},
    {"SR", "AC-", "ui", "ui.search.entry-text", "Search Entry Text", "font-size:22sp; color:SearchTextColor;"},
    {"SR", "A--", "ui", "ui.search.button", "Search Button", "font-size:18sp; color:SearchButtonTextColor; background-color:SearchButtonColor; "},
    {"SR", "A--", "ui", "ui.search.checkbox", "Search Checkbox", "font-size:18sp; color:TextColor;"},
    {"SR", "A--", "ui", "ui.search.buttons", "Search Input Buttons", "font-family:font1; font-size:22sp; font-weight:bold; color:SearchButtonTextColor; background-color:SearchButtonColor; width:30dp; height:35dp;"},
    {"SR", "A--", "ui", "ui.search.results-reference", "Search Results Reference", "font-family:font1; font-size:20sp; font-weight:bold; color:TitlesColor; "},
    {"SR", "A--", "ui", "ui.search.results-context", "Search Results Context", "font-family:font1; font-size:19sp; color:TextColor;"},
    {"SR", "A--", "ui", "ui.search.result-selected", "Search Result Selected", "background-color:SearchResultSelectedBackgroundColor;"},
    {"SR", "A--", "ui", "ui.search.progress-label", "Search Progress Label", "font-size:18sp; color:TextColor;"},
    {"SR", "A--", "ui", "ui.search.info-panel", "Search Info Panel", "font-size:13sp; color:TextColor;"},
    {"SR", "A--", "ui", "ui.search.progress-button", "Search Progress Button", "font-size:22sp; color:SearchProgressButtonTextColor; background-color:SearchProgressButtonColor; "},

    {"SR", "ACB", "ui", "", "Song Lists", ""},
    {"SR", "ACB", "ui", "ui.song.number", "Song Number", "font-size:22sp; font-weight:bold; color:TextColor; "},
    {"SR", "ACB", "ui", "ui.song.title", "Song Title", "font-size:20sp; color:TextColor; "},
    {"SR", "ACB", "ui", "ui.song.tabs", "Song Tabs", "color:ControlColor; background-color:ActionBarColor;"},
    {"SR", "ACB", "ui", "ui.song.border", "Song Item Border", "background-color:DividerColor;"},

    {"S-", "ACB", "ui", "", "Verse of the Day", ""},
    {"S-", "ACB", "ui", "ui.verse-notification", "Verse of the Day Notification", "font-weight:normal; font-style:normal;"},

    {"S-", "ACB", "ui", "", "Verse On Image", ""},
    {"S-", "ACB", "ui", "ui.text-on-image", "Verse on Image", "font-weight:bold; font-style:normal; color:white;"},

    {"SR", "ACB", "text", "", "Body", ""},
    {"SR", "ACB", "text", "body", "Body", "font-family:font1; direction:ltr; font-size:20px; font-weight:normal; font-style:normal; color:TextColor; margin-top:16px; margin-bottom:10px;"},
    {"SR", "ACB", "text", "body.single", "Body (single language)", "margin-left:5%; margin-right:5%; margin-bottom:60px;"},
    {"SR", "ACB", "text", "body.verse-by-verse", "Body (verse-by-verse)", "margin-left:5%; margin-right:5%; margin-bottom:60px;"},
    {"SR", "A--", "text", "body.about", "About Box", "margin-left:4%; margin-right:4%; margin-bottom:60px; color:TextColor; background-color:BackgroundColor;"},
    {"S-", "ACB", "text", "body.scrpopup", "Scripture Popup", "margin-left:4%; margin-right:4%; color:TextColor; background-color:FootnoteBackgroundColor; margin-top:8px;"},
    {"SR", "ACB", "text", "body.story", "Story Page", "margin-left:5%; margin-right:5%; color:TextColor; background-color:BackgroundColor; margin-top:2px; margin-bottom:60px;"},
    {"SR", "ACB", "text", "body.glossary", "Glossary Popup", "margin-left:4%; margin-right:4%; margin-top:4px; background-color:FootnoteBackgroundColor;"},

    {"SR", "ACB", "text", "", "Links", ""},
    {"SR", "ACB", "text", "a:link", "Link", "color:LinkColor; font-style:inherit; text-decoration:underline;"},
    {"S-", "ACB", "text", "a.verse-link", "Verse Number Link", "text-decoration:none;"},
    {"SR", "ACB", "text", "a.audio-link", "Audio Clip Link", "text-decoration:underline;"},
    {"SR", "ACB", "text", "a.web-link", "Web Link", "text-decoration:underline;"},
    {"SR", "ACB", "text", "a.email-link", "Email Link", "text-decoration:underline;"},
    {"SR", "ACB", "text", "a.tel-link", "Telephone Number Link", "text-decoration:underline;"},
    {"SR", "ACB", "text", "highlighting", "Audio Highlighting", "background-color:TextHighlightColor;"},

    {"SR", "ACB", "text", "", "Numbers", ""},
    {"SR", "ACB", "text", "div.c", "Chapter Number", "text-align:left; color:TitlesColor; font-size:140%; font-weight:bold;"},
    {"S-", "ACB", "text", "div.c-drop", "Chapter Number", "float: left; position: relative; padding-right: 0.3em; text-indent: 0; color:TitlesColor; font-size:150%; font-weight:bold; font-style:normal;"},
    {"SR", "ACB", "text", "div.cl", "Chapter Label", "text-align: center; color:TitlesColor; font-size:130%; font-weight:bold; margin-top: 0.5em;"},
    {"S-", "ACB", "text", "span.v", "Verse Number", "color:VerseNumberColor; font-size:70%; position: relative; bottom: 0.3em; line-height: normal;"},
    {"S-", "ACB", "text", "span.vsp", "Space after Verse Number", "font-size:50%; line-height: normal;"},
    {"S-", "ACB", "text", "span.va", "Alternate Verse Number", "color:VerseNumberColor; font-style:italic; font-size:70%; position: relative; bottom: 0.3em; line-height: normal;"},
    {"S-", "ACB", "text", "span.ayah", "Verse Number (End of Ayah)", "font-size:100%; bottom: 0em;"},

    {"SR", "ACB", "text", "", "Headings", ""},
    {"SR", "ACB", "text", "div.s", "Section Heading 1", "text-align:center; padding-top:30px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:110%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.s2", "Section Heading 2", "text-align:center; padding-top:20px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:100%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.ms", "Major Section", "text-align:center; padding-top:30px; padding-bottom:8px; color:TitlesColor; font-weight:bold; font-size:120%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.ms2", "Major Section 2", "text-align:center; padding-top:30px; padding-bottom:8px; color:TitlesColor; font-weight:bold; font-size:110%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.r", "Parallel Passage Reference", "text-align:center; padding-top:14px; padding-bottom:2px; font-style:italic; font-size:90%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.r a", "Parallel Passage Ref Link", "color:TextColor;"},
    {"SR", "ACB", "text", "div.s + div.r", "Reference after section heading", "padding-top:0px;"},
    {"SR", "ACB", "text", "div.s2 + div.r", "Reference after section heading", "padding-top:0px;"},
    {"SR", "ACB", "text", "div.sr", "Section Reference Range", "text-align:center; padding-bottom:2px; font-style:italic; font-size:90%;"},
    {"SR", "ACB", "text", "div.mr", "Major Section Reference", "text-align:center; font-style:italic;"},
    {"SR", "ACB", "text", "span.rq", "Inline Quotation Reference", "font-style:italic;"},
    {"SR", "ACB", "text", "div.d", "Descriptive Title", "text-align:center; font-style:italic;"},
    {"S-", "ACB", "text", "div.sp", "Speaker Identification", "padding-top:15px; font-style:italic;"},
    {"SR", "ACB", "text", "div.mt", "Major Title 1", "text-align:center; color:TitlesColor; font-weight:bold; font-size:150%; line-height:100%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.mt2", "Major Title 2", "text-align:center; color:TitlesColor; font-weight:bold; font-size:110%; line-height:100%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.mt3", "Major Title 3", "text-align:center; color:TitlesColor; font-weight:bold; font-size:100%; line-height:100%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.mt4", "Major Title 4", "text-align:center; color:TitlesColor; font-weight:bold; font-size:90%; page-break-after:avoid;"},
    {"S-", "ACB", "text", "div.mte", "Major Title at Ending 1", "text-align:center; color:TitlesColor; font-weight:bold; font-size:150%;"},
    {"S-", "ACB", "text", "div.mte2", "Major Title at Ending 2", "text-align:center; color:TitlesColor; font-weight:bold; font-size:110%;"},
    {"S-", "ACB", "text", "div.mte3", "Major Title at Ending 3", "text-align:center; color:TitlesColor; font-weight:bold; font-size:100%;"},

    {"SR", "ACB", "text", "", "Paragraphs", ""},
    {"SR", "ACB", "text", "div.p", "Normal Paragraph", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:3%;"},
    {"SR", "ACB", "text", "div.m", "Continuation (Margin) Paragraph", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0;"},
    {"S-", "ACB", "text", "div.po", "Opening of an epistle", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0;"},
    {"S-", "ACB", "text", "div.cls", "Closure of an epistle", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0; text-align:right;"},
    {"SR", "ACB", "text", "div.pc", "Centred Paragraph", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0; text-align:center;"},
    {"SR", "ACB", "text", "div.pmo", "Embedded Text Opening", "padding-left:5%; padding-right:5%; padding-top:12px; text-indent:0;"},
    {"SR", "ACB", "text", "div.pm", "Embedded Text Paragraph", "padding-left:5%; padding-right:5%; padding-top:12px; text-indent:0;"},
    {"SR", "ACB", "text", "div.pmc", "Embedded Text Closing", "padding-left:5%; padding-right:5%; padding-top:12px; text-indent:0;"},
    {"SR", "ACB", "text", "div.pmr", "Embedded Text Refrain", "padding-left:0%; padding-right:0%; padding-top:6px; text-indent:0; text-align:right;"},
    {"SR", "ACB", "text", "div.pr", "Right-aligned Paragraph", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0; text-align:right;"},
    {"SR", "ACB", "text", "div.pi", "Indented Paragraph 1", "padding-left:8%; padding-right:0%; padding-top:12px; text-indent:3%;"},
    {"SR", "ACB", "text", "div.pi2", "Indented Paragraph 2", "padding-left:10%; padding-right:0%; padding-top:12px; text-indent:3%;"},
    {"SR", "ACB", "text", "div.mi", "Indented Flush Left Paragraph", "padding-left:8%; padding-right:0%; padding-top:12px; text-indent:0;"},
    {"S-", "ACB", "text", "div.lit", "Liturgical Note", "text-align:right;"},

    {"SR", "ACB", "text", "", "Poetry", ""},
    {"SR", "ACB", "text", "div.q", "Poetry Line 1", "padding-left:20%; padding-right:2%; text-indent:-15%;"},
    {"S-", "ACB", "text", "div.q-v", "Poetry Line 1 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-18%;"},
    {"S-", "ACB", "text", "div.q-vv", "Poetry Line 1 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-19%;"},
    {"SR", "ACB", "text", "div.q2", "Poetry Line 2", "padding-left:20%; padding-right:2%; text-indent:-8%;"},
    {"S-", "ACB", "text", "div.q2-v", "Poetry Line 2 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-11%;"},
    {"S-", "ACB", "text", "div.q2-vv", "Poetry Line 2 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-13%;"},
    {"SR", "ACB", "text", "div.q3", "Poetry Line 3", "padding-left:20%; padding-right:2%; text-indent:-5%;"},
    {"S-", "ACB", "text", "div.q3-v", "Poetry Line 3 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-8%;"},
    {"S-", "ACB", "text", "div.q3-vv", "Poetry Line 3 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-10%;"},
    {"SR", "ACB", "text", "div.q4", "Poetry Line 4", "padding-left:20%; padding-right:2%; text-indent:-2%;"},
    {"S-", "ACB", "text", "div.q4-v", "Poetry Line 4 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-5%;"},
    {"S-", "ACB", "text", "div.q4-vv", "Poetry Line 4 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-7%;"},
    {"SR", "ACB", "text", "div.qc", "Poetry Line Centred", "text-align:center;"},
    {"SR", "ACB", "text", "div.qr", "Poetry Line Right", "text-align:right;"},
    {"SR", "ACB", "text", "div.qm", "Embedded Text Poetic Line", "padding-left:20%; padding-right:2%; text-indent:-8%;"},
    {"SR", "ACB", "text", "div.qm2", "Embedded Text Poetic Line 2", "padding-left:20%; padding-right:2%; text-indent:-5%;"},
    {"S-", "ACB", "text", "div.qa", "Acrostic Heading", "padding-top:16px; padding-bottom:3px; text-align:center; font-style:italic;"},
    {"S-", "ACB", "text", "div.qd", "Hebrew Note", "font-style:italic;"},
    {"S-", "ACB", "text", "span.qs", "Selah", "font-style:italic;"},
    {"S-", "ACB", "text", "span.qac", "Acrostic within Poetry", "font-weight: bold; font-style: italic;"},
    {"SR", "ACB", "text", "div.b", "Blank Line", "padding-top:0px; line-height:60%;"},
    {"S-", "ACB", "text", "div.sd", "Semantic Division 1", "padding-top:1em;"},
    {"S-", "ACB", "text", "div.sd2", "Semantic Division 2", "padding-top:2em;"},
    {"SR", "ACB", "text", "div.top-spacing", "Spacing at top of list or poetry", "padding-top:12px;"},

    {"SR", "ACB", "text", "", "Lists", ""},
    {"S-", "ACB", "text", "div.lh", "List header", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:3%;"},
    {"SR", "ACB", "text", "div.li", "List entry 1", "padding-left:20%; text-indent:-15%;"},
    {"S-", "ACB", "text", "div.li-v", "List entry 1 (1-digit verse num)", "padding-left:20%; text-indent:-18%;"},
    {"S-", "ACB", "text", "div.li-vv", "List entry 1 (2-digit verse num)", "padding-left:20%; text-indent:-19%;"},
    {"SR", "ACB", "text", "div.li2", "List entry 2", "padding-left:20%; text-indent:-8%;"},
    {"S-", "ACB", "text", "div.li2-v", "List entry 2 (1-digit verse num)", "padding-left:20%; text-indent:-11%;"},
    {"S-", "ACB", "text", "div.li2-vv", "List entry 2 (2-digit verse num)", "padding-left:20%; text-indent:-13%;"},
    {"SR", "ACB", "text", "div.li3", "List entry 3", "padding-left:12%;"},
    {"S-", "ACB", "text", "div.lf", "List footer", "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0;"},

    {"SR", "ACB", "text", "", "Ordered/Unordered Lists", ""},
    {"SR", "ACB", "text", "ol.ol1", "Ordered List 1", "padding-top:0px; margin-top:0px; margin-bottom:0px;"},
    {"SR", "ACB", "text", "li.oli1", "Ordered List Item 1", "padding-left:0%; padding-right:0%; padding-top:12px;"},
    {"SR", "ACB", "text", "ul.ul1", "Unordered List 1", "padding-top:0px; margin-top:0px; margin-bottom:0px;"},
    {"SR", "ACB", "text", "li.uli1", "Unordered List Item 1", "padding-left:0%; padding-right:0%; padding-top:12px;"},

    {"S-", "ACB", "text", "", "Special Text", ""},
    {"S-", "ACB", "text", "span.add", "Translator's Addition", "font-style:italic;"},
    {"S-", "ACB", "text", "span.bk", "Quoted Book Title", "font-style:italic;"},
    {"S-", "ACB", "text", "span.dc", "Deuterocanonical/LXX additions", "font-style:italic;"},
    {"S-", "ACB", "text", "span.lit", "Liturgical Note", "font-weight:bold;"},
    {"S-", "ACB", "text", "span.nd", "Name of God", "font-variant:small-caps;"},
    {"S-", "ACB", "text", "span.ord", "Ordinal number ending", "font-size:70%; position: relative; top: -0.4em;"},
    {"S-", "ACB", "text", "span.pn", "Proper Name", "font-style:italic;"},
    {"S-", "ACB", "text", "span.png", "Geographic Proper Name", "text-decoration:underline;"},
    {"S-", "ACB", "text", "span.qt", "Quoted Text", "font-style:italic;"},
    {"S-", "ACB", "text", "span.sig", "Signature of author", "font-style:italic;"},
    {"S-", "ACB", "text", "span.sls", "Text based on secondary language", "font-style:italic;"},
    {"S-", "ACB", "text", "span.tl", "Transliterated words", "font-style:italic;"},
    {"S-", "ACB", "text", "span.k", "Keyword", "font-weight:bold;"},
    {"S-", "ACB", "text", "span.vp", "Published Verse Number", "color:VerseNumberColor; font-size:80%;"},
    {"S-", "ACB", "text", "span.wj", "Words of Jesus", "color:red;"},
    {"S-", "ACB", "text", "span.wg", "Greek Word List Entry", ""},
    {"S-", "ACB", "text", "span.wh", "Hebrew Word List Entry", ""},
    {"S-", "ACB", "text", "span.wa", "Aramaic Word List Entry", ""},

    {"SR", "ACB", "text", "", "Formatting", ""},
    {"SR", "ACB", "text", "span.em", "Emphasis", "font-style:italic;"},
    {"SR", "ACB", "text", "span.bd", "Bold", "font-weight:bold;"},
    {"SR", "ACB", "text", "span.it", "Italic", "font-style:italic;"},
    {"SR", "ACB", "text", "span.bdit", "Bold Italic", "font-weight:bold; font-style:italic;"},
    {"SR", "ACB", "text", "span.ul", "Underline", "text-decoration:underline;"},
    {"SR", "ACB", "text", "span.sc", "Small Caps", "font-variant:small-caps;"},
    {"SR", "ACB", "text", "span.no", "Normal Text", "font-style:normal; font-weight:normal; font-variant:normal;"},

    {"S-", "ACB", "text", "", "Footnotes", ""},
    {"S-", "ACB", "text", "span.fr", "Footnote Reference", "font-weight:bold;"},
    {"S-", "ACB", "text", "span.fk", "Footnote Keyword", "font-weight:bold;"},
    {"S-", "ACB", "text", "span.fq", "Footnote Translation Quotation", "font-style:italic;"},
    {"S-", "ACB", "text", "span.fqa", "Footnote Alternative Translation", "font-style:italic;"},
    {"S-", "ACB", "text", "span.fl", "Footnote Label", "font-style:italic;"},
    {"S-", "ACB", "text", "span.fv", "Footnote Verse Number", "color:VerseNumberColor; font-size:70%; font-style:normal; position: relative; top: -0.4em;"},
    {"S-", "ACB", "text", "span.fw", "Footnote witness list", "font-style:normal;"},
    {"S-", "ACB", "text", "body.footnote", "Footnote Popup", "margin-left:4%; margin-right:4%; background-color:FootnoteBackgroundColor;"},
    {"S-", "ACB", "text", "span.glossary", "", ""},
    {"S-", "ACB", "text", "span.footnote", "", "color:navy;"},

    {"S-", "ACB", "text", "", "Cross References", ""},
    {"S-", "ACB", "text", "span.xo", "Cross Reference Origin", "font-weight:bold;"},
    {"S-", "ACB", "text", "span.xk", "Cross Reference Keyword", "font-weight:bold;"},
    {"S-", "ACB", "text", "span.xta", "Cross Reference Extra Text", "font-style:normal;"},
    {"S-", "ACB", "text", "body.crossref", "Cross Ref Popup", "margin-left:4%; margin-right:4%; background-color:FootnoteBackgroundColor;"},

    {"SR", "ACB", "text", "", "Illustrations & Video", ""},
    {"SR", "ACB", "text", "span.image", "Image", ""},
    {"SR", "ACB", "text", "div.image-block", "Image Block", "text-align:center; padding-top:10px; padding-bottom:10px;"},
    {"SR", "ACB", "text", "div.caption", "Image Caption", "text-align:center; padding-top:6px;"},
    {"SR", "ACB", "text", "span.caption", "Image Caption", "font-style:italic; font-size:90%;"},
    {"SR", "A--", "text", "div.video-block", "Video Block", "text-align:center; margin-top:15px; margin-bottom:20px; background-color:VideoBackgroundColor;"},
    {"SR", "A--", "text", "span.video-title", "Video Title", "font-size:90%;"},
    {"SR", "A--", "text", "div.video-title", "Video Title Block", "text-align:center; padding-top:0.4em; padding-bottom:0.4em"},
    {"SR", "A--", "text", "div.about-image-block", "Image Block (About)", "text-align:center; padding-top:10px; padding-bottom:10px;"},
    {"SR", "A--", "text", "img.about-image", "Image (About)", "width: 50%;"},

    {"SR", "ACB", "text", "", "Introductions", ""},
    {"SR", "ACB", "text", "div.is", "Intro Section Heading", "text-align:center; padding-top:30px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:110%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.is2", "Intro Section Heading 2", "text-align:center; padding-top:20px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:110%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.imt", "Intro Major Title 1", "text-align:center; padding-top:30px; color:TitlesColor; font-weight:bold; font-size:120%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.imt2", "Intro Major Title 2", "text-align:center; padding-top:20px; color:TitlesColor; font-weight:bold; font-size:110%; page-break-after:avoid;"},
    {"SR", "ACB", "text", "div.imte", "Intro Major Title Ending 1", "text-align:center; color:TitlesColor; font-weight:bold; font-size:130%;"},
    {"SR", "ACB", "text", "div.imte2", "Intro Major Title Ending 2", "text-align:center; color:TitlesColor; font-weight:bold; font-size:130%;"},
    {"SR", "ACB", "text", "div.iot", "Intro Outline Title", "text-align:left; color:TitlesColor; font-weight:bold;"},
    {"SR", "ACB", "text", "span.ior", "Intro Outline Reference", "font-style:italic;"},
    {"SR", "ACB", "text", "div.io", "Intro Outline Entry 1", "padding-left:4%;"},
    {"SR", "ACB", "text", "div.io2", "Intro Outline Entry 2", "padding-left:6%;"},
    {"SR", "ACB", "text", "div.io3", "Intro Outline Entry 3", "padding-left:8%;"},
    {"SR", "ACB", "text", "div.iex", "Intro Explanatory Text", "padding-top:12px; font-style:italic;"},
    {"SR", "ACB", "text", "div.ip", "Intro Paragraph", "padding-top:12px; text-indent:3%;"},
    {"SR", "ACB", "text", "div.ipi", "Intro Paragraph Indented", "padding-left:8%; padding-right:0%; padding-top:12px; text-indent:3%;"},
    {"SR", "ACB", "text", "div.ipr", "Intro Right-Aligned Paragraph", "padding-top:12px; text-align:right;"},
    {"SR", "ACB", "text", "div.im", "Intro Flush Margin", "padding-top:12px; text-indent:0;"},
    {"SR", "ACB", "text", "div.ili", "Intro List Item 1", "padding-top:8px; padding-left:20%; text-indent:-15%;"},
    {"SR", "ACB", "text", "div.ili2", "Intro List Item 2", "padding-top:8px; padding-left:20%; text-indent:-8%;"},
    {"SR", "ACB", "text", "div.ili3", "Intro List Item 3", "padding-top:8px; padding-left:12%;"},
    {"SR", "ACB", "text", "div.iq", "Intro Poetic Line", "padding-left:5%; padding-top:12px; padding-right:2%;"},
    {"SR", "ACB", "text", "div.ib", "Intro Blank Line", "padding-top:0px; line-height:60%;"},

    {"S-", "ACB", "text", "", "Resources", ""},
    {"S-", "ACB", "text", "div.resource-block", "Resource Block", "margin-top: 1em; margin-bottom: 1em;"},
    {"S-", "ACB", "text", "div.resource-content", "Resource Content", "padding: 1em 1em 1em 1em; font-size: 90%; background-color: ResourceBackgroundColor;"},
    {"S-", "ACB", "text", "div.resource-title", "Resource Title", "font-size: 90%; font-weight: bold;"},
    {"S-", "ACB", "text", "button.resource-collapsible-button", "Resource Collapsible Button", "color: ResourceButtonTextColor; background-color: ResourceButtonBackgroundColor; font-size: 90%; font-weight: bold;"},
    {"S-", "ACB", "text", "button.resource-collapsible-button:hover", "Resource Collapsible Button (hover)", "background-color: ResourceButtonHoverColor;"},

    {"S-", "A--", "text", "body.resource-config", "Resource Config Page", "font-size:20px; margin-left:1%; margin-right:1%; margin-bottom:60px; background-color:ResourceConfigBackgroundColor;"},
    {"S-", "A--", "text", "div.resource-config-heading", "Resource Config Heading", "font-weight:bold; text-align:center; padding-top:20px; padding-bottom:20px;"},
    {"S-", "A--", "text", "div.resource-config-item", "Resource Config Item", "padding-top:10px;"},
    {"S-", "A--", "text", "div.resource-config-checkbox-left", "Resource Config Checkbox", "float:left; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
    {"S-", "A--", "text", "div.resource-config-checkbox-right", "Resource Config Checkbox", "float:right; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},

    {"S-", "ACB", "text", "", "Study Bibles", ""},
    {"S-", "ACB", "text", ".study-bible-block", "Study Bible Block", ""},
    {"S-", "ACB", "text", ".study-bible-collapsible-button", "Study Bible Collapsible Button", "color: ResourceButtonTextColor; background-color: ResourceButtonBackgroundColor; font-size: 90%;"},
    {"S-", "ACB", "text", ".study-bible-collapsible-button:hover", "Study Bible Collapsible Button (hover)", "color: ResourceButtonTextColor; background-color: ResourceButtonHoverColor;"},
    {"S-", "ACB", "text", ".study-bible-content", "Study Bible Content", "background-color: ResourceBackgroundColor; font-size: 90%;"},

    {"SR", "ACB", "text", "", "Tables", ""},
    {"SR", "ACB", "text", "table", "Table", "font-size:90%;"},
    {"SR", "ACB", "text", "td.th1", "Table Heading 1", "text-align:left; font-style:italic;"},
    {"SR", "ACB", "text", "td.th2", "Table Heading 2", "text-align:left; font-style:italic;"},
    {"SR", "ACB", "text", "td.th3", "Table Heading 3", "text-align:left; font-style:italic;"},
    {"SR", "ACB", "text", "td.th4", "Table Heading 4", "text-align:left; font-style:italic;"},
    {"SR", "ACB", "text", "td.th5", "Table Heading 5", "text-align:left; font-style:italic;"},
    {"SR", "ACB", "text", "td.th6", "Table Heading 6", "text-align:left; font-style:italic;"},
    {"SR", "ACB", "text", "td.thr1", "Table Heading 1 Right Aligned", "text-align:right; font-style:italic;"},
    {"SR", "ACB", "text", "td.thr2", "Table Heading 2 Right Aligned", "text-align:right; font-style:italic;"},
    {"SR", "ACB", "text", "td.thr3", "Table Heading 3 Right Aligned", "text-align:right; font-style:italic;"},
    {"SR", "ACB", "text", "td.thr4", "Table Heading 4 Right Aligned", "text-align:right; font-style:italic;"},
    {"SR", "ACB", "text", "td.thr5", "Table Heading 5 Right Aligned", "text-align:right; font-style:italic;"},
    {"SR", "ACB", "text", "td.thr6", "Table Heading 6 Right Aligned", "text-align:right; font-style:italic;"},
    {"SR", "ACB", "text", "td.tc1", "Table Cell 1", "text-align:left;"},
    {"SR", "ACB", "text", "td.tc2", "Table Cell 2", "text-align:left;"},
    {"SR", "ACB", "text", "td.tc3", "Table Cell 3", "text-align:left;"},
    {"SR", "ACB", "text", "td.tc4", "Table Cell 4", "text-align:left;"},
    {"SR", "ACB", "text", "td.tc5", "Table Cell 5", "text-align:left;"},
    {"SR", "ACB", "text", "td.tc6", "Table Cell 6", "text-align:left;"},
    {"SR", "ACB", "text", "td.tcr1", "Table Cell 1 Right Aligned", "text-align:right;"},
    {"SR", "ACB", "text", "td.tcr2", "Table Cell 2 Right Aligned", "text-align:right;"},
    {"SR", "ACB", "text", "td.tcr3", "Table Cell 3 Right Aligned", "text-align:right;"},
    {"SR", "ACB", "text", "td.tcr4", "Table Cell 4 Right Aligned", "text-align:right;"},
    {"SR", "ACB", "text", "td.tcr5", "Table Cell 5 Right Aligned", "text-align:right;"},
    {"SR", "ACB", "text", "td.tcr6", "Table Cell 6 Right Aligned", "text-align:right;"},

    {"SR", "ACB", "text", "", "Formatted Blocks", ""},
    {"SR", "ACB", "text", "div.block1", "Formatted Block 1", "background-color:BlockBackgroundColor1; margin-top:20px; padding-left:16px; padding-right:16px; padding-bottom:16px;"},
    {"SR", "ACB", "text", "div.block2", "Formatted Block 2", "background-color:BlockBackgroundColor2; margin-top:20px; padding-left:16px; padding-right:16px; padding-bottom:16px;"},
    {"SR", "ACB", "text", "div.block3", "Formatted Block 3", "background-color:BlockBackgroundColor3; margin-top:20px; padding-left:16px; padding-right:16px; padding-bottom:16px;"},
    {"SR", "ACB", "text", "div.block4", "Formatted Block 4", "background-color:BlockBackgroundColor4; margin-top:20px; padding-left:16px; padding-right:16px; padding-bottom:16px;"},

    {"SR", "ACB", "text", "", "Highlighter Pens", ""},
    {"SR", "ACB", "text", "div.hlp1", "Highlighter Pen 1", "background-color: HighlighterPenYellow; color: HighlighterPenTextColor;"},
    {"SR", "ACB", "text", "div.hlp2", "Highlighter Pen 2", "background-color: HighlighterPenGreen; color: HighlighterPenTextColor;"},
    {"SR", "ACB", "text", "div.hlp3", "Highlighter Pen 3", "background-color: HighlighterPenBlue; color: HighlighterPenTextColor;"},
    {"SR", "ACB", "text", "div.hlp4", "Highlighter Pen 4", "background-color: HighlighterPenOrange; color: HighlighterPenTextColor;"},
    {"SR", "ACB", "text", "div.hlp5", "Highlighter Pen 5", "background-color: HighlighterPenPink; color: HighlighterPenTextColor;"},
    {"SR", "ACB", "text", "div.selected", "Selected Text", "border-bottom: 1px dotted; text-decoration: none;"},

    {"SR", "ACB", "text", "", "Footers", ""},
    {"SR", "ACB", "text", "div.footer", "Footer Box", "margin-top:1.5em; padding-top:12px; padding-bottom:12px; padding-left:12px; padding-right:12px; background-color:FooterBackgroundColor;"},
    {"SR", "ACB", "text", "div.footer-line", "Footer Line", ""},
    {"SR", "ACB", "text", "span.footer", "Footer Text", "font-size:80%;"},
    {"S-", "ACB", "text", "div.footer-pane2", "Footer Box Pane 2", "background-color: FooterPane2BackgroundColor;"},

    {"SR", "ACB", "text", "span.ref", "Reference Title", "color:TitlesColor; font-weight:bold; font-size:90%;"},
    {"SR", "ACB", "text", "span.reflink", "Reference Link", "white-space:nowrap;"},

    {"SR", "A--", "text", "", "Contents", ""},
    {"SR", "A--", "text", "body.contents", "Contents Page", "font-size:20px; margin-left:1%; margin-right:3%; margin-bottom:60px; background-color:ContentsBackgroundColor;"},
    {"SR", "A--", "text", "div.contents-item-block", "Contents Item Block", "margin-top:6px; margin-bottom:6px; padding-top:6px; padding-bottom:6px; padding-left:6px; padding-right:6px; box-shadow: 1px 1px 1px ContentsItemBlockShadowColor; border-radius:6px;"},
    {"SR", "A--", "text", "div.contents-heading-block", "Contents Heading Block", "margin-top:6px; margin-bottom:3px; padding-top:6px; padding-bottom:3px; padding-left:6px; padding-right:6px; border-radius:6px;"},
    {"SR", "A--", "text", "div.contents-link-ref", "Contents Item (Reference)", "background-color:ContentsItemBlockRefColor;"},
    {"SR", "A--", "text", "div.contents-link-screen", "Contents Item (Screen)", "background-color:ContentsItemBlockScreenColor;"},
    {"SR", "A--", "text", "a.contents-link:hover", "Contents Item Link", "text-decoration:none; background-color:ContentsItemTouchColor;"},
    {"SR", "A--", "text", "div.contents-image-block", "Contents Image Block", "box-sizing:border-box; width:50%; height:auto; overflow:hidden;"},
    {"SR", "A--", "text", "div.contents-text-block", "Contents Text Block", "padding-left:6px; padding-right:6px;"},
    {"SR", "A--", "text", "div.contents-title", "Contents Item Title", "color:ContentsTitleColor; font-size:100%; font-weight:bold;"},
    {"SR", "A--", "text", "div.contents-subtitle", "Contents Item Subtitle", "color:ContentsSubtitleColor; font-size:90%; font-weight:normal;"},
    {"SR", "A--", "text", "div.contents-ref", "Contents Item Reference", "color:ContentsReferenceColor; font-size:80%; font-style:normal;"},
    {"SR", "A--", "text", "div.contents-heading-title", "Contents Heading Title", "color:ContentsHeadingTitleColor; font-size:100%; font-weight:bold;"},
    {"SR", "A--", "text", "div.contents-heading-subtitle", "Contents Heading Subtitle", "color:ContentsHeadingSubtitleColor; font-size:90%; font-weight:normal;"},

    {"SR", "A--", "text", "div.contents-carousel-heading", "Carousel Heading", "padding-top:16px; padding-left:6px; padding-right:6px;"},
    {"SR", "A--", "text", "div.contents-carousel-heading-title", "Carousel Heading Title", "color:ContentsHeadingTitleColor; font-size:100%; font-weight:bold;"},
    {"SR", "A--", "text", "div.contents-carousel-heading-subtitle", "Carousel Heading Subtitle", "color:ContentsHeadingSubtitleColor; font-size:90%; font-weight:normal;"},
    {"SR", "A--", "text", "div.contents-carousel-item-block", "Carousel Item Block", "background-color:ContentsItemBlockRefColor; padding-top:6px; padding-bottom:6px; padding-left:6px; padding-right:6px; box-shadow: 1px 1px 1px ContentsItemBlockShadowColor; border-radius:6px;"},
    {"SR", "A--", "text", "div.contents-carousel-item-title", "Carousel Item Title", "color:ContentsTitleColor; font-size:80%; font-weight:bold; text-align: center;"},
    {"SR", "A--", "text", "div.contents-carousel-item-subtitle", "Carousel Item Subtitle", "color:ContentsSubtitleColor; font-size:70%; font-weight:normal; text-align: center;"},

    {"SR", "A--", "text", "div.contents-grid-heading", "Grid Heading", "padding-top:16px; padding-left:6px; padding-right:6px;"},
    {"SR", "A--", "text", "div.contents-grid-heading-title", "Grid Heading Title", "color:ContentsHeadingTitleColor; font-size:100%; font-weight:bold;"},
    {"SR", "A--", "text", "div.contents-grid-heading-subtitle", "Grid Heading Subtitle", "color:ContentsHeadingSubtitleColor; font-size:90%; font-weight:normal;"},
    {"SR", "A--", "text", "div.contents-grid-item-block", "Grid Item Block", "background-color:ContentsItemBlockRefColor; padding-top:6px; padding-bottom:6px; padding-left:6px; padding-right:6px; box-shadow: 1px 1px 1px ContentsItemBlockShadowColor; border-radius:6px;"},
    {"SR", "A--", "text", "div.contents-grid-item-title", "Grid Item Title", "color:ContentsTitleColor; font-size:80%; font-weight:bold; text-align: center;"},
    {"SR", "A--", "text", "div.contents-grid-item-subtitle", "Grid Item Subtitle", "color:ContentsSubtitleColor; font-size:70%; font-weight:normal; text-align: center;"},

    {"SR", "A--", "text", "div.contents-feed-heading", "Feed Heading", "padding-top:16px; padding-left:6px; padding-right:6px;"},
    {"SR", "A--", "text", "div.contents-feed-heading-title", "Feed Heading Title", "color:ContentsHeadingTitleColor; font-size:100%; font-weight:bold;"},
    {"SR", "A--", "text", "div.contents-feed-items", "Feed Items", "margin-top:10px;"},

    {"S-", "A--", "text", "", "Layout", ""},
    {"S-", "A--", "text", "body.layout", "Layout Page", "font-size:18px; margin-left:1%; margin-right:3%; background-color:LayoutBackgroundColor;"},
    {"S-", "A--", "text", "div.layout-title", "Layout Title", "color:LayoutTitleColor; font-size:100%; font-weight:bold; padding-bottom:16px;"},
    {"S-", "A--", "text", "div.layout-subtitle", "Layout Subtitle", "color:LayoutSubtitleColor; font-size:90%; font-weight:bold; padding-top:6px; padding-bottom:6px; padding-left:12px; margin-top:24px; margin-bottom:6px; background-color: LayoutSubtitleBackgroundColor; border-radius: 50px;"},
    {"S-", "A--", "text", "div.layout-subtitle-first", "Layout Subtitle (1st)", "margin-top:0px;"},
    {"S-", "A--", "text", "div.layout-item-block", "Layout Item", "clear:both; overflow:hidden; margin-top:6px; margin-bottom:6px; padding-top:12px; padding-bottom:12px; padding-left:12px; padding-right:12px; box-shadow: 1px 1px 1px LayoutItemBlockShadowColor;"},
    {"S-", "A--", "text", "div.layout-item-selected", "Layout Item Selected", "background-color: LayoutItemSelectedBackgroundColor;"},
    {"S-", "A--", "text", "div.layout-text-block", "Layout Text Block", "overflow:hidden;"},
    {"S-", "A--", "text", "div.layout-image-block", "Layout Image Block", "box-sizing:border-box; margin-right:12px; width:50%; height:auto; float:left; overflow:hidden;"},
    {"S-", "A--", "text", "img.layout-image", "Layout Image", "width:100%; height:auto;"},
    {"S-", "A--", "text", "div.layout-item-name", "Layout Item Name", "color:LayoutItemNameColor; font-size:100%; font-weight:bold;"},
    {"S-", "A--", "text", "div.layout-item-description", "Layout Item Description", "color:LayoutItemDescriptionColor; font-size:90%; font-weight:normal;"},
    {"S-", "A--", "text", "div.layout-dropdown-right", "Layout Dropdown Arrow", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
    {"S-", "A--", "text", "div.layout-dropdown-left", "Layout Dropdown Arrow", "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
    {"S-", "A--", "text", "ui.layout-button", "Layout Button", "font-family:Roboto, Arial, Helvetica; color:LayoutButtonTextColor; background-color:LayoutButtonColor; font-size:17sp; font-weight:500;"},
    {"S-", "A--", "text", "ui.layout-search-text", "Layout Search Text", "color:LayoutSearchTextColor;"},
    {"S-", "A--", "text", "ui.layout-search-hint", "Layout Search Hint", "color:LayoutSearchHintColor;"},
    {"S-", "A--", "text", "ui.layout-search-line", "Layout Search Line", "color:LayoutSearchLineColor;"},
    {"S-", "A--", "text", "div.layout-language-name", "Layout Language Name", "color:LayoutItemNameColor;"},
    {"S-", "A--", "text", "div.layout-bible-name", "Layout Bible Name", "color:LayoutItemNameColor;"},

    {"S-", "A--", "text", "body.layout-info", "Layout Info Page", "font-size:18px; margin-left:3%; margin-right:3%; background-color:LayoutBackgroundColor;"},
    {"S-", "A--", "text", "div.layout-info-label", "Layout Info Label", "color:LayoutItemNameColor; margin-top:18px; margin-bottom:5px; font-weight:bold;"},
    {"S-", "A--", "text", "div.layout-info-name", "Layout Info Name", "color:LayoutItemNameColor;"},
    {"S-", "A--", "text", "div.layout-info-abbrev", "Layout Info Abbrev", "color:LayoutItemNameColor;"},
    {"S-", "A--", "text", "div.layout-info-copyright", "Layout Info Copyright", "color:LayoutItemNameColor;"},
    {"S-", "A--", "text", "div.layout-popup-menu", "Layout Popup Menu", "color:LayoutPopupMenuTextColor; background-color:LayoutPopupMenuColor;"},

    {"S-", "ACB", "text", "", "Verse by Verse", ""},
    {"S-", "ACB", "text", "div.verse-block", "Verse Block", "padding-top: 0.5em;"},
    {"S-", "ACB", "text", "div.verse-by-verse-block", "Verse-By-Verse Block", "padding-left: 5%; padding-top: 0.2em; padding-bottom: 1em;"},
    {"S-", "ACB", "text", "div.verse-by-verse-verse", "Verse-By-Verse Verse", "padding-top: 0.5em; "},
    {"S-", "ACB", "text", "div.verse-by-verse-1", "Verse-By-Verse 1", "color: VerseByVerseColor1; "},
    {"S-", "ACB", "text", "div.verse-by-verse-2", "Verse-By-Verse 2", "color: VerseByVerseColor2; "},

    {"S-", "ACB", "text", "", "Annotations", ""},
    {"S-", "A--", "text", "body.annotations", "Annotations Body", "margin-top:6px; margin-bottom:60px; background-color: BackgroundColor;"},
    {"S-", "A--", "text", "body.annotation-note", "Annotation Note Body", "margin-top:6px; margin-bottom:6px; background-color: FootnoteBackgroundColor;"},
    {"S-", "A--", "text", "div.annotation-item-block", "Annotation Item Block", "background-color: AnnotationItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px;"},
    {"S-", "A--", "text", "div.annotation-item-color", "Annotation Item Color", "height: 1.0em; width: 20px; margin-left: 8px; margin-right: 8px; border: 1px solid #C0C0C0; border-radius: 2px;"},
    {"S-", "A--", "text", "div.annotation-item-icon", "Annotation Item Icon", "width: 28px; margin-left: 8px; margin-right: 8px; margin-top: 2px;"},
    {"S-", "A--", "text", "div.annotation-item-menu", "Annotation Item Menu", "height: 40px; width: 20px; margin-left: 8px; margin-right: 8px;"},
    {"S-", "ACB", "text", "div.annotation-item-reference", "Annotation Item Reference", "font-family: font1; font-weight:bold; text-align: left;"},
    {"S-", "ACB", "text", "div.annotation-item-text", "Annotation Item Text", "font-family: font1; font-weight:normal; text-align: left;"},
    {"S-", "ACB", "text", "div.annotation-item-title", "Annotation Item Title", "font-family: font1; font-weight:normal; text-align: left;"},
    {"S-", "A--", "text", "div.annotation-item-date", "Annotation Item Date", "font-weight:normal; font-size: 70%; color: silver; margin-top: 0.5em; margin-left: 8px; margin-right: 8px;"},
    {"S-", "A--", "text", "div.annotation-edit-button", "Annotation Edit Button", "height: 40px; width: 28px; margin-left: 4px; margin-right: 4px;"},
    {"S-", "ACB", "text", "img.annotation-note", "Note Image in text", "height:1.0em; width:1.0em; vertical-align:middle;"},
    {"S-", "ACB", "text", "img.annotation-bookmark", "Bookmark Image in text", "height:1.0em; width:1.0em; vertical-align:middle;"},
    {"S-", "A--", "text", "div.annotation-message-none", "Annotation Message", "font-weight:bold; text-align:center; padding-top:4em; padding-left:0.5em; padding-right:0.5em;"},
    {"S-", "A--", "text", "div.annotation-message-none-info", "Annotation Message Info", "font-weight:normal; text-align:center; padding-top:1em; padding-left:0.5em; padding-right:0.5em;"},

    {"S-", "ACB", "text", "", "History", ""},
    {"S-", "A--", "text", "body.history", "History Body", "margin-top:6px; margin-bottom:60px; background-color: BackgroundColor;"},
    {"S-", "A--", "text", "div.history-item-block", "History Item Block", "background-color: HistoryItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 12px; padding-right: 12px;"},
    {"S-", "A--", "text", "div.history-item-book-collection", "History Item Book Collection", "font-weight:normal; font-size: 80%;"},
    {"S-", "ACB", "text", "div.history-item-reference", "History Item Reference", "font-family: font1; font-weight:bold; text-align: left;"},
    {"S-", "A--", "text", "div.history-item-date", "History Item Date", "font-weight:normal; font-size: 70%; color: silver; margin-top: 0.5em;"},
    {"SR", "A--", "text", "div.history-message-none", "History Message", "font-weight:bold; text-align:center; padding-top:4em; padding-left:0.5em; padding-right:0.5em;"},
    {"SR", "A--", "text", "div.history-message-none-info", "History Message Info", "font-weight:normal; text-align:center; padding-top:1em; padding-left:0.5em; padding-right:0.5em;"},

    {"SR", "A--", "text", "", "Downloads", ""},
    {"SR", "A--", "text", "body.downloads", "Download Screen Body", "margin-left:3%; margin-right:3%; margin-bottom:60px; background-color: BackgroundColor;"},
    {"SR", "A--", "text", "div.download-title", "Download Title", "font-weight: bold; padding-top: 6px; padding-bottom: 16px;"},
    {"SR", "A--", "text", "div.download-select-all-items", "Download Select All", "padding-left: 10px; padding-right: 10px; padding-bottom: 10px;"},
    {"SR", "A--", "text", "div.download-checkbox", "Download Checkbox", "width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
    {"SR", "A--", "text", "div.download-item", "Download Item", "background-color: DownloadItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border: 2px solid #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 12px; padding-right: 12px;"},
    {"SR", "A--", "text", "div.download-item-pending", "Download Item Pending", "border-color: #cccccc;"},
    {"SR", "A--", "text", "div.download-item-downloading", "Download Item Downloading", "border-color: #999999;"},
    {"SR", "A--", "text", "div.download-item-selected", "Download Item Selected", "background-color: DownloadSelectedBackgroundColor; border-color: DownloadSelectedBackgroundColor;"},
    {"SR", "A--", "text", "div.download-item-name", "Download Item Name", "font-size: 90%; font-weight: bold;"},
    {"SR", "A--", "text", "div.download-item-info", "Download Item Info", "font-size: 70%;"},
    {"SR", "A--", "text", "div.download-item-progress", "Download Item Progress", "background-color: DownloadProgressBackgroundColor;"},
    {"SR", "A--", "text", "div.download-item-progress-bar", "Download Item Progress Bar", "background-color: DownloadProgressBarColor;"},

    {"SR", "A--", "text", "", "Feeds", ""},
    {"SR", "A--", "text", "body.feed", "Feed Screen Body", "margin-left:2%; margin-right:2%; margin-bottom:60px; color: TextColor; background-color: FeedBackgroundColor; font-family: font1;"},
    {"SR", "A--", "text", "div.feed-item", "Feed Item", "background-color: FeedItemBackgroundColor; box-shadow: 1px 1px 1px FeedItemBlockShadowColor; border-radius: 6px; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 12px; padding-right: 12px; word-break: break-word; overflow-wrap: break-word;"},
    {"SR", "A--", "text", "div.feed-image-block", "Feed Image Block", "padding-bottom: 8px;"},
    {"SR", "A--", "text", "div.feed-title", "Feed Title", "font-size: 110%; font-weight: bold; padding-top: 6px; padding-bottom: 6px;"},
    {"SR", "A--", "text", "div.feed-description", "Feed Description", "font-weight: normal; padding-top: 6px; padding-bottom: 6px;"},
    {"SR", "A--", "text", "div.feed-button", "Feed Button", "font-family:Roboto, Arial, Helvetica; font-weight:500; color:FeedButtonTextColor; background-color:FeedButtonColor; font-size:80%; margin-top:30px; border:none; border-radius: 12px; cursor: pointer; text-align:center; vertical-align:middle; padding-top:9px; padding-bottom:9px; padding-left:12px; padding-right:12px; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);"},

    {"S-", "A--", "text", "", "Plans", ""},
    {"S-", "A--", "ui", "ui.plans.tabs", "Plans Tabs", "color:PlanTabsIndicatorColor; background-color:PlanTabsBackgroundColor;"},
    {"S-", "A--", "ui", "ui.plans.tabs.icon", "Plans Tabs Icons", "color:PlanTabsIconColor;"},
    {"S-", "A--", "ui", "ui.plans.tabs.text", "Plans Tabs Text", "color:PlanTabsTextColor;"},

    {"S-", "A--", "text", "body.plan-chooser", "Plan Chooser Body", "margin-left:3%; margin-right:3%; margin-bottom:60px; background-color:PlanBackgroundColor;"},
    {"S-", "A--", "text", "body.plan-details", "Plan Details Body", "margin-left:5%; margin-right:5%; background-color:PlanBackgroundColor;"},
    {"S-", "A--", "text", "body.plan-day", "Plan Day Body", "margin-left:3%; margin-right:3%; background-color:PlanBackgroundColor;"},

    {"S-", "A--", "text", "div.plan-chooser-plan", "Plan Chooser Item Block", "clear:both; overflow:hidden; margin-top:6px; margin-bottom:6px; padding-top:6px; padding-bottom:6px; padding-left:6px; padding-right:6px; box-shadow: 1px 1px 1px ContentsItemBlockShadowColor;"},
    {"S-", "A--", "text", "div.plan-image-block", "Plan Chooser Image Block", "box-sizing:border-box; margin-right:12px; width:50%; height:auto; float:left; overflow:hidden;"},
    {"S-", "A--", "text", "img.plan-image", "Plan Chooser Image", "width:100%; height:auto;"},
    {"S-", "A--", "text", "div.plan-chooser-title", "Plan Chooser Item Title", "color:ContentsTitleColor; font-size:100%; font-weight:bold;"},
    {"S-", "A--", "text", "div.plan-chooser-days", "Plan Chooser Item Days", "color:TextColor; font-size:100%; font-weight:normal;"},

    {"S-", "A--", "text", "div.plan-title", "Plan Title", "color:TitlesColor; font-size:100%; font-weight:bold; margin-top:20px;"},
    {"S-", "A--", "text", "div.plan-description", "Plan Description", "color:TextColor; font-size:90%; padding-top:16px; padding-bottom:12px;"},
    {"S-", "A--", "text", "div.plan-state-and-date", "Plan State and Date", "color:TitlesColor; font-size:75%; padding-top:16px; padding-bottom:8px;"},

    {"S-", "A--", "text", "a.plan-chooser-link", "Plan Chooser Item Link", "text-decoration:none; display:block; "},
    {"S-", "A--", "text", "a.plan-chooser-link:hover", "Plan Chooser Item Link", "text-decoration:none; background-color:PlanItemTouchColor;"},

    {"S-", "A--", "text", "div.plan-items", "Plan Items", "margin-top:20px; margin-left:0.2em; margin-right:0.2em;"},
    {"S-", "A--", "text", "table.plan-items-table", "Plan Items Table", "border-collapse:separate; border-spacing:6px 6px;"},
    {"S-", "A--", "text", "table.plan-items-table-rtl", "Plan Items Table (RTL)", "margin-left:auto;"},
    {"S-", "A--", "text", "div.plan-item-completed", "Plan Item Completed", "text-decoration:line-through;"},
    {"S-", "A--", "text", "div.plan-items-empty", "Plan Items Empty", "margin-top:50px; text-align:center;"},
    {"S-", "A--", "text", "span.plan-item-reference", "Plan Item Reference", "color:TextColor; text-decoration:none;"},
    {"S-", "A--", "text", "span.plan-item-notes", "Plan Item Notes", "color:TextColor; text-decoration:none;"},
    {"S-", "A--", "text", "div.plan-item-heading", "Plan Item Heading", "margin-top:10px; margin-bottom:5px; color:TextColor; text-decoration:none; font-weight:bold;"},
    {"S-", "A--", "text", "td.plan-item-title-rtl", "Plan Item Title (RTL)", "text-align:right;"},
    {"S-", "A--", "text", "td.plan-item-checkbox", "Plan Item Checkbox", "vertical-align:middle;"},

    {"S-", "A--", "text", "div.plan-day-box-selected", "Plan Day Box (selected)", "background-color:PlanBackgroundColor; border-top-color:TextColor; border-left-color:TextColor; border-right-color:TextColor;"},
    {"S-", "A--", "text", "div.plan-day-box-unselected", "Plan Day Box (unselected)", "background-color:PlanDayUnselectedBackgroundColor; border-color:TextColor;"},
    {"S-", "A--", "text", "div.plan-day-box-empty", "Plan Day Box (empty)", "background-color:PlanDayEmptyBackgroundColor; border-color:TextColor;"},
    {"S-", "A--", "text", "div.plan-day-box-weekday", "Plan Day Box Weekday", "font-size:12px;"},
    {"S-", "A--", "text", "div.plan-day-box-number", "Plan Day Box Number", "font-weight:bold; font-size:20px;"},
    {"S-", "A--", "text", "div.plan-day-box-month", "Plan Day Box Month", "font-size:12px;"},

    {"S-", "A--", "text", "div.plan-button", "Plan Button", "font-family:Roboto, Arial, Helvetica; font-weight:500; color:PlanButtonTextColor; background-color:PlanButtonColor; font-size:80%; margin-top:16px; border:none; border-radius: 12px; cursor: pointer; text-align:center; vertical-align:middle; padding-top:9px; padding-bottom:9px; padding-left:12px; padding-right:12px; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);"},
    {"S-", "A--", "text", "div.plan-button", "Plan Button", "font-family:Roboto, Arial, Helvetica; font-weight:500; color:PlanButtonTextColor; background-color:PlanButtonColor; font-size:80%; margin-top:16px; border:none; border-radius: 12px; cursor: pointer; text-align:center; vertical-align:middle; padding-top:9px; padding-bottom:9px; padding-left:12px; padding-right:12px; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);"},

    {"S-", "A--", "text", "body.plan-config", "Plan Config Body", "margin-left:5%; margin-right:5%; background-color:PlanBackgroundColor;"},
    {"S-", "A--", "text", "div.plan-config-info", "Plan Config Info", "margin-top:30px;"},
    {"S-", "A--", "text", "div.plan-config-button", "Plan Config Button", "margin-top:12px;"},

    {"S-", "A--", "text", "div.plan-progress-block", "Plan Progress Block", "margin-top:16px; margin-bottom:6px; padding: 12px; background-color:PlanProgressBackgroundColor; position:relative; user-select:none;"},
    {"S-", "A--", "text", "div.plan-progress-title", "Plan Progress Title", "text-align:center; font-weight:bold; font-size:110%; padding-bottom:10px;"},
    {"S-", "A--", "text", "div.plan-progress-info", "Plan Progress Info", "text-align:center;"},
    {"S-", "A--", "text", "div.plan-progress-reference", "Plan Progress Reference", "text-align:center;"},
    {"S-", "A--", "text", "div.plan-progress-button", "Plan Progress Button", "font-family:Roboto, Arial, Helvetica; font-weight:600; color:PlanButtonTextColor; background-color:PlanButtonColor; font-size:80%; margin-top:16px; border:none; border-radius: 12px; cursor: pointer; text-align:center; vertical-align:middle; padding-top:9px; padding-bottom:9px; padding-left:12px; padding-right:12px; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);"},

    {"S-", "A--", "text", "body.plan-setup", "Plan Setup Body", "margin-left:5%; margin-right:5%; background-color:PlanBackgroundColor;"},
    {"S-", "A--", "text", "div.plan-setup-question", "Plan Setup Question", "font-weight:bold; text-align:center; padding-top:20px; padding-bottom:12px;"},
    {"S-", "A--", "text", "div.plan-setup-answer", "Plan Setup Answer", "margin-top:16px;"},
    {"S-", "A--", "text", "div.plan-setup-answers", "Plan Setup Answers", "margin-bottom:36px;"},
    {"S-", "A--", "text", "div.plan-setup-answer-radio-left", "Plan Setup Radio Button", "float:left; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
    {"S-", "A--", "text", "div.plan-setup-answer-radio-right", "Plan Setup Radio Button", "float:right; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
    {"S-", "A--", "text", "div.plan-setup-answer-name", "Plan Setup Answer Name", "overflow:hidden;"},
    {"S-", "A--", "text", "div.plan-setup-answer-center", "Plan Setup Answer Centered", "text-align:center;"},
    {"S-", "A--", "text", "div.plan-setup-answer-date", "Plan Setup Date", "font-size:105%; background-color:PlanDateTimeBackgroundColor; margin-top:16px; margin-bottom:20px; display:inline-block; text-align:center; border-radius: 12px; border: 1px; border-style: solid; padding-top:8px; padding-bottom:8px; padding-left:16px; padding-right:16px;"},
    {"S-", "A--", "text", "div.plan-setup-answer-time", "Plan Setup Time", "font-size:140%; background-color:PlanDateTimeBackgroundColor; margin-top:16px; margin-bottom:20px; display:inline-block; text-align:center; border-radius: 12px; border: 1px; border-style: solid; padding-top:8px; padding-bottom:8px; padding-left:16px; padding-right:16px;"},
    {"S-", "A--", "text", "div.plan-setup-title", "Plan Setup Title", "font-weight:bold; text-align:center; padding-top:20px; padding-bottom:12px;"},
    {"S-", "A--", "text", "div.plan-setup-message", "Plan Setup Message", "text-align:center; margin-top:16px; margin-bottom:50px;"},

    {"S-", "ACB", "text", "", "Search Results", ""},
    {"S-", "A--", "text", "body.search-results", "Search Results Body", "margin-top:6px; margin-bottom:60px; background-color: BackgroundColor;"},
    {"S-", "A--", "text", "div.search-result-block", "Search Result Block", "background-color: AnnotationItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 8px; padding-right: 8px;"},
    {"S-", "ACB", "text", "div.search-result-reference", "Search Result Reference", "font-family: font1; font-weight:bold; text-align: left; color: TitlesColor;"},
    {"S-", "ACB", "text", "div.search-result-context", "Search Result Context", "font-family: font1; font-weight:normal; text-align:left;"},

    {"SR", "ACB", "text", "", "Quiz", ""},
    {"SR", "A--", "text", "body.quiz", "Quiz Body", "margin-top:6px; margin-bottom:60px; margin-left:2%; margin-right:2%; background-color: BackgroundColor;"},
    {"SR", "A--", "text", "div.quiz-question-number", "Quiz Question Number", "text-align: center; margin-top: 0.5em; font-size: 150%; font-weight: bold;"},
    {"SR", "ACB", "text", "div.quiz-question", "Quiz Question", "text-align: center; font-weight: bold; padding-top: 12px; padding-bottom: 12px;"},
    {"SR", "ACB", "text", "img.quiz-question-image", "Quiz Question Image", "display: block; margin: auto; margin-top: 10px; margin-bottom: 10px;"},
    {"SR", "ACB", "text", "div.quiz-answer", "Quiz Answer", "text-align: center; margin-top: 6px; padding-left: 0.5em; padding-right: 0.5em; padding-top: 12px; padding-bottom: 12px; font-size: 100%; border: 0px; border-style: solid; border-radius: 50px; color: QuizAnswerTextColor; background-color: QuizAnswerBackgroundColor;"},
    {"SR", "ACB", "text", "div.quiz-answer-explanation", "Quiz Answer Explanation", "text-align: center; margin-top: 12px; font-size: 80%; font-weight: normal;"},
    {"SR", "ACB", "text", "div.quiz-score-block", "Quiz Score", "text-align: center; margin-top: 60px; margin-bottom: 60px;"},
    {"SR", "ACB", "text", "span.quiz-score", "Quiz Score", "text-align: center; font-size: 400%; font-weight: bold; padding: 12px; padding-left: 0.5em; padding-right: 0.5em; border: 0px; border-style: solid; border-radius: 50px; color: QuizAnswerTextColor; background-color: QuizAnswerBackgroundColor;"},
    {"SR", "ACB", "text", "div.quiz-score-before", "Quiz Score (Before)", "text-align: center; font-weight: bold; padding-top: 12px; padding-bottom: 12px; margin-top: 20px;"},
    {"SR", "ACB", "text", "div.quiz-score-after", "Quiz Score (After)", "text-align: center; font-weight: bold; padding-top: 12px; padding-bottom: 12px; margin-top: 10px;"},
    {"SR", "ACB", "text", "div.quiz-score-commentary", "Quiz Score Commentary", "text-align: center; font-weight: bold; padding-top: 12px; padding-bottom: 12px; margin-top: 10px;"},
    {"SR", "ACB", "text", "div.quiz-keypad-title", "Quiz Keypad Title", "text-align: center; font-size:120%; font-weight:bold; padding-top:30px; padding-bottom:20px;"},
    {"SR", "ACB", "text", "div.quiz-keypad-message", "Quiz Keypad Message", "text-align: center; font-size:100%; padding-top:20px; padding-bottom:20px; padding-left:5px; padding-right:5px;"},
    {"SR", "ACB", "text", "div.quiz-locked-title", "Quiz Locked Title", "text-align: center; font-size:120%; font-weight:bold; padding-top:30px; padding-bottom:20px;"},
    {"SR", "ACB", "text", "div.quiz-locked-message", "Quiz Locked Message", "text-align: center; font-size:100%; padding-top:20px; padding-bottom:24px; padding-left:5px; padding-right:5px;"},
    {"SR", "ACB", "text", "div.quiz-locked-name", "Quiz Locked Quiz Name", "text-align: center; font-size:100%; font-weight:bold; padding-top:6px; padding-bottom:6px; padding-left:5px; padding-right:5px;"},

    {"SR", "A--", "text", "", "Assistant", ""},
    {"S-", "A--", "text", "body.assistant-tasks", "Assistant Tasks Body", "margin-left:5%; margin-right:5%; margin-top:20px; margin-bottom:80px; background-color:AssistantBackgroundColor;"},
    {"S-", "A--", "text", "body.assistant-response", "Assistant Response Body", "margin-left:5%; margin-right:5%; margin-top:20px; margin-bottom:80px; background-color:AssistantBackgroundColor;"},
    {"S-", "A--", "text", "body.assistant-chat", "Assistant Chat Body", "margin-left:5%; margin-right:5%; margin-top:20px; margin-bottom:20px; padding-bottom:170px; background-color:AssistantBackgroundColor;"},
    {"S-", "A--", "text", "div.assistant-reference", "Assistant Reference", "font-size:100%; font-weight:bold; margin-top:16px; margin-bottom:12px; text-align:center;"},
    {"S-", "A--", "text", "div.assistant-heading", "Assistant Heading", "font-size:110%; font-weight:bold; margin-top:16px; margin-bottom:12px; text-align:center;"},
    {"S-", "A--", "text", "div.assistant-message", "Assistant Message", "font-size:100%; margin-top:60px; margin-bottom:20px; text-align:center;"},
    {"S-", "A--", "text", "div.assistant-chat-question", "Assistant Chat Question", "font-size:100%; font-weight:normal; margin-top:20px; margin-bottom:12px; margin-left:20%; padding:10px 12px; border-radius:12px; background-color:#e0e0e0; border:1px solid #cfcfcf; color:#333333; text-align:left;"},
    {"S-", "A--", "text", "div.assistant-task", "Assistant Task", "margin-top:24px; border:none; border-radius: 12px; cursor: pointer; text-align:center; vertical-align:middle; padding-top:9px; padding-bottom:9px; padding-left:12px; padding-right:12px; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);"},
    {"S-", "A--", "text", "div.assistant-task-color-1", "Assistant Task Color 1", "color: AssistantTaskColor1; background-color: AssistantTaskBackgroundColor1;"},
    {"S-", "A--", "text", "div.assistant-task-color-2", "Assistant Task Color 2", "color: AssistantTaskColor2; background-color: AssistantTaskBackgroundColor2;"},
    {"S-", "A--", "text", "div.assistant-task-color-3", "Assistant Task Color 3", "color: AssistantTaskColor3; background-color: AssistantTaskBackgroundColor3;"},
    {"S-", "A--", "text", "div.assistant-task-color-4", "Assistant Task Color 4", "color: AssistantTaskColor4; background-color: AssistantTaskBackgroundColor4;"},
    {"S-", "A--", "text", "div.assistant-response", "Assistant Response", "margin-top: 24px; margin-bottom: 24px; display: inline-block;"},
    {"S-", "A--", "text", "div.assistant-response-p", "Assistant Response Paragraph", "padding-top: 10px;"},
    {"S-", "A--", "text", "div.assistant-response-h1", "Assistant Response H1", "font-size:110%; font-weight:bold; padding-top:10px;"},
    {"S-", "A--", "text", "div.assistant-response-h2", "Assistant Response H2", "font-size:105%; font-weight:bold; padding-top:10px;"},
    {"S-", "A--", "text", "div.assistant-response-h3", "Assistant Response H3", "font-size:100%; font-weight:bold; padding-top:10px;"},
    {"S-", "A--", "text", "div.assistant-response-h4", "Assistant Response H4", "font-size:100%; font-weight:bold; padding-top:10px;"},
    {"S-", "A--", "text", "div.assistant-response-bq", "Assistant Response Blockquote", "font-size:100%; font-weight:normal; padding-left:1em;"},
    {"S-", "A--", "text", "div.assistant-footer", "Assistant Footer", "font-size:90%; margin-top:1.5em; padding-top:12px; padding-bottom:12px; padding-left:12px; padding-right:12px; background-color:FooterBackgroundColor;"},
    {"S-", "A--", "text", "div.assistant-button", "Assistant Button", "font-family:Roboto, Arial, Helvetica; font-weight:500; color:AssistantButtonTextColor; background-color:AssistantButtonColor; font-size:80%; margin-top:16px; border:none; border-radius: 12px; cursor: pointer; text-align:center; vertical-align:middle; padding-top:9px; padding-bottom:9px; padding-left:12px; padding-right:12px; box-shadow:0 0 5px -1px rgba(0,0,0,0.2);"},
    {"S-", "A--", "text", "body.assistant-chat div.assistant-footer", "Assistant Chat Footer", "font-size:70%; color:#666666; margin-top:0; padding:4px 5% 10px 5%; background-color:transparent;"}
  };

  /**
   * Applies the one table row picked by index to the settings. The row is used only when the
   * app-type test passes. For a row marked "S-", settings reporting isScriptureApp() false and
   * isReadingApp() true make the condition false, and nothing is written. When the test passes,
   * exactly one of three paths produces the rule: update a found rule, add a styled rule, or add a
   * scoped heading. All three end in the same setOrigin and setLevels calls, so the row's origin
   * and levels reach its rule whichever path was taken.
   */
  private static void applyStyle(SettingsHolder settings, int i) {
    // Column 0 lists the app types the row applies to (S and/or R)
    if ((settings.isScriptureApp() && STYLES[i][0].contains("S")) || (settings.isReadingApp() && STYLES[i][0].contains("R"))) {
      // Column 1 uses fixed positions with a dash where a letter is absent, but each letter is
      // found with contains(). So only presence matters, not position: "AC-" and "-CA" would give
      // the same set. Matching is case-sensitive, so lower-case letters are not recognised.
      String level = STYLES[i][1];
      // Starts from an empty set so that only the letters found below are added. If the column
      // holds none of A, C or B, the set stays empty, and that empty set is still passed to
      // setLevels at the end.
      EnumSet<SettingLevel> levels = EnumSet.noneOf(SettingLevel.class);
      // The three tests are independent ifs, not else-ifs, so one string can yield several levels.
      // Tracing "ACB": A adds APP_LEVEL, C adds BOOK_COLLECTION_LEVEL and B adds BOOK_LEVEL,
      // giving all three. "A--" gives APP_LEVEL alone.
      if (level.contains("A")) levels.add(SettingLevel.APP_LEVEL);
      // C maps to BOOK_COLLECTION_LEVEL. For "AC-" the set ends as APP_LEVEL plus
      // BOOK_COLLECTION_LEVEL, as used by rows such as the book list and grid buttons and the
      // Search heading.
      if (level.contains("C")) levels.add(SettingLevel.BOOK_COLLECTION_LEVEL);
      // B maps to BOOK_LEVEL. Adding a value an EnumSet already holds leaves the set unchanged,
      // and an EnumSet keeps its members in the declaration order of SettingLevel whatever order
      // they were added in.
      if (level.contains("B")) levels.add(SettingLevel.BOOK_LEVEL);
      // Origin comes straight from column 2 ("ui" or "text" in the rows here) and is not derived
      // from the selector. Rows such as ui.layout-button and ui.layout-search-text carry "text"
      // although their selectors start with "ui.".
      String origin = STYLES[i][2];
      // Column 3 holds the selector. An empty string here marks a group heading row and sends
      // control to the addScopedRule branch below.
      String selector = STYLES[i][3];
      // Column 4 is a display name, and it reaches the registry only on the two creating paths,
      // addStyledRule and addScopedRule. A rule found by findRule keeps whatever name it had. Some
      // rows, such as span.glossary and span.footnote, leave this column empty, and it is passed
      // on unchanged.
      String name = STYLES[i][4];
      // Column 5 is a semicolon-separated declaration list, e.g. "font-size:20sp;
      // font-weight:bold; color:white;". Mixed units such as sp, dp, px, % and em are kept as text
      // here. It is read only on the two selector paths; heading rows leave it empty, and the
      // heading path never passes it on.
      String content = STYLES[i][5];
      // Left unassigned here. Each of the three branches below assigns it before the shared
      // setOrigin call, which Java's definite-assignment rule requires for that later use.
      CssRule rule;
      // StringUtils here is the app's own app.html class, and the branch choice rests on its
      // isNotEmpty result for the selector. Heading rows in the table hold an empty string rather
      // than null in this column, so they take the else branch.
      if (StringUtils.isNotEmpty(selector)) {
        // Looks up the exact selector text from column 3. A row whose rule already exists, whether
        // from an earlier row or from earlier setup of the registry, therefore updates that rule
        // instead of adding a second one.
        rule = settings.getFontRegistry().findRule(selector);
        // A null result means no rule with this selector was found, and the else branch creates
        // one from the row.
        if (rule != null) {
          // Existing rule: only its properties are given this row's content. Its name is left as
          // it was, and the name and origin arguments of addStyledRule are not used on this path. The
          // origin is still brought into line by setOrigin further down.
          rule.parseDeclarations(content);
        } else {
          // Passes all four row values to create the rule. The returned rule is dereferenced right
          // away by setPredefined, so this call is expected to hand back a non-null rule. Column 5
          // may be an empty string, as for span.image or span.wg, and is passed as is.
          rule = settings.getFontRegistry().addStyledRule(selector, name, content, origin);
        }
        // Runs on both selector paths, so a rule returned by findRule is marked predefined as well
        // as a newly added one. Heading rules from addScopedRule never get this call.
        rule.setPredefined(true);
      } else {
        // A row without a selector is a group heading
        rule = settings.getFontRegistry().addScopedRule(name);
      }
      // Runs for found rules, new rules and headings alike. Found rules and headings never
      // otherwise receive the row's origin, because addScopedRule takes only a name. For new rules it
      // repeats what addStyledRule was given.
      rule.setOrigin(origin);
      // Reached for every row that passes the app-type test, headings included. So the "Selectors"
      // heading with "ACB" receives all three levels, and "Main" with "A--" receives APP_LEVEL
      // only. For a rule found by findRule, this row's level set is the last one this method gives
      // it.
      rule.setLevels(levels);
    }
  }

  /**
   * Builds the default stylesheet in the settings: every table row first, then the theme styles.
   * Rows for the other app type are skipped, so a scripture app and a reading app end up with
   * different rule sets from the same table. Headings are added through addScopedRule without any
   * lookup. Only selector rows are protected against duplicates, through findRule.
   */
  public static void applyAll(SettingsHolder settings) {
    // Rows are visited strictly in table order, so each heading row is added before the rules
    // listed under it. A later row with the same selector as an earlier one reaches the earlier
    // rule through findRule. The loop passes indexes rather than rows because applyStyle reads its
    // columns through STYLES[i].
    for (int i = 0; i < StyleSheetDefaults.STYLES.length; i++) {
      // Each call filters its own row by app type, so the loop itself does no filtering and may
      // leave many rows unused. In an app reporting only isReadingApp(), each "S-" row, such as
      // the whole Bottom Navigation group, is skipped.
      StyleSheetDefaults.applyStyle(settings, i);
    }

    // Apply all theme styles
    ThemeStyles.applyStyles(settings);
  }
}
