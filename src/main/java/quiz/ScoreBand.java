package quiz;

/**
 * A commentary shown on the score page for scores from min to max, both included.
 */
public class ScoreBand {

    private final String commentary;
    private final int min;
    private final int max;

    public ScoreBand(String commentary, int min, int max) {
        this.commentary = commentary;
        this.min = min;
        this.max = max;
    }

    public String getCommentary() {
        return commentary;
    }

    public boolean includes(int score) {
        // Both ends are included, e.g. 5 to 8 includes 5 and 8. A min above max matches no score.
        return score >= min && score <= max;
    }
}
