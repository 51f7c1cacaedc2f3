/*
 * Converts marked-up HTML passages to SFM lines in two steps: UsfmParser builds a usfm Chapter
 * from the string, and UsfmConverter turns that chapter into one string per output line, which
 * each test compares as a whole list.
 */
package app.zaltavel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import usfm.Chapter;
import usfm.UsfmConverter;

@RunWith(RobolectricTestRunner.class)
public class UsfmParserTest {

    private static List convert(String passage) {
        UsfmParser parser = new UsfmParser();
        parser.setTextWidth(1);
        parser.parseString(passage);
        Chapter chapter = parser.getDocument();
        return new UsfmConverter().convertChapter(chapter);
    }

    @Test
    public void passageBecomesSfmLines() {
        String passage = "<div><div class=\"yv-h s1\">The Word</div><div class=\"p\">"
                + "<span class=\"yv-v\" v=\"1\"></span><span class=\"yv-vlbl\">1</span>In the beginning was the Word."
                + "<span class=\"yv-n f\"><span class=\"fr\">1.1 </span><span class=\"ft\">Or: at first</span></span> "
                + "<span class=\"yv-v\" v=\"2\"></span><span class=\"yv-vlbl\">2</span>He was <span class=\"wj\">with</span> God."
                + "<span class=\"yv-n x\"><span class=\"xo\">1.2 </span><span class=\"xt\">Gen 1.1</span></span></div></div>";

        // Traced through the passage: the yv-h s1 heading becomes \s1, the p div becomes \p, each
        // yv-v span starts a \v line from its v attribute while the yv-vlbl label text is dropped,
        // the f and x notes become closed \f + and \x + blocks, and wj becomes \wj ... \wj*. A \c
        // 1 line leads although the passage names no chapter.
        assertEquals(Arrays.asList(
                "\\c 1",
                "\\s1 The Word",
                "\\p",
                "\\v 1 In the beginning was the Word.\\f + \\fr 1.1 \\fr*\\ft Or: at first\\ft*\\f* ",
                "\\v 2 He was \\wj with\\wj* God.\\x + \\xo 1.2 \\xo*\\xt Gen 1.1\\xt*\\x*"),
                convert(passage));
    }

    @Test
    public void htmlEntitiesDoNotBreakParsing() {
        String passage = "<div><div class=\"p\"><span class=\"yv-v\" v=\"3\"></span>"
                + "Grace&nbsp;and peace &amp; joy&hellip;</div></div>";

        // The entities come out as characters: &nbsp; as U+00A0, &amp; as &, &hellip; as U+2026;
        // verse 3 has no yv-vlbl label and still gets its \v number.
        assertEquals(Arrays.asList("\\c 1", "\\p", "\\v 3 Grace\u00a0and peace & joy\u2026"), convert(passage));
    }
}
