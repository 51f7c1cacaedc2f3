/*
 * Records one completed try at a quiz as a score with the time it was made.
 */
package quiz;

import java.util.Date;

public class Attempt {

    private final Date timestamp;
    private final int score;

    public Attempt(int score, Date timestamp) {
        this.score = score;
        this.timestamp = timestamp;
    }

    public int getScore() {
        return score;
    }
}
