package app.zaltavel;

import app.xml.XmlHandlerProvider;
import app.xml.XmlElementHandler;

import usfm.Chapter;

public class UsfmParser extends XmlHandlerProvider {

  // Configs
  private int textWidth;
  private UsfmHandler handler;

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
