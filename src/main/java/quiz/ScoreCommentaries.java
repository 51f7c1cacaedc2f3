/*
 * Holds score bands, each a commentary with a min and a max. getCommentary returns the first band,
 * in insertion order, whose includes accepts the score, or null when none does.
 */
package quiz;

import java.util.ArrayList;

public class ScoreCommentaries extends ArrayList {

    public ScoreCommentaries() {
        super();
    }

    public void addBand(String commentary, int min, int max) {
        this.add(new ScoreBand(commentary, min, max));
    }

    public String getCommentary(int score) {
        for (Object band : this) {
            if (((ScoreBand) band).includes(score)) {
                return ((ScoreBand) band).getCommentary();
            }
        }
        return null;
    }
}
