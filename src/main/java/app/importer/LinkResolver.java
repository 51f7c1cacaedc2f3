package app.importer;

import app.audio.FilesetVariant;
import app.scripture.BookDocument;

/**
 * Links a Bloom publication listed among the files of an HTML book to that book. The Bloom player
 * shows the whole publication, so it becomes the source of the book's first chapter.
 */
public class LinkResolver {
    private final BookDocument book;

    public LinkResolver(BookDocument book) {
        this.book = book;
    }

    /**
     * True for a Bloom publication, by its extension: ".bloompub" or the older ".bloomd".
     */
    public static boolean canResolve(String fileName) {
        // Lower-cased so that extensions in any case match.
        String name = fileName.toLowerCase();
        return name.endsWith(".bloompub") || name.endsWith(".bloomd");
    }

    /**
     * The variant names the audio source of the chapter; none is needed for a Bloom publication,
     * which carries its own audio.
     */
    public void resolve(String fileName, FilesetVariant variant) {
        // Chapter 1 is created if missing. The variant is not used.
        book.getOrCreateChapter(1).setSourcePath(fileName);
    }
}
