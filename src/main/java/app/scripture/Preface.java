package app.scripture;

import app.audio.BundleItem;

/**
 * Preface element in a digital book.
 */
public class Preface extends BundleItem {
}
