/*
 * Holds one entry of a contents tree: its id, kind, per-language title, subtitle and audio
 * bundles, image name, link settings, optional layout configuration, free-form settings and nested
 * children. Most display choices, such as layout, background and padding, are read back from the
 * settings list by string key, and a default is used when the key is missing or matches no label.
 * The settings and children lists are created lazily on first access. Their getters therefore
 * never return null, while hasProperties can still tell an untouched item apart.
 */
package app.contents;

import app.audio.BundleItem;
import app.audio.SettingList;
import app.html.StringUtils;
import app.scripture.LookupOptions;
import app.settings2.DocumentState;
import app.config.ColorValue;
import app.config.StyleProperty;

import java.util.List;
import java.util.Objects;

public class ContentItem {

    private String id;
    private String imageFilename;
    private String linkTarget;
    /**
     * Null until the parser reads a layout element with a known mode; hasLayoutConfig tests this.
     */
    private DocumentState layoutConfig;
    /**
     * Created on the first call to getChildren.
     */
    private ContentItemList children;
    private ItemKind itemType;
    private final BundleItem subtitleProps;
    private final BundleItem titleProps;
    private final BundleItem audioProps;
    /**
     * Left null by the constructor and created by getProperties, so hasProperties stays false
     * until then.
     */
    private SettingList properties;
    /**
     * Starts as NONE; setLinkAction can change it as a side effect.
     */
    private LinkType linkType;
    private LinkAction linkAction;

    /**
     * The id is stored as given, even if it is null or empty; ContentItemList.addItem replaces an
     * empty or clashing id when the item is added to a list.
     */
    public ContentItem(String id) {
        setId(id);
        itemType = ItemKind.DEFAULT;
        titleProps = new BundleItem();
        subtitleProps = new BundleItem();
        audioProps = new BundleItem();
        linkType = LinkType.NONE;
        linkAction = LinkAction.NONE;
        properties = null;
    }

    public boolean hasLayoutConfig() {
        return layoutConfig != null;
    }

    public boolean hasTitleProps() {
        return !titleProps.isEmpty();
    }

    public boolean hasHeaderText() {
        return hasTitleProps() || hasSubtitleProps();
    }

    public boolean isHeading() {
        return itemType == ItemKind.HEADING;
    }

    public boolean isReferenceLink() {
        return linkType == LinkType.LINK_TO_REFERENCE;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public void setItemType(ItemKind itemType) {
        this.itemType = itemType;
    }

    /**
     * Any action other than NONE forces the link type to LINK_TO_OTHER, while NONE leaves the type
     * unchanged. The parser calls setLinkType first, so a location attribute overrides a type
     * attribute read from the same element.
     */
    public void setLinkAction(LinkAction linkAction) {
        if (linkAction != LinkAction.NONE)
            linkType = LinkType.LINK_TO_OTHER;
        this.linkAction = linkAction;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public void setLinkType(LinkType linkType) {
        this.linkType = linkType;
    }

    public void setLayoutConfig(DocumentState layoutConfig) {
        this.layoutConfig = layoutConfig;
    }

    public BundleItem getAudioProps() {
        return audioProps;
    }

    public BackgroundMode getBackgroundMode() {
        // A value that matches no BackgroundMode label, including null, falls back to DEFAULT.
        BackgroundMode mode = BackgroundMode.fromLabel(getProperties().getString("background"));
        return mode != null ? mode
             : BackgroundMode.DEFAULT;
    }

    /**
     * Builds a new color with the same keys as the given one. For each key it takes the value of
     * the setting "background-" plus the lowercased key when that value is non-empty, and
     * otherwise keeps the given value. For example, key "Light" with setting
     * "background-light"="#fff" yields Light=#fff; without that setting, the input's value for
     * Light is copied.
     */
    public ColorValue resolveBackground(ColorValue color) {
        ColorValue backgroundColor = new ColorValue("");
        List<StyleProperty> props = color.getEntries();
        for (StyleProperty prop : props) {
            String value = getProperties().getString("background-" + prop.getKey().toLowerCase());
            if (StringUtils.isNotEmpty(value))
                backgroundColor.putEntry(prop.getKey(), value);
            else
                backgroundColor.putEntry(prop.getKey(), prop.getValue());
        }
        return backgroundColor;
    }

    /**
     * Lazy creation lets callers read or write settings without a null check, but even a read
     * leaves an empty list behind.
     */
    public SettingList getProperties() {
        if (properties == null)
            properties = new SettingList();
        return properties;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContentItem item = (ContentItem) o;
        // Ids compare without regard to case, and a null id throws here. Calling the getters on
        // both items creates their empty properties and children lists, so null and empty
        // compare as equal.
        return id.equalsIgnoreCase(item.getId())
               && itemType == item.getItemType()
               && Objects.equals(titleProps, item.getTitleProps())
               && Objects.equals(subtitleProps, item.getSubtitleProps())
               && Objects.equals(audioProps, item.getAudioProps())
               && Objects.equals(imageFilename, item.getImageFilename())
               && linkType == item.getLinkType()
               && linkAction == item.getLinkAction()
               && Objects.equals(linkTarget, item.getLinkTarget())
               && Objects.equals(layoutConfig, item.getLayoutConfig())
               && Objects.equals(getProperties(), item.getProperties())
               && Objects.equals(getChildren(), item.getChildren());
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public ItemKind getItemType() {
        return itemType;
    }

    /**
     * Falls back to IMAGE_LEFT_TEXT_RIGHT when "layout" is missing or is not one of
     * ContentLayout's labels.
     */
    public ContentLayout getLayout() {
        ContentLayout layout = ContentLayout.fromLabel(getProperties().getString("layout"));
        return layout != null ? layout
             : ContentLayout.IMAGE_LEFT_TEXT_RIGHT;
    }

    public LinkAction getLinkAction() {
        return linkAction;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    /**
     * Each padding getter reads its own "padding-*" setting and returns 0 when that setting is
     * absent.
     */
    public int getPaddingBottom() { return getProperties().getIntOrDefault("padding-bottom", 0); }

    public int getPaddingLeft() { return getProperties().getIntOrDefault("padding-left", 0); }

    public int getPaddingRight() { return getProperties().getIntOrDefault("padding-right", 0); }

    public int getPaddingTop() { return getProperties().getIntOrDefault("padding-top", 0); }

    /**
     * Reuses BackgroundMode for the "padding" setting, with the same DEFAULT fallback as
     * getBackgroundMode.
     */
    public BackgroundMode getPaddingMode() {
        BackgroundMode mode = BackgroundMode.fromLabel(getProperties().getString("padding"));
        return mode != null ? mode
             : BackgroundMode.DEFAULT;
    }

    /**
     * Builds a new LookupOptions from the link target on every call.
     */
    public LookupOptions getNavigationTarget() {
        return new LookupOptions(linkTarget);
    }

    /**
     * Lazy like getProperties; the parser adds to this list when a contents-items element is
     * nested inside this item.
     */
    public ContentItemList getChildren() {
        if (children == null)
            children = new ContentItemList();
        return children;
    }

    public BundleItem getSubtitleProps() {
        return subtitleProps;
    }

    public DocumentState getLayoutConfig() {
        return layoutConfig;
    }

    public BundleItem getTitleProps() {
        return titleProps;
    }

    public boolean hasAudioProps() {
        return !audioProps.isEmpty();
    }

    /**
     * Unlike getProperties, this does not create the list, so it can be called without side
     * effects.
     */
    public boolean hasProperties() {
        return properties != null && !properties.isEmpty();
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(id);
    }

    public boolean hasImageFilename() {
        return StringUtils.isNotEmpty(imageFilename);
    }

    public boolean hasSubtitleProps() {
        return subtitleProps != null && subtitleProps.hasValue();
    }
}
