package app.position;

import java.util.ArrayList;

import app.html.StringUtils;

/**
 * The tops of the page's elements in page units, in the order the page script reports them,
 * which is their order down the page.
 */
public class PositionIndex extends ArrayList<VersePosition> {

    /**
     * Entries keep the order they are added in; the lookups below rely on that order being
     * top-down.
     */
    public void addPosition(String id, int top) {
        add(new VersePosition(id, top));
    }

    public boolean hasId(String id) {
        return getPosition(id) >= 0;
    }

    /**
     * The top of the element; -1 when it has no position.
     */
    public int getPosition(String id) {
        // A linear scan, so with a duplicate id the first entry wins.
        for (VersePosition position : this) {
            if (position.getId().equals(id)) {
                return position.getTop();
            }
        }
        return -1;
    }

    /**
     * The id of the last element whose top is at or above y, else the first element's; with
     * versesOnly only verse ids count. Null when there is no such element.
     */
    public String findIdAt(int y, boolean versesOnly) {
        String result = null;
        for (VersePosition position : this) {
            if (!versesOnly || StringUtils.isVerseId(position.getId())) {
                // The break is skipped until some id is taken, so a y above every matching element
                // still yields the first.
                if (result != null && position.getTop() > y) {
                    break;
                }
                result = position.getId();
            }
        }
        return result;
    }

    /**
     * The top of the last section heading at or above y; 0 when none is.
     */
    public int getSectionTop(int y) {
        int result = 0;
        for (VersePosition position : this) {
            // The first element below y ends the scan; a y above every element leaves 0.
            if (position.getTop() > y) {
                break;
            }
            result = position.getTop();
        }
        return result;
    }
}
