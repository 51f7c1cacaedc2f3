/*
 * Keeps event properties in two places: kbId and jsFileName are entries of the inherited raw map,
 * while name, name type, language name and enabled are plain fields. getStringOrEmpty reads a map
 * entry and turns a missing key into "".
 */
package app.keyboard;

import app.extras.ExtraData;

import java.util.HashMap;

public class TextEvent extends HashMap {

    private boolean enabled = false;
    /**
     * New events start as KEYBOARD_NAME until setNameType changes it.
     */
    private NameType nameType = NameType.KEYBOARD_NAME;
    private String languageName ;
    private String name;
    private final ExtraData extras = new ExtraData();

    public String getKbId() {
        return this.getStringOrEmpty("kbId");
    }

    protected String getStringOrEmpty(String key) {
        // The cast throws ClassCastException if something other than a String was stored under the
        // key.
        String v = (String) this.get(key);
        if (v != null) {
            return v;
        }
        return "";
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public void setJsFileName(String fileName) {
        this.put("jsFileName", fileName);
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setNameType(NameType nameType) {
        this.nameType = nameType;
    }
}
