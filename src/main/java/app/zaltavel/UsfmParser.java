package app.zaltavel;

import android.text.Html;

import app.xml.XmlHandlerProvider;
import app.xml.XmlElementHandler;

import usfm.Chapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsfmParser extends XmlHandlerProvider {

  // Configs
  private int textWidth;
  private UsfmHandler handler;

  private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");

  /**
   * The passage is HTML, so its named entities other than XML's own five (e.g. &nbsp;) are turned
   * into their characters before SAX reads it; an unknown one is kept as literal text.
   */
  @Override
  public void parseString(String content) {
    Matcher matcher = ENTITY.matcher(content);
    StringBuffer buffer = new StringBuffer(content.length());
    while (matcher.find()) {
      String name = matcher.group(1);
      String replacement = matcher.group();
      if (!name.matches("amp|lt|gt|quot|apos")) {
        String decoded = Html.fromHtml(replacement, Html.FROM_HTML_MODE_LEGACY).toString();
        replacement = decoded.equals(replacement) ? "&amp;" + name + ";" : decoded;
      }
      matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(buffer);
    super.parseString(buffer.toString());
  }

  @Override
  protected XmlElementHandler createHandler() {
    // textWidth is read here, so setTextWidth must be called before the handler is created.
    handler = new UsfmHandler(textWidth);
    return handler;
  }

  /**
   * Valid only after createHandler has run.
   */
  public Chapter getDocument() {
    return handler.getDocument();
  }

  public void setTextWidth(int tw) {
    this.textWidth = tw;
  }

}
