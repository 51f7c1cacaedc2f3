package app.position;

import java.util.Objects;

/**
 * Where a page is scrolled to: the entries around the top of the view and how far (in percent)
 * the top is above the end entry, or at the top of the page. It also carries the scroll offsets
 * before and after the change that produced it.
 */
public class ScrollPosition {
    private String startId;
    private String endId;
    private int percent = 0;
    private boolean atTop = false;
    private boolean atBottom = false;
    private int previousY = 0;
    private int currentY = 0;

    public ScrollPosition() {
    }

    /**
     * A position that places the verse near the top of the view.
     */
    public ScrollPosition(String verseId) {
        // End id and percent keep their defaults (null and 0).
        this.startId = verseId;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isAtTop() {
        return atTop;
    }

    public void setAtTop(boolean atTop) {
        this.atTop = atTop;
    }

    public boolean isAtBottom() {
        return atBottom;
    }

    public void setAtBottom(boolean atBottom) {
        this.atBottom = atBottom;
    }

    /**
     * The offset before the change; getOldScrollY reads it back.
     */
    public void setPreviousY(int previousY) {
        this.previousY = previousY;
    }

    /**
     * The offset after the change; getScrollY reads it back.
     */
    public void setCurrentY(int currentY) {
        this.currentY = currentY;
    }

    public int getScrollY() {
        return currentY;
    }

    public int getOldScrollY() {
        return previousY;
    }

    /**
     * True when the page has been scrolled to its end.
     */
    public boolean isScrollEnded() {
        // Reads the same flag as isAtBottom, so setAtBottom drives both.
        return atBottom;
    }

    /**
     * Same place on the page: same entries and percent, or both at the top.
     */
    public boolean matches(ScrollPosition other) {
        if (other == null) {
            return false;
        }
        // A top position matches only another top position, whatever ids or percent either holds.
        if (atTop || other.atTop) {
            return atTop == other.atTop;
        }
        // Objects.equals lets two null ids match.
        return Objects.equals(startId, other.startId) && Objects.equals(endId, other.endId) && percent == other.percent;
    }
}
