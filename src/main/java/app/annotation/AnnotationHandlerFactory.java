/*
 * Supplies annotation XML handlers. Each handler gets the list set through setAnnotations, so that
 * list should be set before any handler is created.
 */
package app.annotation;

import app.xml.XmlElementHandler;
import app.xml.XmlHandlerProvider;

public class AnnotationHandlerFactory extends XmlHandlerProvider {

	private AnnotationList annotations;


	@Override
	protected XmlElementHandler createHandler() {
		AnnotationXmlHandler handler = new AnnotationXmlHandler();
		handler.setAnnotations(annotations);
		return handler;
	}


	public void setAnnotations(AnnotationList annotations) {
		this.annotations = annotations;
	}
}
