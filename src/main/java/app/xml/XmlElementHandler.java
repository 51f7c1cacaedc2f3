package app.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * SAX handler base that keeps the names of the open elements and the text read since the last
 * element boundary. Subclasses get one hook when an element starts (its parent is then the
 * innermost open element) and one when it ends (with the text read since the last start, end or
 * flush).
 */
public abstract class XmlElementHandler extends DefaultHandler {

    private final Deque<String> elementNames = new ArrayDeque<>();
    private final StringBuilder text = new StringBuilder();

    protected abstract void handleStartElement(String name, Attributes attributes);

    protected abstract void handleEndElement(String name, String text);

    /**
     * The qualified name is used, so prefixed names such as "content:encoded" keep their prefix.
     */
    private static String elementName(String localName, String qName) {
        // SAX may report an empty qName, depending on the parser's features; the local name is
        // then used instead.
        return (qName != null && !qName.isEmpty()) ? qName : localName;
    }

    @Override
    public void startDocument() {
        // The same handler can serve several parses, so state left by an earlier or aborted parse
        // is cleared here.
        elementNames.clear();
        text.setLength(0);
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);
        // The hook runs before the push, so getParentElement gives the enclosing element, not this
        // one.
        handleStartElement(name, attributes);
        elementNames.push(name);
        // Text read before a child element is dropped here unless the start hook took it with
        // getCurrentText.
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The element is popped before the hook, so during handleEndElement getParentElement gives
        // this element's parent.
        elementNames.pop();
        handleEndElement(elementName(localName, qName), text.toString());
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one run of text over several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    /**
     * The innermost open element: the parent while an element starts or ends, the owner of the
     * text otherwise. Empty outside the root element.
     */
    protected String getParentElement() {
        String name = elementNames.peek();
        return name != null ? name : "";
    }

    /**
     * Returns the text read so far and takes it, so it is not passed on again with the next end.
     */
    protected String getCurrentText() {
        String pending = text.toString();
        text.setLength(0);
        return pending;
    }

    /**
     * Drops the text read so far, e.g. after an inline element whose text was already used.
     */
    protected void flushText() {
        text.setLength(0);
    }
}
