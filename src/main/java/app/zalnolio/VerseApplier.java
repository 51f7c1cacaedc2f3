package app.zalnolio;

import app.scripture.BibleSession;
import sfm.SfmParser;

/**
 * The SFM parser under the name the online Bible cache uses.
 */
public class VerseApplier extends SfmParser {
    public VerseApplier(BibleSession session) {
        // This adds nothing to SfmParser.
        super(session);
    }
}
