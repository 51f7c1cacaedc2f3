/*
 * Reads the contents XML as a stream of start and end elements, filling the shared context with
 * global titles and settings, the resource item tree and the screens. Start tags create items or
 * screens and mark them as current. Title, subtitle and audio record their language at start and
 * store their text at end in the innermost open owner: item, then screen, then context. Nested
 * contents-items switch itemList between the top-level resources and a parent's children. At
 * document end a global "show-references" setting is copied onto top-level reference links and
 * removed.
 */
package app.contents;

import app.html.StringUtils;
import app.settings2.DocumentState;
import app.xml.XmlElementHandler;
import app.xml.export.LayoutMode;

import org.xml.sax.Attributes;

public class ContentsParser extends XmlElementHandler {

    private ContentsContext context;
    /**
     * Null before the first contents-items element, and contents-item elements are ignored while
     * it is null.
     */
    private ContentItemList itemList;
    /**
     * The item whose child elements are being read; cleared at its end tag.
     */
    private ContentItem currentItem;
    private ContentScreen currentScreen;
    /**
     * Language of the most recent title, subtitle or audio start tag, used as the key when that
     * element's text arrives at its end tag.
     */
    private String lang;
    /**
     * The item owning a nested contents-items element, restored as the current item when that list
     * closes.
     */
    private ContentItem contentsParent;

    @Override
    protected void handleEndElement(String localName, String content) {
        if (localName.equals("contents-item")) currentItem = null;
        else if (localName.equals("contents-items")) {
            // Restore the current parent
            // Null parent means top level
            currentItem = contentsParent;
            itemList = currentItem != null ? context.getResources()
                     : null;
            contentsParent = null;
        }
        else if (localName.equals("contents-screen")) currentScreen = null;
        else if (localName.equals("title")) {
            // Title text goes to the innermost open owner: the item, else the screen, else the
            // global titles.
            if (currentItem != null)
                currentItem.getTitleProps().putEntry(lang, content);
            else if (currentScreen != null)
                currentScreen.getTitleProps().putEntry(lang, content);
            else
                context.getGlobalTitles().putEntry(lang, content);
        }
        else if (localName.equals("subtitle")) {
            // Subtitle, audio and image-filename elements outside an item are dropped.
            if (currentItem != null)
                currentItem.getSubtitleProps().putEntry(lang, content);
        }
        else if (localName.equals("audio")) {
            if (currentItem != null)
                currentItem.getAudioProps().putEntry(lang, content);
        }
        else if (localName.equals("image-filename")) {
            if (currentItem != null)
                currentItem.setImageFilename(content);
        }
    }

    @Override
    protected void handleStartElement(String localName, Attributes attrs) {
        // Items without an id attribute are skipped entirely, including their type and heading
        // attributes.
        if (localName.equals("contents-item") && itemList != null) {
            String itemId = attrs.getValue("id");
            if (itemId != null) {
                // createItem may renumber the id if it is empty or already used in this list.
                currentItem = itemList.createItem(itemId);
                String heading = attrs.getValue("heading");
                // heading="true" marks a heading, but a known type attribute read afterwards
                // overrides it, so type wins when both are present; an unknown type leaves the
                // kind unchanged.
                if (heading != null && StringUtils.parseBoolean(heading, false))
                    currentItem.setItemType(ItemKind.HEADING);
                String type = attrs.getValue("type");
                if (type != null) {
                    ItemKind itemType = ItemKind.fromLabel(type);
                    if (itemType != null)
                        currentItem.setItemType(itemType);
                }
            }
        }
        else if (localName.equals("contents-items"))
            if (getParentElement().equals("contents")) {
                // Directly under contents, the list is the top-level resource list and there is no
                // parent to restore.
                contentsParent = null;
                itemList = context.getResources();
            }
            else {
                // Elsewhere, the list is the current item's children, and the item is kept so it
                // becomes current again at the matching end tag; without a current item, itemList
                // is left unchanged.
                if (currentItem != null) {
                    contentsParent = currentItem;
                    itemList = currentItem.getChildren();
                }
            }
        else if (localName.equals("contents-screen")) {
            String screenId = attrs.getValue("id");
            // Screens without an id are skipped; createScreen adds the new screen to the context's
            // pages.
            if (screenId != null)
                currentScreen = context.getPages().createScreen(screenId);
        }
        else if (localName.equals("title"))
            lang = attrs.getValue("lang");
        else if (localName.equals("subtitle"))
            lang = attrs.getValue("lang");
        else if (localName.equals("audio"))
            lang = attrs.getValue("lang");
        else if (localName.equals("item") && currentScreen != null) {
            // An item element looks up a resource already parsed, so resources must appear before
            // the screens that use them, and unknown ids are ignored. The same item object is
            // shared, so if addItem renumbers it within the screen, the resource's id changes as
            // well.
            String id = attrs.getValue("id");
            if (id != null) {
                ContentItem item = context.findResource(id);
                if (item != null)
                    currentScreen.getItems().addItem(item);
            }
        }
        else if (localName.equals("link")) {
            if (currentItem != null) {
                String type = attrs.getValue("type");
                String target = attrs.getValue("target");
                String location = attrs.getValue("location");
                // Attributes are applied in the order type, target, location, so a location other
                // than none resets the type to other through setLinkAction.
                if (type != null)
                    currentItem.setLinkType(LinkType.fromLabel(type));
                if (target != null)
                    currentItem.setLinkTarget(target);
                if (location != null)
                    currentItem.setLinkAction(LinkAction.fromLabel(location));
            }
        }
        else if (localName.equals("layout")) {
            if (currentItem != null) {
                // A missing or unknown mode leaves the item without a layout configuration, and
                // later layout-collection elements for that item are then ignored.
                LayoutMode mode = LayoutMode.fromLabel(attrs.getValue("mode"));
                if (mode != null) {
                    DocumentState config = new DocumentState(mode);
                    currentItem.setLayoutConfig(config);
                }
            }
        }
        else if (localName.equals("layout-collection")) {
            if (currentItem != null) {
                String id = attrs.getValue("id");
                if (StringUtils.isNotEmpty(id))
                    if (currentItem.hasLayoutConfig())
                        currentItem.getLayoutConfig().getNotes().addMainNote(id);
            }
        }
        else if (localName.equals("feature")) {
            // A feature needs both a name and a value, and it becomes a setting on the innermost
            // open owner, falling back to the global preferences.
            String name = attrs.getValue("name");
            String data = attrs.getValue("value");
            if (name != null && data != null)
                if (currentItem != null)
                    currentItem.getProperties().putSetting(name, data);
                else if (currentScreen != null)
                    currentScreen.getProperties().putSetting(name, data);
                else
                    context.getPreferences().putSetting(name, data);
        }
    }

    @Override
    public void endDocument() {
        super.endDocument();
        // The document-level "show-references" setting is moved onto each reference link item
        if (context.getPreferences().hasSetting("show-references")) {
            boolean showReferences = context.getPreferences().isTrue("show-references");
            // Walks the top-level resource list only.
            for (Object o : context.getResources()) {
                ContentItem item = (ContentItem) o;
                if (item.getLinkType() == LinkType.LINK_TO_REFERENCE)
                    item.getProperties().setBoolean("show-reference", showReferences);
            }
            // Once copied, the global key is removed, so only the per-item "show-reference"
            // settings remain.
            context.getPreferences().removeSetting("show-references");
        }
    }

    public void setContext(ContentsContext context) {
        this.context = context;
    }
}
