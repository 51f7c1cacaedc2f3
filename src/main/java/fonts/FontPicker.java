package fonts;

/**
 * Asks for a font chooser and hears which font was chosen.
 */
public interface FontPicker {
    interface Listener {
        void onFontChosen(FontItem item);

        void onFontSelected(FontInfo font);
    }
}
