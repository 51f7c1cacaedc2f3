package app.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Parsing of verse ranges whose ends may carry a part suffix such as "a".
 */
public class VerseRangeTest {

    @Test
    public void rangeEndingInPartOfVerse() {
        // The letter belongs to the end verse only: the numbers stay 3 and 5, and "a" is kept
        // apart as the suffix.
        VerseRange range = new VerseRange("3-5a");

        assertEquals(3, range.getStartNumber());
        assertEquals(5, range.getEndNumber());
        assertEquals("a", range.getEndSuffix());
        // Whole verses strictly inside the range count as contained, and a verse past the end
        // number does not.
        assertTrue(range.contains(4));
        assertFalse(range.contains(6));
        // The range ends in the first part of verse 5, so it does not reach the second part.
        assertFalse(range.intersects(new VerseRange("5b-6")));
    }
}
