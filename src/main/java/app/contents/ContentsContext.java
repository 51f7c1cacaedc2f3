/*
 * Holds the state for a contents feature: a resource list, an ordered list of screens, a title
 * bundle and a settings list. The constructor writes defaults into that settings list. Launch
 * action, navigation type and title mode are kept there as text labels, and their getters parse
 * them back into enum values on every call, so the settings list is the only store for them. Title
 * lookup chooses its source from the current title mode.
 */
package app.contents;

import app.audio.BundleItem;
import app.audio.SettingList;

public class ContentsContext {

    private final ContentItemList resources = new ContentItemList();

    private final ScreenList pages = new ScreenList();
    private final SettingList preferences = new SettingList();
    private final BundleItem globalTitles = new BundleItem();
    private String customTitle = "";

    /**
     * Launch action and navigation type go through their setters so they are stored as labels in
     * the settings list, like every other default.
     */
    public ContentsContext() {
        preferences.setBoolean("show-titles", true);
        preferences.setBoolean("show-subtitles", true);
        preferences.setBoolean("show-text-size-button", true);
        preferences.setBoolean("contents-images-resize", true);
        preferences.setInt("contents-images-resize-width", 400);

        setLaunchAction(ReferenceBehavior.ALWAYS_SHOW_CONTENTS);
        setNavigationType(NavigationType.UP_NAVIGATION);
    }

    /**
     * Picks where the title for the given key comes from, based on the current title mode.
     * NO_TITLE and any mode not listed give "". SCREEN_TITLE with a null screen leaves the switch
     * and returns null, so callers can get either "" or null when there is no title.
     */
    public String resolveTitle(ContentScreen contentScreen, String key, BundleItem bundleStrings) {
        switch (getTitleType()) {
            default: return "";

            case CUSTOM_TITLE: return getGlobalTitles().getValue(key);

            case APP_NAME: return bundleStrings.getValue(key);

            case SCREEN_TITLE: {
                if(contentScreen!=null) {
                    return contentScreen.getTitleProps().getValue(key);
                }
            }

        }
        return null;
    }

    public SettingList getPreferences() {
        return preferences;
    }

    /**
     * The contents file the loader reads; the app ships its contents screens under this name.
     */
    public String getContentsFile() {
        return "contents.xml";
    }

    public String getCustomTitle() {
        return customTitle;
    }

    /**
     * The first screen in the list counts as the current one. With no screens this returns null.
     */
    public ContentScreen getCurrentPage() {
        if(hasPages()) {
            return this.pages.get(0);
        }
        return null;
    }

    public ContentItem findResource(String id) {
        return getResources().findById(id);
    }

    public ContentItemList getResources() {
        return resources;
    }

    public ReferenceBehavior getLaunchAction() {
        // Reads the stored label on every call, so a later setLaunchAction is seen at once.
        return ReferenceBehavior.fromLabel(preferences.getString("launch-action"));
    }

    public NavigationType getNavigationType() {
        return NavigationType.fromLabel(preferences.getString("navigation-type"));
    }

    public ScreenList getPages() {
        return pages;
    }

    public BundleItem getGlobalTitles() {
        return globalTitles;
    }

    public TitleMode getTitleType() {
        // If the label does not parse to a mode, fromLabel gives null and the title mode becomes
        // NO_TITLE. resolveTitle then returns "".
        TitleMode titleMode = TitleMode.fromLabel(preferences.getString("title-type"));
        return titleMode != null ? titleMode : TitleMode.NO_TITLE;
    }

    public boolean hasPages() {
        return !pages.isEmpty();
    }

    /**
     * True once a contents file has given at least one screen.
     */
    public boolean isEnabled() {
        return hasPages();
    }

    /**
     * Returns true as soon as any screen reports items. With no screens, or when no screen has
     * items, it returns false.
     */
    public boolean anyPageFlagged() {
        if(hasPages()) {
            for(ContentScreen page : pages) {
                if(page.hasItems()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setLaunchAction(ReferenceBehavior action) {
        preferences.setString("launch-action", action.getLabel());
    }

    public void setNavigationType(NavigationType navigationType) {
        preferences.setString("navigation-type", navigationType.getLabel());
    }
}
