/*
 * Builds HTML pages and plain-text item lists from highlight, note and bookmark annotations for a
 * reading session. renderAnnotationList and renderNote each reset the inherited writer, write a
 * head with the session's CSS rules and per-book text-style rules, write the body, and return the
 * accumulated HTML. Each item's links carry a target of one action letter, a hyphen and the item's
 * numeric id. The embedded script turns clicks on an item into the same view target. The layout
 * direction is read once at construction and flips the float and alignment classes for
 * right-to-left layouts.
 */
package app.annotation;

import audio.AudioNote;
import audio.AudioNoteList;
import app.css.CssRule;
import app.css.OutputFormat;
import app.xml.export.TextExporterBase;
import app.language.LanguageInfo;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.scripture.Element;
import app.scripture.Chapter;
import app.scripture.Reference;
import app.scripture.VerseRange;
import app.settings.ConfigStore;
import app.settings2.TextLayout;
import app.config.ColorScheme;
import app.zalnolio.MarkerMap;
import app.zalnolio.MarkerTag;
import app.html.StringUtils;

import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnnotationHtmlRenderer extends TextExporterBase {

	/**
	 * Fixed CSS written last by writeStaticStyles. The float and align classes named here are the
	 * ones the direction helpers below choose between.
	 */
	public static final String[] STYLE_RULES = new String[] {
		".annotation-float-left { float: left; overflow:hidden; }",
		".annotation-float-right { float: right; overflow:hidden; }",
		".annotation-align-left { text-align: left; }",
		".annotation-align-right { text-align: right; }",
		".annotation-item-content-block { overflow:hidden; margin-left: 4px; margin-right: 4px; }"
	};

	private final BibleSession host;
	private final Locale locale;
	/**
	 * Read once from the app-state key layout-direction, defaulting to 0, so a later change to
	 * that setting does not affect an existing renderer. Only 1 counts as right-to-left.
	 */
	private final int layoutDirection;


	public AnnotationHtmlRenderer(BibleSession host) {
		this.host = host;
		// The default locale is captured at construction and used for every formatted date.
		this.locale = Locale.getDefault();
		this.layoutDirection = host.getSettings().getAppState().getInt("layout-direction", 0);
	}


	/**
	 * Writes one item block with id itemId. It holds a type marker floated to the start side, a
	 * dropdown menu floated to the end side, a content block with the reference, title and text,
	 * and then the date aligned to the end side.
	 */
	private void writeItem(Annotation annotation, String itemId) {
		write("<div id=\"" + itemId + "\" class=\"annotation-item-block\">");

		String floatClass = itemFloatClass();
		// The switch has no default, so a type other than these three gets no marker block.
		switch (annotation.getType()) {
			case HIGHLIGHT:
				// The color is escaped before it becomes part of a class name. For example, color
				// 3 gives the class hlp3 next to annotation-item-color.
				write(openDiv("annotation-item-color hlp" + escapeHtml(annotation.getColor()) + " " + floatClass));
				write(closeDiv());
				break;
			case NOTE: {
				write(openDiv("annotation-item-icon " + floatClass));
				String iconTag = "<img src=\"" + noteIconUrl() + "\" />";
				write("<span>" + iconTag + "</span>");
				write(closeDiv());
				break;
			}
			case BOOKMARK:
				write(openDiv("annotation-item-icon " + floatClass));
				write("<span>" + "<img src=\"ic_bookmark_24_red.png\" />" + "</span>");
				write(closeDiv());
				break;
		}

		write(openDiv("annotation-item-menu " + menuFloatClass()));
		String menuIconTag = "<img class=\"dropbtn-image\" src=\"" + menuIconUrl() + "\" />";
		// The toggle passes the item id to onShowDropdownMenu, which finds the div written next
		// through its id, menu- plus itemId.
		write("<span onclick=\"onShowDropdownMenu('" + itemId + "')\" class=\"dropbtn\">" + menuIconTag + "</span>");
		write("<div id=\"menu-" + itemId + "\" class=\"dropdown-content\">");
		// Each href is an action letter, a hyphen and the item id. For example, item 4 gets I-4
		// for view and D-4 for delete, and the script's item click also navigates to I-4.
		write("  <a href=\"I-" + itemId + "\">" + localize("Annotation_Menu_View") + "</a>");
		// Edit appears only for notes, and Share only when the settings have the annotation-share
		// option.
		if (annotation.getType() == AnnotationType.NOTE) {
			write("  <a href=\"E-" + itemId + "\">" + localize("Annotation_Menu_Edit") + "</a>");
		}
		if (host.getSettings().hasOption("annotation-share")) {
			write("  <a href=\"S-" + itemId + "\">" + localize("Annotation_Menu_Share") + "</a>");
		}
		write("  <a href=\"D-" + itemId + "\">" + localize("Annotation_Menu_Delete") + "</a>");
		write(closeDiv());

		write(closeDiv()); // class="annotation-item-menu"

		write(openDiv("annotation-item-content-block"));

		// bookCode comes from the book looked up by the reference's collection id, while bookName
		// is the reference's own book code. Both stay empty without a section, and bookCode also
		// stays empty when the lookup returns null.
		String bookName = "";
		String bookCode = "";
		Document book = null;
		if (annotation.hasSection()) {
			book = host.lookupBook(annotation.getReference().getCollectionId());
			if (book != null) {
				bookCode = book.getBookCode();
			}
			bookName = annotation.getReference().getBookCode();
		}

		// Write reference
		if (annotation.hasSection()) {
			write(openDiv(classWithBook("annotation-item-reference", bookCode, bookName)));
			// book can still be null here when the lookup found nothing.
			write(host.formatReference(book, annotation.getReference()));
			write(closeDiv());
		}

		// Write title
		if (annotation.hasTitle()) {
			write(openDiv(classWithBook("annotation-item-title", bookCode, bookName)));
			// The title goes through toHtmlText, so markup is escaped and line breaks become br
			// tags.
			write(toHtmlText(annotation.getTitle()));
			write(closeDiv());
		}

		// Write text
		if (annotation.hasText()) {
			write(openDiv(classWithBook("annotation-item-text", bookCode, bookName)));
			write(toHtmlText(annotation.getText()));
			write(closeDiv());
		}

		write(closeDiv()); // class="annotation-item-content-block"

		// Write date
		if (annotation.hasDate()) {
			write(openDiv("annotation-item-date " + alignClassName()));
			write(formatDate(annotation.getDate()));
			write(closeDiv());
		}

		write(closeDiv()); // id="[ItemId]"
	}


	/**
	 * Appends the reference text, title, text and, if requested, the date, in that fixed order,
	 * skipping parts the annotation lacks. An annotation with none of them adds nothing.
	 */
	private void addItemValues(List<String> values, Annotation annotation, boolean includeDate) {
		if (annotation.hasSection()) {
			values.add(referenceText(annotation.getReference()));
		}

		if (annotation.hasTitle()) {
			values.add(annotation.getTitle());
		}

		if (annotation.hasText()) {
			values.add(annotation.getText());
		}

		if (includeDate && annotation.hasDate()) {
			values.add(formatDate(annotation.getDate()));
		}
	}


	/**
	 * Returns a new list that keeps the input order, and the input list is not modified.
	 */
	private AnnotationList filterByType(AnnotationList annotations, AnnotationType annotationType) {
		AnnotationList filtered = new AnnotationList();
		for (Annotation annotation : annotations) {
			if (annotation.getType() == annotationType) {
				filtered.add(annotation);
			}
		}
		return filtered;
	}


	protected String formatDate(Date date) {
		// A new formatter is built on each call, so no instance is shared. It gives a two-digit
		// day, an abbreviated month name in the captured locale and a four-digit year.
		return new SimpleDateFormat("dd MMM yyyy", locale).format(date);
	}


	private String referenceText(Reference reference) {
		// The looked-up book, which may be null, is passed to formatReference as it is.
		Document book = host.lookupBook(reference.getCollectionId());
		return host.formatReference(book, reference);
	}


	private String fontFamily() {
		// Falls back to the family name system when no current font is set.
		LanguageInfo language = host.getSettings().getCurrentFont();
		String family;
		if (language != null) {
			family = language.getFontFamily();
		} else {
			family = "system";
		}
		return family;
	}


	/**
	 * Dates align to the end side: right for left-to-right layouts and left for right-to-left
	 * ones.
	 */
	private String alignClassName() {
		return isRightToLeft() ? "annotation-align-left" : "annotation-align-right";
	}


	/**
	 * Used for the edit button in renderNote, which sits on the same side as the item menu.
	 */
	private String floatClassName() {
		return isRightToLeft() ? "annotation-float-left" : "annotation-float-right";
	}


	private String editIconUrl() {
		return imageUrl(host.getSettings().isDarkTheme() ? "ic_edit_24_white.png" : "ic_edit_24_black.png");
	}


	/**
	 * Item markers float to the start side, the opposite of menuFloatClass.
	 */
	private String itemFloatClass() {
		return isRightToLeft() ? "annotation-float-right" : "annotation-float-left";
	}


	private String menuFloatClass() {
		return isRightToLeft() ? "annotation-float-left" : "annotation-float-right";
	}


	private String menuIconUrl() {
		return imageUrl(host.getSettings().isDarkTheme() ? "ic_dots_vertical_24_white.png" : "ic_dots_vertical_24_black.png");
	}


	/**
	 * Any type without a case gets an empty message.
	 */
	private String noneInfoMessage(AnnotationType type) {
		switch (type) {
			case HIGHLIGHT:
				return localize("Annotation_Highlights_None_Info");
			case NOTE:
				return localize("Annotation_Notes_None_Info");
			case BOOKMARK:
				return localize("Annotation_Bookmarks_None_Info");
			default:
				return "";
		}
	}


	private String noneMessage(AnnotationType type) {
		switch (type) {
			case HIGHLIGHT:
				return localize("Annotation_Highlights_None");
			case NOTE:
				return localize("Annotation_Notes_None");
			case BOOKMARK:
				return localize("Annotation_Bookmarks_None");
			default:
				return "";
		}
	}


	private String noteIconUrl() {
		return imageUrl(host.getSettings().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png");
	}


	/**
	 * Joins, with single spaces, the values of elements lying in verses that overlap
	 * annotationRange. Each v element starts a new current range parsed from its text, and the
	 * following elements belong to it until the next v. Elements before the first v are skipped
	 * because verseRange is still null. Section headings and major titles are excluded by their
	 * marker categories.
	 */
	private String annotationText(Chapter section, VerseRange annotationRange) {
		MarkerMap markerMap = host.getSettings().getMarkerMap();
		StringBuilder text = new StringBuilder();
		VerseRange verseRange = null;

		for (Element element : section.getElements()) {
			String elementType = element.getType();
			if (elementType.equals("v")) {
				verseRange = new VerseRange(element.getText());
			}

			if ((verseRange != null) && verseRange.overlaps(annotationRange)) {
				AbstractCollection markerTypes = markerMap.getCategories(elementType);
				if (element.hasValue() && !markerTypes.contains(MarkerTag.SECTION_HEADING) && !markerTypes.contains(MarkerTag.MAJOR_TITLE)) {
					// A space is added only between parts, so the result has no leading or
					// trailing space and is empty when nothing matched.
					if (text.length() > 0) {
						text.append(" ");
					}
					text.append(formatText(element.getValue()));
				}
			}
		}

		return text.toString();
	}


	private boolean isRightToLeft() {
		// Layout direction 1 is right-to-left
		return (layoutDirection == 1);
	}


	/**
	 * Escaping comes first so the inserted space entity and br tags are not escaped themselves.
	 * Each ~ becomes spaceEntity and each LF or CRLF becomes a br tag, so a~b followed by CRLF and
	 * c gives a, the entity, b, a br tag and c.
	 */
	private String toHtmlText(String text) {
		text = escapeHtml(text);
		if (text.contains("~")) {
			text = text.replaceAll("~", spaceEntity);
		}
		text = text.replaceAll("\\r?\\n", "<br/>");
		return text;
	}


	/**
	 * Returns null for null input and replaces only the five characters & < > " and '. It is
	 * applied both to displayed text and to the highlight color inside a class attribute.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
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


	/**
	 * For each book, writes reference, title and text rules from the book's default text style. It
	 * then repeats the rules for each entry whose page layout is non-empty, passing that entry
	 * along. Every item from getBooks and getEntries is cast, so an element of another type throws
	 * ClassCastException.
	 */
	private void writeItemRules() {
		ConfigStore settings = host.getSettings();
		ColorScheme colorScheme = settings.getResources();
		String themeName = settings.getLanguageCode();

		for (Object item : host.getBooks()) {
			Document book = (Document) item;
			TextLayout textStyle = book.getDefaultTextStyle();
			writeTextStyleRule("div.annotation-item-reference", colorScheme, themeName, book, null, textStyle);
			writeTextStyleRule("div.annotation-item-title", colorScheme, themeName, book, null, textStyle);
			writeTextStyleRule("div.annotation-item-text", colorScheme, themeName, book, null, textStyle);

			for (Object entry : book.getEntries()) {
				BookDocument section = (BookDocument) entry;
				textStyle = section.getPageLayout();
				if (!textStyle.isEmpty()) {
					writeTextStyleRule("div.annotation-item-reference", colorScheme, themeName, book, section, textStyle);
					writeTextStyleRule("div.annotation-item-title", colorScheme, themeName, book, section, textStyle);
					writeTextStyleRule("div.annotation-item-text", colorScheme, themeName, book, section, textStyle);
				}
			}
		}

		// The fixed rules are written after all per-book rules.
		writeStaticStyles();
	}


	/**
	 * Writes the base styles first, then every session CSS rule that has declarations and is not a
	 * ui rule.
	 */
	private void writeStyleBlock() {
		ConfigStore settings = host.getSettings();
		writeBaseStyles(settings.getScreens(), getBasePath(), getTarget());

		ColorScheme colorScheme = settings.getResources();
		String themeName = settings.getLanguageCode();
		// The inherited format field picks the layout: HTML output gets multi-line CSS, and any
		// other format gets single-line CSS.
		OutputFormat outputFormat = format == app.html2.OutputFormat.HTML ? OutputFormat.MULTI_LINE : OutputFormat.SINGLE_LINE;
		for (Object item : settings.getFontRegistry()) {
			CssRule cssRule = (CssRule) item;
			// Empty rules and interface (ui) rules are never written.
			if (!cssRule.getDeclarations().isEmpty() && !cssRule.isUi()) {
				write(cssRule.toCss(colorScheme, themeName, outputFormat, getCssContext()));
			}
		}
	}


	private void writeStaticStyles() {
		for (String rule : AnnotationHtmlRenderer.STYLE_RULES) {
			write(rule);
		}
	}


	private void writeDropdownCss() {
		write(".dropbtn { color: gray; border: none; cursor: pointer; }");
		write(".dropbtn:hover, .dropbtn:focus { }");

		// The dropdown and its content panel sit on the end side for the current direction. The
		// panel is offset 12px from that edge and uses the current font family.
		write(".dropdown { float: " + (isRightToLeft() ? "left" : "right") + "; position: relative; display: inline-block; }");

		String fontFamily = fontFamily();
		write(".dropdown-content { display: none; position: absolute; " + (isRightToLeft() ? "left" : "right") + ": 12px; font-family: " + fontFamily + "; background-color: #f9f9f9; min-width: 160px; box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2); z-index: 1; }");
		write(".dropdown-content a { color: black; padding: 12px 16px; text-decoration: none; display: block; }");

		write(".dropdown-content a:hover { background-color: #f1f1f1; }");

		// The script adds the show class to open a menu, and hideAnnotation adds the hidden class.
		write(".show { display: block; }");

		write(".hidden { display: none; }");
	}


	/**
	 * The script is written after all items, so the div scan finds every item. onClickItem climbs
	 * parent nodes until one has a non-empty id, then navigates to I- plus that id.
	 */
	private void writeScript() {
		write("function onClickItem(e) {");
		write("    var target = e.target;");
		write("    while (target.id == '') { target = target.parentNode; }");
		write("    window.location.href = 'I-' + target.id;");
		write("}");
		write("");
		write("els = document.getElementsByTagName('div');");
		write("");
		write("for (var i = 0; i < els.length; i++) {");
		write("    if ((els[i].className.indexOf('annotation-item-text') >= 0) || (els[i].className.indexOf('annotation-item-title') >= 0) || (els[i].className.indexOf('annotation-item-reference') >= 0)) {");
		write("        els[i].addEventListener('click', onClickItem, false);");
		write("    }");
		write("}");
		write("");
		write("function onShowDropdownMenu(id) {");
		write("    var el = document.getElementById(\"menu-\" + id);");
		// isShowing is read before closeDropdownMenus runs, so clicking the button of an open menu
		// closes it instead of reopening it.
		write("    var isShowing = el.className.indexOf('show') >= 0");
		write("");
		write("    closeDropdownMenus();");
		write("");
		write("    if (!isShowing) {");
		write("        el.className = 'dropdown-content show';");
		write("    };");
		write("}");
		write("");
		// A click anywhere except the menu button or its image closes every open menu.
		write("window.onclick = function(event) {");
		write("    if (!event.target.matches('.dropbtn') && !event.target.matches('.dropbtn-image')) {");
		write("        closeDropdownMenus();");
		write("   }");
		write("}");
		write("");
		write("function closeDropdownMenus() {");
		write("    var dropdowns = document.getElementsByClassName(\"dropdown-content\");");
		write("");
		write("    for (var i = 0; i < dropdowns.length; i++) {");
		write("        var openDropdown = dropdowns[i];");
		// An open menu's class is dropdown-content show, so show is found at an index above 0. A
		// closed menu has no show at all.
		write("        if (openDropdown.className.indexOf('show') > 0) {");
		write("            openDropdown.className = 'dropdown-content';");
		write("        }");
		write("    }");
		write("}");
		write("");
		// Hides any element by id by appending the hidden class to its existing classes.
		write("function hideAnnotation(id) {");
		write("    document.getElementById(id).className = document.getElementById(id).className + ' hidden';");
		write("}");
	}


	/** Fills the text of the specified audio notes from the verses of the section */
	public void fillNoteTexts(Chapter section, AudioNoteList audioNotes) {
		// Overwrites each audio note's text with the section text covering that note's verses.
		for (AudioNote audioNote : audioNotes) {
			audioNote.setText(annotationText(section, new VerseRange(audioNote.getVerses())));
		}
	}


	/** Filter the specified annotations by the annotation type and sorts the results */
	public AnnotationList filterAndSort(AnnotationList annotations, AnnotationType type, AnnotationSortMode sortMode) {
		// Sorting happens in place on the new filtered list, so the caller's list keeps its order.
		AnnotationList filteredAndSorted = filterByType(annotations, type);
		sortAnnotations(filteredAndSorted, sortMode);

		return filteredAndSorted;
	}


	/** Returns an html document containing the rendered annotations */
	public String renderAnnotationList(AnnotationList annotations, AnnotationType annotationType) {
		reset();
		writeDocType();
		beginHtml();
		beginHead();
		beginStyle();

		// The head styles come in this order: base and session rules, per-book rules, fixed rules,
		// then the dropdown CSS.
		writeStyleBlock();
		writeItemRules();

		writeDropdownCss();
		endStyle();
		endHead();

		beginBody("annotations");

		if (!annotations.isEmpty()) {
			// Ids are zero-based positions in the given list, so D-2 refers to its third
			// annotation. Link targets therefore depend on the order of the list passed in.
			int itemId = 0;

			for (Annotation annotation : annotations) {
				writeItem(annotation, Integer.toString(itemId));
				++itemId;
			}
		} else {
			// An empty list gets two localized messages for the requested type instead of items.
			write(divWithText("annotation-message-none", noneMessage(annotationType)));
			write(divWithText("annotation-message-none-info", noneInfoMessage(annotationType)));
		}

		write("<script>");
		writeScript();
		write("</script>");

		endBody();

		endHtml();

		return getHtml();
	}


	/** Return an html document for editing an annotation note */
	public String renderNote(Annotation annotationToEdit) {
		// Unlike the list page, the styles go inside a literal style tag and no dropdown CSS or
		// script is written. The edit link target is always A-0.
		reset();
		writeDocType();
		beginHtml();
		beginHead();

		write("<style type=\"text/css\">");
		writeStyleBlock();
		writeItemRules();
		write("</style>");

		endHead();

		beginBody("annotation-note");

		write(openDiv("annotation-edit-button " + floatClassName()));
		write("<a href=\"A-0\">" + "<img src=\"" + editIconUrl() + "\" />" + "</a>");
		write(closeDiv());

		// The reference and text divs get no book-specific classes here, and the title is never
		// shown.
		if (annotationToEdit.hasSection()) {
			write(openDiv("annotation-item-reference"));
			write(referenceText(annotationToEdit.getReference()));
			write(closeDiv());
		}

		if (annotationToEdit.hasText()) {
			write(openDiv("annotation-item-text"));
			write(toHtmlText(annotationToEdit.getText()));
			write(closeDiv());
		}

		endBody();

		endHtml();

		return getHtml();
	}


	/** Return one item for the specified annotation as plain text */
	public String joinedItemText(Annotation annotation, boolean includeDate) {
		List<String> values = new ArrayList<>();
		addItemValues(values, annotation, includeDate);

		// Parts are joined by newlines, so an annotation with a reference and text gives the
		// reference, a newline, then the text.
		return StringUtils.join(values, "\n");
	}


	/** Return a list of items for the specified annotation list */
	public List<String> itemTextList(AnnotationList annotations, boolean includeDate) {
		// An empty entry precedes each annotation's parts. For example, two text-only annotations
		// give an empty entry, the first text, another empty entry and the second text.
		List<String> values = new ArrayList<>();

		for (Annotation annotation : annotations) {
			values.add("");
			addItemValues(values, annotation, includeDate);
		}

		return values;
	}


	/** Sorts the specified annotation list */
	public void sortAnnotations(AnnotationList annotations, AnnotationSortMode sortMode) {
		// Sorts the given list in place with a comparator built from the session and the sort
		// mode.
		Collections.sort(annotations, new AnnotationComparator(host, sortMode));
	}
}
