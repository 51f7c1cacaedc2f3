/*
 * Keeps a quiz's past attempts and finds their best score.
 */
package quiz;

import java.util.ArrayList;

public class AttemptList extends ArrayList {

    public AttemptList() {
        super();
    }

    public int getHighestScore() {
        // Starting at zero makes an empty list, or one with only negative scores, yield 0.
        int score = 0;
        for (Object attempt : this) {
            if (((Attempt)attempt).getScore() > score) score = ((Attempt)attempt).getScore();
        }
        return score;
    }
}
