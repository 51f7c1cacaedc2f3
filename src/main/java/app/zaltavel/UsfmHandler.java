package app.zaltavel;

import app.xml.XmlElementHandler;

import usfm.Chapter;
import usfm.Marker;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;

import app.html.StringUtils;

/**
 * Used by UsfmParser to translate an HTML fragment into a {@link Chapter}.
 * This implementation uses a simple StringBuilder for transformed HTML output.
 */
public class UsfmHandler extends XmlElementHandler {

  // Output
  private final Chapter document;

  // Buffer for text output
  private final StringBuilder buffer;

  // Paragraph currently being filled
  private Marker currentParagraph = null;

  // State
  private final Deque tagStack;

  // Helpers

  private static String separatorFor(String text) {
    // Used for text of spaces only before a span: yields one space when there is any, so spans
    // kept apart in the source stay apart by a single space.
    if (StringUtils.isEmpty(text)) return text;
    if (text == null || text.isEmpty()) return "";
    return " ";
  }

  /**
   * Drops every class name starting with "yv-" and joins the rest with single spaces, e.g. "  yv-p
   * q1  " becomes "q1". Null input returns null.
   */
  private static String cleanClassNames(String classValue) {

    if (classValue == null) return null;

    StringBuilder sb = new StringBuilder();

    // classStrings may contain interior or trailing whitespace
    String[] classStrings = classValue.trim().split("\\s+");

    // The trim above is needed because split would otherwise yield an empty first name for leading
    // whitespace.
    for (String name : classStrings) {
      if (name.startsWith("yv-")) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(name);

    }

    return sb.toString();
  }

  // Constructor

  public UsfmHandler(int textWidth) {
    super();
    this.document = new Chapter(textWidth);
    this.buffer = new StringBuilder();
    this.tagStack = new ArrayDeque<>();
  }


  @Override
  protected void handleStartElement(String name, Attributes attributes) {
    // Only a div with a class opens a paragraph; the new marker replaces any open one and the
    // buffer is cleared.
    if (name.equals("div")) {
      String clazz = attributes.getValue("class");
      if (clazz != null) {
        String style = cleanClassNames(clazz);
        currentParagraph = document.getElements().addMarker(style);
        buffer.setLength(0);
      }
    } else if (name.equals("span")) {
      String clazz = attributes.getValue("class");
      // Text before the span (e.g. verse text loose in the div) is kept.
      String text = getCurrentText();
      buffer.append(text.trim().isEmpty() ? separatorFor(text) : text);
      if (clazz != null) {
        // These checks compare the raw class string, so a known class with extra names falls
        // through to the char branch, e.g. "yv-n f extra" becomes style "f extra".
        if (clazz.equals("yv-v")) {
          String attVerse = attributes.getValue("v");
          buffer.append("<verse number=\"").append(attVerse).append("\" style=\"v\"/>");
          // Every span pushes exactly one tag so handleEndElement can pop the matching one.
          tagStack.push("ignore");
        } else if (clazz.equals("yv-vlbl")) {
          tagStack.push("ignore");
        } else if (clazz.equals("yv-n f")) {
          buffer.append("<note caller=\"+\" style=\"f\">");
          tagStack.push("note");
        } else if (clazz.equals("yv-n x")) {
          buffer.append("<note caller=\"+\" style=\"x\">");
          tagStack.push("note");
        } else {
          String style = cleanClassNames(clazz);
          buffer.append("<char style=\"").append(style).append("\">");
          tagStack.push("char");
        }
      } else {
        tagStack.push("ignore");
      }
      flushText();
    }

  }

  @Override
  protected void handleEndElement(String name, String text) {
    if (name.equals("div")) {
      if (currentParagraph != null) {
        buffer.append(text);
        currentParagraph.setText(buffer.toString());
        currentParagraph = null;
      }
    } else if (name.equals("span")) {
      // "ignore" spans add no text or closing tag; the verse marker was already written when the
      // span opened.
      String tag = tagStack.isEmpty() ? "" : (String) tagStack.pop();

      if ("ignore".equals(tag)) {
        return;
      }

      // Otherwise, render the tagged data

      buffer.append(text);

      if ("note".equals(tag)) {
        buffer.append("</note>");
        return;
      }

      buffer.append("</char>");

    }
  }

  // Public Interface

  public Chapter getDocument() {
    return document;
  }

}
