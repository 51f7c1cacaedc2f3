package app.annotation;

import xml.XmlElementHandler;
import xml.XmlHandlerProvider;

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
