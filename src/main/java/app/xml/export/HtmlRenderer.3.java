package app.xml.export;

import app.annotation.Linker;
import app.audio.AssetEntry;
import app.audio.SettingList;
import app.export.phrase.PhraseTextBuilder;
import app.html.StringUtils;
import app.html2.HtmlBuilder;
import app.parser.TagParser;
import app.scripture.Appendix;
import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.DocumentItem;
import app.scripture.ExtraChapter;
import app.scripture.Group;
import app.scripture.RenderState;
import app.scripture.TextToken;
import app.scripture.VerseList;
import app.settings2.NumberingMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRenderer extends TextExporterBase {

	private PageRenderer bibleLinks;
	private String baseUrl;
	private boolean cacheEnabled;
	private boolean crossRefsEnabled;
	private boolean inFootnote;
	private BookDocument currentReference = null;
	private NumberingMode crossRefMode;
	private NumberingMode footnoteMode;
	private Document bookContext = null;
	private Pattern bookPattern = null;
	private List<String> fileList = null;
	private String backMatter = "";
	private String copyrightText = "";
	private final String dashChars;
	private final String pageTitle;

	private static class Span {
		private final int start;
		private final int end;

		Span(int begin_, int end_) {
			start = begin_;
			end = end_;
		}

		public int getEnd() {
			return end;
		}

		public int getStart() {
			return start;
		}
	}

	/**
	 * Copies the markup one character at a time. Where the current token allows a break, it closes
	 * the open verse div and opens a new one, so one token can run across several divs. The index
	 * found for the previous label is stored back into the page state with setColumns.
	 */
	private String wrapTextSpans(String html_, String text_, Linker keys_, PageState page_) {
		int len = html_.length();
		StringBuilder wrap = new StringBuilder(len);
		String tag = "";
		char testChar;
		VerseList numbering = page_.getNumbering();
		boolean enabled = false;
		String trigger = page_.getNotes();
		String id = page_.previousLabel();
		int start = numbering.indexOfFrom(text_, id, page_.getColumns());
		page_.setColumns(start);
		boolean prevJoin = false;
		TextToken group = numbering.next(start);
		int count = 0;
		int i = 0;
		// Wrap text in spans ready for a break point within the text
		while (i < len) {
			testChar = html_.charAt(i);
			wrap.append(testChar);
			// Break points are looked for only while the current token's label equals text_.
			boolean isGroup = group != null && group.getLabel().equals(text_);
			// Only a tag accepted by isNumericReference puts the scan into tag mode until the next
			// '>'. An opening span tag seen this way is kept so it can be reopened in the next
			// div.
			if (testChar == '<' && !enabled) {
				// Read the tag that starts here
				if (i < len - 1) {
					testChar = html_.charAt(i + 1);
					if (Character.isLetter(testChar) || testChar == '/') {
						String readTag = TagParser.readTag(html_, i);
						enabled = isNumericReference(readTag);
						if (enabled) {
							if (readTag.startsWith("<span")) {
								tag = readTag;
							} else if (readTag.startsWith("</span>")) {
								tag = "";
							}
						}
					}
				}
			} else if (testChar == '>' && enabled) {
				// End of the tag
				enabled = false;
			} else if (!enabled) {
				// A joining character at the very start counts toward the break limit.
				if (i == 0 && PhraseTextBuilder.isJoiningChar(html_, 0, dashChars, pageTitle)) {
					// Start with a dash character
					count++;
					prevJoin = true;
				} else if (i > 0 && i < len - 4 && isGroup) {
					// Get the next part of the group when we have spare characters
					boolean hasSeparator = false;
					if (!group.isBreakable() || !containsDropCapChar(testChar, trigger)) {
					} else {
						// The token look for is present before a break
						hasSeparator = true;
					}

					if (hasSeparator) {
						// Check for digits that we should leave alone
						if (pageTitle.indexOf(testChar) >= 0 && Character.isDigit(html_.charAt(i - 1))) {
							char c1_ = html_.charAt(i + 1);
							char c2_ = html_.charAt(i + 2);
							if ((Character.isDigit(c1_) || c1_ == ' ' && Character.isDigit(c2_))) {
								hasSeparator = false;
							}
						}
						if (testChar == '!' || testChar == '?') {
							if (Character.isLetter(html_.charAt(i + 1))) {
								hasSeparator = false;
							}
						}
						// A ';' that ends "&nbsp;", "&lt;" or "&gt;" closes an entity, so breaking
						// there would cut it. The search looks back at most 7 characters in the
						// output.
						if (testChar == ';') {
							// This could be a character symbol, check and avoid break
							int sym = wrap.lastIndexOf("&");
							if (sym >= 0 && wrap.length() - sym < 8) {
								CharSequence symbol = wrap.subSequence(sym, wrap.length());
								String sym2 = symbol.toString();
								if (sym2.equals("&nbsp;") || sym2.equals("&lt;") || sym2.equals("&gt;")) {
									hasSeparator = false;
								}
							}
						}
					}

					if (hasSeparator) {
						count = 0;
					}
					boolean breakOk = false;

					// Check for following dash characters
					if (!hasSeparator && group.isSplitAllowed()) {
						boolean isDash = PhraseTextBuilder.isJoiningChar(html_, i + 1, dashChars, pageTitle);
						if (isDash && prevJoin == false) {
							count++;
							prevJoin = true;
						} else if (!isDash && prevJoin) {
							prevJoin = false;
							breakOk = true;
						}
						// Without a separator, a break is allowed only when a run of joining
						// characters ends and count equals one less than the break limit. With a
						// limit of 3, count must be 2.
						breakOk = breakOk && count == group.getBreakLimit() - 1;
					}
					if (hasSeparator || breakOk) {
						// The space is removed from the output and i steps back. The
						// trailing-space loop below then reads it again and puts it after the
						// closing div, not inside it.
						if (testChar == ' ' && hasSeparator) {
							// Remove the trailing space
							wrap.setLength(wrap.length() - 1);
							i--;
						} else if (testChar == '\u0591') {
							// Include the rest of the word
							while (i < len - 1 && Character.isAlphabetic(html_.charAt(i + 1))) {
								i++;
								wrap.append(html_.charAt(i));
							}
						}
						// Token found check we have make a valid split
						char c3_ = i < len - 1 ? html_.charAt(i + 1) : 0;
						char c4_ = i < len - 2 ? html_.charAt(i + 2) : 0;

						// Check for punctuation, closing tags and spaces
						while (i < len - 1 && (isLeadingChar(c3_) || isPunctuationChar(c3_)
								|| c3_ != ' ' && containsDropCapChar(c3_, trigger) || c3_ == '>'
								|| c3_ == ' ' && (isTrailingChar(c4_) || isPunctuationChar(c4_) || c4_ == '>')
								|| c3_ == '<' && c4_ == '/' && TagParser.readTag(html_, i + 1).equals("</span>")
								|| c3_ == ' ' && c4_ == '<' && TagParser.readTag(html_, i + 2).equals("</span>")
								)) {
							if (c3_ == '<') {
								wrap.append("</span>");
								i += 7;
								tag = "";
							} else if (c3_ == ' ' && c4_ == '<') {
								// Skip the space and close the span
								wrap.append("</span>");
								i += 8;
								tag = "";
							} else if (c3_ == ' ') {
								wrap.append(c3_);
								wrap.append(c4_);
								i += 2;
							} else {
								wrap.append(c3_);
								i++;
							}
							if (i < len - 1) {
								c3_ = html_.charAt(i + 1);
							} else {
								c3_ = 0;
							}
							if (i < len - 2) {
								c4_ = html_.charAt(i + 2);
							} else {
								c4_ = 0;
							}
							// Past the end, c3_ and c4_ are 0, and the loop stops once no
							// character follows i.
							if (i >= len - 1) {
								break;
							}
						}
						// Look for footnotes
						String html2 = html_.substring(i + 1);
						// Footnote and punct spans right after the break point stay with the text
						// before it.
						while (html2.startsWith("<span class=\"footnote") || html2.startsWith("<span class=\"punct")) {
							// Include all the tags that wrap footnotes
							int endTag = html2.indexOf("</span>");
							if (endTag > 0) {
								endTag += "</span>".length();
								String html3 = html2.substring(0, endTag);
								wrap.append(html3);
								i += html3.length();
							} else {
								break;
							}
							html2 = html_.substring(i + 1);
						}
						// Check for short endings
						if (len - i < 4) {
							i++;
							html2 = html_.substring(i);
							wrap.append(html2);
							i = len - 1;
						}
						// Check for spaces following
						StringBuilder space = new StringBuilder();
						while (i < len - 1) {
							if (html_.charAt(i + 1) == ' ') {
								i++;
								space.append(' ');
							} else {
								break;
							}
						}
						if (i < len - 1) {
							// An open span is closed before the div ends and reopened inside the
							// new div, so the nesting stays balanced.
							if (StringUtils.hasText(tag)) {
								wrap.append("</span>");
							}
							wrap.append("</div>");
							wrap.append(space);

							String label;
							// A separator break moves to the next label of the same token. A
							// joining break moves to the group's next label and the next token
							// index.
							if (hasSeparator) {
								// Build the label for the next part of the same token
								label = page_.nextLabel();
								id = TextToken.buildLabel(text_, label);
								start = numbering.indexOfFrom(text_, label, start);
							} else {
								id = group.getNextLabel();
								start++;
							}
							// Start a new div going
							openVerseDiv(wrap, id, keys_, page_);
							if (StringUtils.hasText(tag)) {
								wrap.append(tag);
							}
							group = numbering.next(start);
							prevJoin = false;
						} else {
							wrap.append(space);
						}
					}
				}
			}
			i++;
		}
		return wrap.toString();
	}

	private void appendLabel(StringBuilder builder_, BookDocument ref_, String text_, String label_, PageState page_) {
		if (showChapterNumber(ref_)) {
			String verse = formatLabel(label_, text_);
			builder_.append(verse);
			builder_.append(" ");
		}
		return;
	}

	/**
	 * The book key prefix is added only when the prefixed name is in fileList. The result is
	 * always normalized.
	 */
	private String getFullId(String id_, Document book_, BookDocument ref_) {
		String id = id_;
		if (book_ != null && ref_ != null && fileList != null) {
			// Finish the name so it matches the href links
			String f = BibleSession.buildKeyPrefix(book_, ref_);
			if (fileList.contains(f + id)) {
				id = f + id;
			}
		}
		id = normalizeText(id);
		return id;

	}

	/**
	 * An external .js script is replaced by an inline script holding the URL text of the asset
	 * found by its base name. Unknown assets and other file types keep their tag. quoteReplacement
	 * keeps '$' and '\' literal.
	 */
	private String inlineScripts(String html_, BookDocument ref_) {
		// Inline the javascripts included in the article
		Matcher scripts = compilePattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(html_);
		StringBuilder list = new StringBuilder();
		StringBuffer swap = new StringBuffer(html_.length());
		while (scripts.find()) {
			String file = scripts.group(1);
			String ext = StringUtils.getExtension(file);
			list.setLength(0);
			String rpl;
			if (ext.equalsIgnoreCase("js")) {
				// Inline the text of the script
				String n = StringUtils.getBaseName(file);
				AssetEntry entry = ref_.getBookmarks().findAsset(n);
				if (entry != null) {
					list.append("<script>");
					list.append(HtmlBuilder.lineSeparator);
					if (entry.hasUrl()) {
						list.append(entry.getUrl());
					}
					list.append("</script>");
					list.append(HtmlBuilder.lineSeparator);
					rpl = list.toString();
				} else {
					rpl = scripts.group(0);
				}
			} else {
				rpl = scripts.group(0);
			}
			scripts.appendReplacement(swap, Matcher.quoteReplacement(rpl));
		}
		scripts.appendTail(swap);
		return swap.toString();
	}

	/**
	 * When cross references are disabled they are stripped. A "-" caller with default numbering,
	 * or a format other than APP or HTML, is replaced by an empty string, and in the first case
	 * nothing is registered.
	 */
	private String replaceCrossRefs(String html_, BookDocument ref_, RenderState block_) {
		String html2 = html_;
		if (!crossRefsEnabled) {
			// Remove cross refs
			html2 = stripCrossRefs(html2);
		} else {
			// Replace the cross references
			String unique;
			String id;
			String anchor;
			Matcher ref = crossRefPattern().matcher(html2);
			StringBuffer swap = new StringBuffer(html2.length());

			int crossId;
			while (ref.find()) {
				anchor = "";
				String caller;
				if (ref.group(3) != null) {
					caller = ref.group(3).trim();
				} else {
					caller = "";
				}
				if (caller.equals("-") && bookContext != null && bookContext.getSettings().isTrue("crossref-caller-no-caller-to-auto")) {
					// Label the cross references using only auto numbers
					caller = "+";
				}
				if (!caller.equals("-") || crossRefMode != NumberingMode.DEFAULT) {
					crossId = block_.registerCrossRef(ref.group(4), ref_);
					unique = nextLabelFor(caller);
					switch (format) {
					case APP:
						id = "X-" + crossId;
						anchor = "<a href=\"" + id + "\">" + "<sup>" + unique + "</sup>" + "</a>";
						anchor = wrapInSpan("footnote", anchor);
						break;
					case HTML:
						id = "X-" + crossId;
						anchor = "<span class=\"footnote selectable\" id=\"" + id + "\"><sup>" + unique + "</sup></span>";
						break;
					default:
						break;
					}
				}
				ref.appendReplacement(swap, Matcher.quoteReplacement(anchor));
			}
			ref.appendTail(swap);
			html2 = swap.toString();
		}
		return html2;
	}

	private void appendNodeContent(StringBuilder builder_, Document book_, BookDocument ref_) {
		writeStyles(builder_, book_, ref_, true, true);
		return;
	}

	/**
	 * Writes a JavaScript object whose keys are "prefix-n". For items, n is the number of entries
	 * written before it. For Integer entries, n is the reference index. An empty buffer writes
	 * nothing.
	 */
	private void writeFootnoteJs(StringBuilder body_, Document book_, List buffer_, String varName_, String prefix_) {
		RenderState block;
		String html2;
		PageState page = new PageState();
		if (!buffer_.isEmpty()) {
			appendLine(body_, "var " + varName_ + " = {");
			int pos = 0;
			block = createBlock();
			int size = buffer_.size();
			String text;
			for (Object obj : buffer_) {
				Appendix append;
				ExtraChapter cross;
				int flag;
				if (obj instanceof DocumentItem) {
					DocumentItem item = (DocumentItem) obj;

					if (item instanceof Appendix) {
						append = (Appendix) item;
						html2 = renderFootnoteText(append, block, book_, page);
					} else if (item instanceof ExtraChapter) {
						cross = (ExtraChapter) item;
						html2 = renderCrossRefText(cross, block, book_, page);
					} else {
						html2 = null;
					}
					html2 = renderSegment(book_, item, null, html2, page);
					flag = pos;
				} else if (obj instanceof Integer) {
					Group group_;
					flag = (Integer) obj;
					group_ = book_.getReferences().get(flag);
					StringBuilder content = new StringBuilder();
					renderVerseBlocks(group_.getElements(), book_, null, null, content, block);
					html2 = content.toString();
				} else {
					flag = 0;
					html2 = null;
				}
				if (StringUtils.hasText(html2)) {
					// Values must be single-line JavaScript strings, so newlines are removed and
					// double quotes escaped.
					html2 = html2.replaceAll("\\r?\\n", "");
					final String paraStart = "<div class=\"m\">";
					// A leading paragraph div of class "m" becomes a plain div.
					if (html2.startsWith(paraStart)) {
						html2 = "<div>" + html2.substring(paraStart.length());
					}
					final String html3 = html2.replace("\"", "\\\"");
					final String html4 = "    \"" + prefix_ + "-" + flag + "\": \"" + html3 + "\"";
					pos++;
					if (pos < size) {
						text = html4 + ",";
					} else {
						text = html4;
					}
					appendLine(body_, text);
				}
			}
			appendLine(body_, "};");
			appendLine(body_, "");
			appendLine(body_, "initFootnotes(" + varName_ + ");");
			appendLine(body_, "");
		}
		return;
	}

	/**
	 * Returns inclusive ranges of consecutive word characters outside tags. A tag or a non-word
	 * character ends a range. If 'a', 'b' and 'c' are word characters, "<b>ab</b> c" gives [3,4]
	 * and [10,10].
	 */
	private List findTextRanges(String html_) {
		List<Span> spanList = new ArrayList<Span>();
		StringBuilder buffer = new StringBuilder();
		int index = -1;
		boolean tag = false;
		char c = 0;
		for (int i = 0; i < html_.length(); i++) {
			// Build up a buffer of valid text characters
			c = html_.charAt(i);
			if (tag) {
				if (c == '>') {
					tag = false;
				}
			} else if (c == '<') {
				if (index >= 0) {
					spanList.add(new Span(index, i - 1));
					buffer.setLength(0);
					index = -1;
				}
				tag = true;
			} else if (isWordChar(c)) {
				// Start a new marker if not present
				if (index < 0) {
					buffer.setLength(0);
					index = i;
				}
				// Continue building existing span.
				buffer.append(c);
			} else if (index >= 0) {
				spanList.add(new Span(index, i - 1));
				buffer.setLength(0);
				index = -1;
			}
		}
		if (index >= 0) {
			spanList.add(new Span(index, html_.length() - 1));
		}
		return spanList;
	}

	/**
	 * Every opening body tag is followed by the menus and an opening content div. Every "</body>"
	 * gets a closing div before it.
	 */
	private String wrapBodyContent(String html_, BookDocument ref_, Chapter chapter_) {
		int g = 0;
		// Put the menus after the body tag and wrap the content in a div
		Matcher body = compilePattern("<body.*?>").matcher(html_);
		StringBuffer swap = new StringBuffer(html_.length());
		while (body.find()) {
			StringBuilder replace = new StringBuilder();
			replace.append(body.group(g));
			replace.append(HtmlBuilder.lineSeparator);
			appendMenus(replace, ref_, chapter_);
			replace.append("<div id=\"content\">");
			replace.append(HtmlBuilder.lineSeparator);
			body.appendReplacement(swap, Matcher.quoteReplacement(replace.toString()));
		}
		body.appendTail(swap);
		html_ = swap.toString();
		html_ = html_.replace("</body>", "</div>\n</body>");
		return html_;
	}

	/**
	 * Group 3 containing "ef" marks an endnote. Whether a keyword is present is decided by group
	 * 1, but the keyword text comes from group 2.
	 */
	private String replaceFootnotes(String html_, BookDocument ref_, RenderState block_) {
		int start = 0;

		String html2;
		if (!cacheEnabled) {
			html2 = stripFootnotes(html_);
		} else {
			// Replace the footnotes
			String anchor;
			String unique;
			Matcher footnote = footnotePattern().matcher(html_);
			StringBuffer swap = new StringBuffer(html_.length());
			boolean key_ok = false;

			while (footnote.find()) {
				// Normalize keywords
				String keyword = StringUtils.normalize(footnote.group(1));
				key_ok = StringUtils.hasText(keyword);
				keyword = StringUtils.normalize(footnote.group(2));
				boolean isEndnote = footnote.group(3).contains("ef");
				anchor = "";
				String caller;
				if (footnote.group(5) != null) {
					caller = footnote.group(5).trim();
				} else {
					caller = "";
				}
				if (caller.equals("-") && bookContext != null && bookContext.getSettings().isTrue("footnote-caller-no-caller-to-auto")) {
					// Label the footnotes using only auto numbers
					caller = "+";
				}
				// A keyword keeps the note even with a "-" caller in default numbering.
				if (!caller.equals("-") || footnoteMode != NumberingMode.DEFAULT || key_ok) {
					String note = footnote.group(6);
					unique = quoteText(caller);
					// Take out the category marker
					Pattern cat = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
					Matcher catMatcher = cat.matcher(note);
					String category;
					if (catMatcher.find()) {
						category = catMatcher.group(1);
						note = note.replace(catMatcher.group(0), "");
					} else {
						category = "";
					}
					// Put the footnote in the map and add a link
					int id;
					String prefix;
					String append;
					if (isEndnote) {
						prefix = "E-";
						append = "#e";
						// For keyword endnotes, the text before "\fk" is dropped.
						if (key_ok) {
							start = note.indexOf("\\fk");
							note = note.substring(start);
						}
						id = block_.registerEndnote(unique, note, ref_);
						block_.getNote(id).setCategory(category);
					} else {
						prefix = "F-";
						append = "#f";
						id = block_.registerFootnote(unique, note, ref_);
					}
					switch (format) {
					case APP:
						SettingList set_ = null;
						if (bookContext != null) {
							set_ = bookContext.getSettings();
						}
						boolean keyLinks = set_ != null && set_.getBoolean("study-bible-footnote-keyword-links");
						if (key_ok && keyLinks) {
							anchor = "<a href=\"" + prefix + id + "\">" + keyword + "</a>";
							anchor = wrapInSpan("k footnote", anchor);
						} else {
							anchor = "<a href=\"" + prefix + id + "\"><sup>" + unique + "</sup></a>";
							anchor = wrapInSpan("footnote", anchor);
						}
						break;
					case HTML:
						if (key_ok) {
							anchor = "<span class=\"k footnote selectable\" id=\"" + prefix + id + "\">" + keyword + "</span>";
						} else {
							anchor = "<span class=\"footnote selectable\" id=\"" + prefix + id + "\"><sup>" + unique + "</sup></span>";
						}
						break;
					case EPUB:
						if (key_ok) {
							anchor = "<a epub:type=\"noteref\" href=\"" + append + id + "\">" + keyword + "</a>";
							anchor = wrapInSpan("k footnote", anchor);
						} else {
							anchor = "<a epub:type=\"noteref\" href=\"" + append + id + "\">" + unique + "</a>";
							anchor = "<sup>" + anchor + "</sup>";
							anchor = wrapInSpan("footnote", anchor);
						}
						break;
					default:
						break;
					}
				}
				footnote.appendReplacement(swap, Matcher.quoteReplacement(anchor));
			}
			footnote.appendTail(swap);
			html2 = swap.toString();
		}
		return html2;
	}

}
