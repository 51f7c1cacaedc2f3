package app.media;

/**
 * An object a page's scripts can call, registered on a web view.
 */
public interface JsInterface {
}
