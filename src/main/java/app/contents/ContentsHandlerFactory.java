/*
 * Supplies a new ContentsParser each time a handler is created, passing it the context set here,
 * so setContext must be called before handlers are requested.
 */
package app.contents;

import app.xml.XmlElementHandler;
import app.xml.XmlHandlerProvider;

public class ContentsHandlerFactory extends XmlHandlerProvider {

    private ContentsContext context;

    @Override
    protected XmlElementHandler createHandler() {
        ContentsParser parser = new ContentsParser();
        parser.setContext(context);
        return parser;
    }

    public void setContext(ContentsContext context) {
        this.context = context;
    }
}
