/*
 * Turns a Chapter's markers into USFM text lines, one list entry per line. Each marker's text
 * holds inline XML tags, which convertText rewrites by regex in a fixed order. appendLines then
 * splits the result on newlines and puts the marker on the first line. Every replacement goes
 * through Matcher.quoteReplacement, since appendReplacement would otherwise read the USFM
 * backslashes as escapes.
 */
package usfm;

import app.html.StringUtils;
import app.audio.Attribute;
import app.zalnolio.Attributes2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsfmConverter {

	private final Pattern charPattern = Pattern.compile("<char (.*?)>|</char>");
	private final Pattern notePattern = Pattern.compile("<note (.*?)>(.*?)</note>");
	private final Pattern refPattern = Pattern.compile("<ref loc=\"(.*?)\".*?>(.*?)</ref>");
	/**
	 * Accepts verse numbers such as "1", "1a", "1-3" or "4,5", with an optional right-to-left mark
	 * and a non-breaking hyphen allowed as separators. Group 1 is the number used in the output.
	 */
	private final Pattern versePattern = Pattern.compile("<verse number=\"([0-9]+\\w?(\\u200F?[\\-,\\u2011][0-9]+\\w?)*)\" style=\"([a-z]+)\".*?/>");
	private final Pattern verseEndPattern = Pattern.compile("<verse eid=\".*?\".*?/>");
	private final Pattern figurePattern = Pattern.compile("<figure (.*?)>(.*?)</figure>");
	private final Pattern unmatchedPattern = Pattern.compile("<unmatched (.*?)/>");
	
	/**
	 * The marker goes on the first line, and later lines are added as they are. When the text
	 * begins with "\v ", the marker stands alone and the verse line follows it; an empty first
	 * line also yields the bare marker.
	 */
	@SuppressWarnings("unchecked")
	private void appendLines(String text, String marker, List lines) {
		boolean firstLine = true;
		for (String line : StringUtils.split(text,'\n')) {
			if (firstLine) {
				if (text.startsWith("\\v ")) {
					lines.add("\\" + marker);
					lines.add(line);
				} else if (StringUtils.isNotEmpty(line)) {
					lines.add("\\" + marker + " " + line);
				} else {
					lines.add("\\" + marker);
				}
				firstLine = false;
			} else {
				lines.add(line);
			}
		}
	}

	/**
	 * Markers named "e" are skipped with no output, and a marker without text becomes a bare
	 * "\name" line. Text is converted with isChapter set to true, so each verse starts a new line.
	 */
	@SuppressWarnings("unchecked")
	private void convertMarker(Marker marker, List lines) {
		String name = marker.getName();
		if (!name.equals("e")) {
			name = passThrough(name);
			String text = marker.getText();
			if (StringUtils.isNotEmpty(text)) {
				appendLines(convertText(text, true), name, lines);
			} else {
				lines.add("\\" + name);
			}
		}
	}

	/**
	 * Open char tags are kept on a stack, so each closing tag takes the style of the latest open
	 * one; a closing tag with nothing open becomes empty. For example, <char style="w"
	 * lemma="x">word</char> gives \w word|lemma="x"\w*. Styles w, rb and jmp carry their non-style
	 * attributes after a bar; other styles just close with \style*.
	 */
	private String convertCharStyles(String text) {
		Matcher matcher = charPattern.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		List<Attributes2> openStarts = new ArrayList<>();
		while (matcher.find()) {
			Attributes2 attributes;
			String replacement = "";
			if (matcher.group(0).equals("</char>")) {
				if (!openStarts.isEmpty()) {
					int lastOpen = openStarts.size() - 1;
					attributes = openStarts.get(lastOpen);
					openStarts.remove(lastOpen);
				} else {
					attributes = null; // unbalanced closing tag, ignore
				}
				if (attributes != null) {
					String style = attributes.getValue("style");
					if (style.equals("w") || style.equals("rb") || style.equals("jmp")) {
						replacement = "" + "|";
						for (Object element : attributes) {
							Attribute attribute = (Attribute) element;
							if (!attribute.getName().equals("style")) {
								if (!replacement.endsWith("|")) {
									replacement += " ";
								}
								replacement += attribute.getName() + "=\"" + attribute.getValue() + "\"";
							}
						}
					}
					replacement = replacement + "\\" + style + "*";
				}
			} else {
				attributes = new Attributes2(matcher.group(1));
				String style = attributes.getValue("style");
				// A tag marked closed="true" also emits its closing marker at once, and it is
				// still pushed onto the stack.
				boolean closed = attributes.hasAttribute("closed") && attributes.getBoolean("closed");
				replacement = "\\" + style + " ";
				if (closed) {
					replacement += "\\" + style + "*";
				}
				openStarts.add(attributes);
			}
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private String convertFigures(String text) {
		Matcher matcher = figurePattern.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String caption = matcher.group(2);
			Attributes2 attributes = new Attributes2(matcher.group(1));
			String file = attributes.getValueOrDefault("file", "");
			String description = attributes.getValueOrDefault("desc", "");
			String size = attributes.getValueOrDefault("size", "");
			String location = attributes.getValueOrDefault("loc", "");
			String copyright = attributes.getValueOrDefault("copy", "");
			String reference = attributes.getValueOrDefault("ref", "");
			String replacement =
				"\\fig " + description + "|" + file + "|" + size + "|" +
					location + "|" + copyright + "|" + caption + "|" + reference + "\\fig*";
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * Char styles run first on the whole text. Verses run last, so the newlines they insert reach
	 * appendLines, which splits on them.
	 */
	private String convertText(String text, boolean isChapter) {
		text = convertCharStyles(text);
		text = convertRefs(text);
		text = convertNotes(text);
		text = convertFigures(text);
		text = convertOptBreaks(text);
		text = removeUnmatched(text);
		text = convertVerses(text, isChapter);
		return text;
	}

	/**
	 * For <note caller="+" style="f" category="x">text</note>, the result is \f + \cat x\cat*
	 * text\f*; the category prefix is left out when the category is empty. The regex is non-greedy
	 * and '.' does not match newlines, so a note must lie on one line.
	 */
	private String convertNotes(String text) {
		Matcher matcher = notePattern.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			Attributes2 attributes = new Attributes2(matcher.group(1));
			String caller = attributes.getValueOrDefault("caller", "");
			String category = attributes.getValueOrDefault("category", "");
			String style = attributes.getValueOrDefault("style", "");
			String innerText = convertCharStyles(matcher.group(2));
			String categoryPrefix = (StringUtils.isNotEmpty(category) ? "\\cat " + category + "\\cat* " : "");
			String replacement = "\\" + style + " " + caller + " " + categoryPrefix + innerText + "\\" + style + "*";
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private String convertOptBreaks(String text) {
		// A null text yields an empty string, and each <optbreak/> becomes "//".
		return (text != null ? text.replaceAll("<optbreak\\s*/>","//") : "");
	}

	private String convertRefs(String text) {
		Matcher matcher = refPattern.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String destination = matcher.group(1);
			// A ref becomes a link of the form [text](location); for example, <ref loc="GEN
			// 1:1">Gen 1:1</ref> gives [Gen 1:1](GEN 1:1).
			String replacement =
				"[" + matcher.group(2) + "](" + destination + ")";
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private String convertVerses(String text, boolean isChapter) {
		Matcher matcher = versePattern.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String replacement = "\\v " + matcher.group(1) + " ";
			// With isChapter set, each verse is preceded by a newline, so <verse number="2"
			// style="v"/> becomes a new line starting "\v 2 ".
			if (isChapter) {
				replacement = "\n" + replacement;
			}
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(buffer);
		// A second pass removes verse-end milestones entirely.
		matcher = verseEndPattern.matcher(buffer.toString());
		buffer.setLength(0);
		while (matcher.find()) {
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(""));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	private String passThrough(String name) {
		return name;
	}

	private String removeUnmatched(String text) {
		Matcher matcher = unmatchedPattern.matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		// Self-closing unmatched tags are removed and leave nothing behind.
		while (matcher.find()) {
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(""));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * The "\c N" line comes first when the chapter number is positive, followed by each marker's
	 * lines in list order. Every element must be a Marker, or the cast throws.
	 */
	@SuppressWarnings("unchecked")
	public List convertChapter(Chapter chapter) {
		List lines = new ArrayList();
		if (chapter.hasNumber()) {
			lines.add("\\c " + chapter.getNumber());
		}
		for (Object element : chapter.getElements()) {
			convertMarker((Marker) element, lines);
		}
		return lines;
	}
}
