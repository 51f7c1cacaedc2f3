package app.audio;

public abstract class UiKeys {

    /**
     * Prueft, ob der Schluessel mit dem Praefix "ui." beginnt.
     */
    public static boolean isUiKey(String key) {
        // The match is case-sensitive, so "UI.x" is not a ui key. A null key throws
        // NullPointerException.
        return key.startsWith("ui.");
    }

}
