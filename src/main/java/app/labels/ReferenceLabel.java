package app.labels;

import app.audio.SettingList;
import app.css.StyleSheet;

/**
 * A study-note (resource) collection of the app definition: its id, title, language, code, its
 * settings and its styles ("title" and "content" rules).
 */
public class ReferenceLabel {
    /**
     * Created with the label and never replaced; callers fill them through the getters.
     */
    private final SettingList settings = new SettingList();
    private final StyleSheet styleSheet = new StyleSheet();
    /**
     * Every text starts as "", so the getters give null only if a setter is passed null.
     */
    private String name = "";
    private String title = "";
    private String language = "";
    private String code = "";

    public ReferenceLabel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public SettingList getSettings() {
        return settings;
    }

    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    /**
     * From the "title-type" setting; the collection title when it is missing or unknown.
     */
    public LabelType getType() {
        LabelType type = LabelType.fromValue(settings.getString("title-type"));
        // A missing or unknown setting falls back to the collection title, so this never returns
        // null.
        return type != null ? type : LabelType.COLLECTION_TITLE;
    }

    /**
     * The "title-custom-text" setting, never null.
     */
    public String getCustomText() {
        // The "" default makes a missing setting an empty custom text rather than null.
        return settings.getString("title-custom-text", "");
    }
}
