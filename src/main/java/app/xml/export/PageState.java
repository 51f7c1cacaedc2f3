/*
 * Holds the mutable state of one page while it is being built: flags, a page counter and sequence
 * number, text fragments such as title, header and a growing buffer, three lists, and the
 * document, book and chapter it belongs to. The no-argument constructor leaves the document, book
 * and chapter null, while the three-argument one sets them; both create fresh empty lists. The
 * list getters hand out the same list objects on every call, so callers fill them in place. Page
 * labels come from the page counter: nextLabel reads and then advances it, and previousLabel reads
 * the number before it.
 */
package app.xml.export;

import app.audio.ItemTag;
import app.html.StringUtils;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.TextLevel;
import app.scripture.VerseList;
import app.settings2.NumberFormat;
import app.video.ProjectList;
import java.util.ArrayList;
import java.util.List;

public class PageState
{
    private boolean active = false;
    private boolean dirty = false;
    private boolean locked = false;
    private boolean hidden = false;
    private boolean visible = false;
    private boolean enabled = false;
    private boolean wrapping = true;
    /**
     * level starts at 1 and wrapping at true; every other flag and number starts false or 0.
     */
    private int level = 1;
    private int pageNumber = 0;
    private int columns  = 0;
    private boolean scrollable = false;
    private boolean compact = false;
    private String title = "";
    private String subtitle = "";
    /**
     * header alone starts as null rather than an empty string; clearHeader returns it to null,
     * while clearBuffer sets the buffer to an empty string.
     */
    private String header;
    private String footer = "";
    private String caption = "";
    private String buffer = "";
    private int sequence = 0;
    private TextLevel state = TextLevel.NONE;
    private String notes = "";
    private boolean selected = false;
    private List entries;
    private List lines;
    private List items;
    /**
     * Set only by the three-argument constructor; with the other one, hasItem, hasContext and
     * isContextActive report false.
     */
    private Document item;
    private BookDocument parent;
    private Chapter context;
    private NumberFormat locator;
    private boolean expanded;
    private ItemTag sections;
    private VerseList numbering;
    private ProjectList stylesheet;
    private String timingLabel = "";
    private boolean verseTimed = false;
    private boolean atParagraphStart = false;
    private boolean needsSpace = false;
    private boolean forceVerseNumber = false;

    public PageState()
    {
        this.initCollections();
    }

    /**
     * Both constructors call this, so the list getters of a new instance never return null.
     */
    private void initCollections()
    {
        this.entries = new ArrayList();
        this.lines = new ArrayList();
        this.items = new ArrayList();
    }

    public ProjectList getStylesheet()
    {
        return this.stylesheet;
    }

    public boolean hasItem()
    {
        return this.item != null;
    }

    public boolean hasBuffer()
    {
        // False after clearBuffer, true once appendBuffer or setBuffer has stored non-empty text.
        return StringUtils.isNotEmpty(this.buffer);
    }

    public boolean hasContext()
    {
        return this.context != null;
    }

    public boolean hasSubtitle()
    {
        return StringUtils.isNotEmpty(this.subtitle);
    }

    public boolean hasHeader()
    {
        return StringUtils.isNotEmpty(this.header);
    }

    public boolean hasFooter()
    {
        return StringUtils.isNotEmpty(this.footer);
    }

    public boolean hasSections()
    {
        // A sections tag that is present but empty counts as absent; numbering and stylesheet
        // below are checked the same way.
        return this.sections != null && !this.sections.isEmpty();
    }

    public boolean hasNumbering()
    {
        return this.numbering != null && !this.numbering.isEmpty();
    }

    public boolean hasStylesheet()
    {
        return this.stylesheet != null && !this.stylesheet.isEmpty();
    }

    public boolean isExpanded()
    {
        return this.expanded;
    }

    public void nextPage()
    {
        ++this.pageNumber;
    }

    public void incrementSequence()
    {
        ++this.sequence;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    public boolean isActive()
    {
        return this.active;
    }

    public boolean isDirty()
    {
        return this.dirty;
    }

    public boolean isLocked()
    {
        return this.locked;
    }

    public boolean isContextActive()
    {
        // False when there is no chapter; otherwise follows the chapter's flag.
        return this.context != null && this.context.isFlagged();
    }

    public boolean isCompact()
    {
        return this.compact;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public boolean isScrollable()
    {
        return this.scrollable;
    }

    public boolean isWrapping()
    {
        return this.wrapping;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void appendBuffer(String s)
    {
        // Content accumulates here until clearBuffer or setBuffer replaces it.
        this.buffer += s;
    }

    public void setBuffer(String s)
    {
        this.buffer = s;
    }

    public void clearBuffer()
    {
        this.buffer = "";
    }

    public void clearHeader()
    {
        this.header = null;
    }

    public void setLocator(NumberFormat locator)
    {
        this.locator = locator;
    }

    public int getLevel()
    {
        return level;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getTitle()
    {
        return title;
    }

    public void setHeader(String header)
    {
        this.header = header;
    }

    public BookDocument getParent()
    {
        return parent;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public Document getItem()
    {
        return item;
    }

    public void setState(TextLevel state)
    {
        this.state = state;
    }

    public String getBuffer()
    {
        return buffer;
    }

    public void setFooter(String footer)
    {
        this.footer = footer;
    }

    public Chapter getContext()
    {
        return context;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public NumberFormat getLocator()
    {
        return locator;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSections(ItemTag sections)
    {
        this.sections = sections;
    }

    public String getHeader()
    {
        return header;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public String previousLabel()
    {
        // Uses the page number minus one, so after nextLabel has produced the label for page 3,
        // pageNumber is 4 and previousLabel gives the name for 3 again.
        return VerseList.toColumnName(this.getPageNumber() - 1);
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public TextLevel getState()
    {
        return this.state;
    }

    /**
     * This is the only writer of active, which isActive reads.
     */
    public void setReady(boolean active)
    {
        this.active = active;
    }

    public String getFooter()
    {
        return this.footer;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public String getNotes()
    {
        return this.notes;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public ItemTag getSections()
    {
        return this.sections;
    }

    public void setWrapping(boolean wrapping)
    {
        this.wrapping = wrapping;
    }

    public List getEntries()
    {
        return this.entries;
    }

    public void setPageNumber(int pageNumber)
    {
        // Resets the counter that nextLabel and previousLabel read.
        this.pageNumber = pageNumber;
    }

    public List getLines()
    {
        return this.lines;
    }

    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    public String nextLabel()
    {
        // Reads the current number before advancing it: with pageNumber 0 it returns the name for
        // 0 and leaves pageNumber at 1.
        String name = VerseList.toColumnName(this.getPageNumber());
        this.nextPage();
        return name;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public String getCaption()
    {
        return this.caption;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setColumns(int columns)
    {
        this.columns = columns;
    }

    public List getItems()
    {
        return this.items;
    }

    public int getColumns()
    {
        return this.columns;
    }

    public void setNumbering(VerseList numbering)
    {
        this.numbering = numbering;
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public VerseList getNumbering()
    {
        return this.numbering;
    }

    public void setStylesheet(ProjectList stylesheet)
    {
        this.stylesheet = stylesheet;
    }

    public void setTimingLabel(String timingLabel)
    {
        this.timingLabel = timingLabel;
    }

    public void setVerseTimed(boolean verseTimed)
    {
        this.verseTimed = verseTimed;
    }

    public void setAtParagraphStart(boolean atParagraphStart)
    {
        this.atParagraphStart = atParagraphStart;
    }

    public boolean needsSpace()
    {
        return this.needsSpace;
    }

    public boolean forceVerseNumber()
    {
        return this.forceVerseNumber;
    }

    public PageState(Document d, BookDocument b, Chapter c)
    {
        // Stores the references as given, with no copies; nulls are accepted and make hasItem or
        // hasContext false.
        this.item = d;
        this.parent = b;
        this.context = c;
        this.initCollections();
    }
}
