package app.xml;

import android.util.Log;

import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs SAX over a stream or a string with a handler from createHandler. The handler is created by
 * the first parse and kept until finishParsing, so the next parse after that gets a new one.
 */
public abstract class XmlHandlerProvider {

    private XmlElementHandler handler;

    protected abstract XmlElementHandler createHandler();

    /**
     * A parser or XML error is passed on as an IOException, like a read error.
     */
    public void parseStream(InputStream stream) throws IOException {
        // The handler is created lazily and then kept, so consecutive parses add to the same
        // handler until finishParsing.
        if (handler == null)
            handler = createHandler();
        try {
            // The default factory is not namespace-aware, which is why elementName falls back
            // between qName and localName.
            SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * An error is only logged; whatever was read before it stays in the handler's output.
     */
    public void parseString(String content) {
        try {
            // The bytes are UTF-8, which the parser assumes when the XML declaration names no
            // encoding.
            parseStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            Log.e("XmlHandlerProvider", e.getMessage() != null ? e.getMessage() : "");
        }
    }

    public void finishParsing() {
        handler = null;
    }
}
