/*
 * Keeps screens in insertion order and looks them up by id without regard to case. A screen added
 * with an empty id is given the smallest positive integer id not already found in the list, so
 * with "1" and "2" present it becomes "3".
 */
package app.contents;

import java.util.ArrayList;

public class ScreenList extends ArrayList<ContentScreen> {
    private String nextFreeId() {
        int index = 1;
        while (findById(Integer.toString(index)) != null)
            index++;
        return Integer.toString(index);
    }

    public ContentScreen createScreen(String screenId) {
        ContentScreen screen = new ContentScreen(screenId);
        addScreen(screen);
        return screen;
    }

    @Override
    public boolean add(ContentScreen o) { return addScreen(o); }

    /**
     * Duplicate ids are kept as they are, unlike in ContentItemList, and findById then returns the
     * first match.
     */
    public boolean addScreen(ContentScreen screen) {
        super.add(screen);
        if (!screen.hasId()) screen.setId(nextFreeId());
        return true;
    }

    public ContentScreen findById(String id) {
        for (Object o : this) {
            ContentScreen item = (ContentScreen) o;
            if (item.getId().equalsIgnoreCase(id)) return item;
        }
        return null;
    }
}
