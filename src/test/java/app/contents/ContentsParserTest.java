/*
 * Parses contents XML given as strings through ContentsHandlerFactory into a ContentsContext, then
 * checks what the handler built: global titles, item resources, screens, and each item's link
 * type, target and action. The parse helper feeds the bytes and then calls finishParsing, and each
 * test reads the context only after both steps.
 */
package app.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ContentsParserTest {

    private static ContentsContext parse(String xml) throws IOException {
        ContentsContext context = new ContentsContext();
        ContentsHandlerFactory factory = new ContentsHandlerFactory();
        factory.setContext(context);
        factory.parseStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        factory.finishParsing();
        return context;
    }

    @Test
    public void contentsFileGivesScreensAndItems() throws IOException {
        ContentsContext context = parse("<contents><title lang=\"en\">Demo</title>"
                + "<feature name=\"show-references\" value=\"false\"/>"
                + "<contents-items>"
                + "<contents-item id=\"1\" type=\"heading\"><title lang=\"en\">Gospels</title></contents-item>"
                + "<contents-item id=\"2\"><title lang=\"en\">John</title><subtitle lang=\"en\">The Word</subtitle>"
                + "<link type=\"reference\" target=\"C01.JHN.1\"/></contents-item>"
                + "<contents-item id=\"3\"><title lang=\"en\">About</title><link location=\"about\"/></contents-item>"
                + "</contents-items>"
                + "<contents-screen id=\"1\"><title lang=\"en\">Home</title><item id=\"1\"/><item id=\"2\"/><item id=\"9\"/></contents-screen>"
                + "<contents-screen id=\"2\"><item id=\"3\"/></contents-screen>"
                + "</contents>");

        assertEquals("Demo", context.getGlobalTitles().getValue("en"));
        // Three contents-item elements give three resources.
        assertEquals(3, context.getResources().size());
        assertEquals(2, context.getPages().size());

        ContentScreen home = context.getPages().findById("1");
        assertEquals("Home", home.getTitleProps().getValue("en"));
        // Screen 1 refers to items 1, 2 and 9, but no item 9 is defined, so only two items end up
        // on the screen.
        assertEquals(2, home.getItems().size());
        // Item 1 is declared with type heading, while item 2 has no type and carries a reference
        // link instead.
        assertTrue(home.getItems().get(0).isHeading());
        ContentItem john = home.getItems().get(1);
        assertEquals("John", john.getTitleProps().getValue("en"));
        assertEquals("The Word", john.getSubtitleProps().getValue("en"));
        assertEquals(LinkType.LINK_TO_REFERENCE, john.getLinkType());
        assertEquals("C01.JHN.1", john.getLinkTarget());
        // The document-level show-references setting moves onto the reference items.
        assertFalse(john.getProperties().getBoolean("show-reference"));
        assertFalse(context.getPreferences().hasSetting("show-references"));

        ContentItem about = context.getPages().findById("2").getItems().get(0);
        // A link with location about and no type gives the ABOUT action under LINK_TO_OTHER.
        assertEquals(LinkAction.ABOUT, about.getLinkAction());
        assertEquals(LinkType.LINK_TO_OTHER, about.getLinkType());
    }

    @Test(expected = IOException.class)
    public void malformedContentsFileIsAnIOException() throws IOException {
        // The contents-item element is left open when contents-items closes, and the parse error
        // comes out as an IOException.
        parse("<contents><contents-items><contents-item id=\"1\"></contents-items></contents>");
    }
}
