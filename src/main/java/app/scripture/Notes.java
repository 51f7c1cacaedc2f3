package app.scripture;

import app.annotation.Annotation;
import app.audio.VideoIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes gathered while a chapter is rendered: footnotes and endnotes (Appendix), cross
 * references (ExtraChapter) and the indexes of the glossary entries used. The page's links name
 * them by index: "F-n", "E-n" and "X-n" the notes, "R-n" the references, "B-n" and "N-n" the
 * annotations, "I-n" the images (the labels) and "VIDEO-n" the videos (the records).
 */
public class Notes extends VideoIndex {
    /**
     * Untyped lists. Footnotes and endnotes hold Appendix items, cross references ExtraChapter
     * items and glossary entries Integer indexes.
     */
    private final List footnotes = new ArrayList();
    private final List endnotes = new ArrayList();
    private final List crossReferences = new ArrayList();
    private final List glossaryEntries = new ArrayList();
    private final List<LookupOptions> references = new ArrayList<>();
    private final List<Annotation> links = new ArrayList<>();

    public void clear() {
        // Emptied so the link indexes of the next chapter start again at 0.
        footnotes.clear();
        endnotes.clear();
        crossReferences.clear();
        glossaryEntries.clear();
        references.clear();
        links.clear();
        clearAll();
    }

    public List getFootnotes() {
        return footnotes;
    }

    public boolean hasFootnotes() {
        return !footnotes.isEmpty();
    }

    public List getEndnotes() {
        return endnotes;
    }

    public boolean hasEndnotes() {
        return !endnotes.isEmpty();
    }

    public List getCrossReferences() {
        return crossReferences;
    }

    public boolean hasCrossReferences() {
        return !crossReferences.isEmpty();
    }

    public List getGlossaryEntries() {
        return glossaryEntries;
    }

    public boolean hasGlossaryEntries() {
        return !glossaryEntries.isEmpty();
    }

    /**
     * An index into the book's reference groups.
     */
    public void recordGlossaryIndex(int index) {
        // Duplicates are kept.
        glossaryEntries.add(index);
    }

    public int registerFootnote(String caller, String text, BookDocument book) {
        return register(footnotes, new Appendix(), caller, text, book);
    }

    public int registerEndnote(String caller, String text, BookDocument book) {
        return register(endnotes, new Appendix(), caller, text, book);
    }

    public int registerCrossRef(String text, BookDocument book) {
        // Cross references have no caller, so their label is "".
        return register(crossReferences, new ExtraChapter(), "", text, book);
    }

    private int register(List list, DocumentItem item, String caller, String text, BookDocument book) {
        item.setLabel(caller);
        item.setText(text);
        item.setBook(book);
        list.add(item);
        // The position in the list, used as n in the page's links. It holds until clear().
        return list.size() - 1;
    }

    /**
     * The endnote with the given index.
     */
    public Appendix getNote(int index) {
        // Reads the endnotes, not the footnotes. An index out of range throws
        // IndexOutOfBoundsException.
        return (Appendix) endnotes.get(index);
    }

    public int addReference(LookupOptions reference) {
        references.add(reference);
        return references.size() - 1;
    }

    /**
     * Null for an index that no reference has.
     */
    public LookupOptions getReference(int index) {
        // Unlike getNote, an index out of range gives null.
        return index >= 0 && index < references.size() ? references.get(index) : null;
    }

    public List<Annotation> getLinks() {
        return links;
    }

    /**
     * The index of the annotation among the links, added when it is not there yet.
     */
    public int indexOf(Annotation annotation) {
        // contains and indexOf compare with equals, so an equal annotation gets the index of the
        // first one.
        if (!links.contains(annotation)) {
            links.add(annotation);
        }
        return links.indexOf(annotation);
    }

    /**
     * The index of the image file among the labels, added when it is not there yet.
     */
    public int getIndex(String image) {
        // An equal image name reuses its existing index.
        int index = getLabels().indexOf(image);
        return index >= 0 ? index : addLabel(image);
    }
}
