/*
 * Holds the state of one quiz: its questions, score commentaries, settings, sounds and recorded
 * attempts. Settings drive behaviour through string keys. The constructor writes the shuffle and
 * auto-advance defaults, and access type, access-after and pass-mark are read back with fallbacks.
 * prepareQuestions renumbers, resets and shuffles the questions before a session. The shown flags
 * it clears are what countAnswered later totals, and isPassed compares the best attempt against
 * the pass mark.
 */
package quiz;

import app.audio.SettingList;

import app.html.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Quiz {

    private final SettingList settings;
    private final List correctSounds;
    private final List wrongSounds;
    private final QuestionList questions;
    private final ScoreCommentaries scoreCommentaries;
    private final AttemptList attempts;
    private boolean finished = false;

    public Quiz() {
        this.questions = new QuestionList();
        this.scoreCommentaries = new ScoreCommentaries();
        this.settings = new SettingList();
        this.correctSounds = new ArrayList();
        this.wrongSounds = new ArrayList();
        this.attempts = new AttemptList();
        // Defaults are written only after settings exists, so later reads of these keys find
        // values.
        this.setDefaultSettings();
    }

    /**
     * A string that cannot be parsed yields null rather than an exception.
     */
    public static Date parseDate(String sDate) {
        try {
            return getDateFormat().parse(sDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance, which keeps parse
     * state, is shared between threads.
     */
    public static SimpleDateFormat getDateFormat(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private void setDefaultSettings(){
        settings.setBoolean("shuffle-questions", false);
        settings.setBoolean("auto-advance", false);
        settings.setInt("auto-advance-delay", 2000);
    }

    public boolean isFinished(){
        return finished;
    }

    public void setPassMark(String passMark){
        getSettings().setString("pass-mark", passMark);
    }

    public void setFinished(boolean finished){
        this.finished = finished;
    }

    public Question addQuestion(String text){
        return questions.addQuestion(text);
    }

    public void addAttempt(int score, Date timestamp){
        Attempt attempt = new Attempt(score, timestamp);
        attempts.add(attempt);
    }

    /**
     * Clears only questions and commentaries; settings, sounds and attempts remain.
     */
    public void clearContent(){
        questions.clear();
        scoreCommentaries.clear();
    }

    public String getAccessAfter(){
        return this.settings.getString("access-after", "");
    }

    public AccessType getAccessType(){
        // A missing access-type setting reads as the default value; a stored string that matches
        // no constant yields null.
        return AccessType.fromValue((this.settings.getString("access-type", AccessType.DEFAULT.getValue())));
    }

    /**
     * Picks uniformly at random from the configured sounds. When none are configured it falls back
     * to a one-item built-in list, so the choice is never made from an empty list.
     */
    public String pickSound(final boolean correct){
        Random rnd = new Random();
        if(correct){
            final List choices = hasCorrectSounds() ? getCorrectSounds() : new ArrayList<String>() {{
                add("quiz-right-answer.mp3");
            }};
            return (String) choices.get(rnd.nextInt(choices.size()));
        } else {
            final List choices = hasWrongSounds() ? getWrongSounds() : new ArrayList<String>() {{
                add("quiz-wrong-answer.mp3");
            }};
            return (String) choices.get(rnd.nextInt(choices.size()));
        }
    }

    public ScoreCommentaries getScoreCommentaries() {
        return scoreCommentaries;
    }

    /**
     * Counts questions marked shown, not those marked answered; renderScore uses this count as the
     * score.
     */
    public int countAnswered(){
        int count = 0;
        for (Object question : getQuestions()) {
            if (((Question) question).isShown()) count++;
        }
        return count;
    }

    public SettingList getSettings() {
        return settings;
    }

    public int getBestScore() {
        return attempts.getHighestScore();
    }

    public String getPassMark() {
        return getSettings().getString("pass-mark", "");
    }

    public Question getQuestion(int questionNumber) {
        return questions.getQuestion(questionNumber);
    }

    public QuestionList getQuestions() {
        return questions;
    }

    public List getCorrectSounds() {
        return correctSounds;
    }

    public List getWrongSounds() {
        return wrongSounds;
    }

    public boolean hasPassMark() {
        return StringUtils.isNotEmpty(getPassMark());
    }

    public boolean hasCorrectSounds() {
        return !correctSounds.isEmpty();
    }

    public boolean hasAttempts() {
        return !attempts.isEmpty();
    }

    public boolean hasWrongSounds() {
        return !wrongSounds.isEmpty();
    }

    public void prepareQuestions() {
        // Shuffling happens before numbering, so the numbers follow the new order starting at 1.
        if (this.getSettings().isTrue("shuffle-questions"))
            Collections.shuffle(getQuestions());
        int questionNumber = 1;
        for (Object q : getQuestions()) {
            Question question = (Question) q;
            question.setNumber(questionNumber++);
            question.setAnswered(false);
            question.setShown(false);
            // Answer order is shuffled for every question, whatever the shuffle-questions setting.
            Collections.shuffle(question.getAnswers());
        }
    }

    public boolean allAnswered() {
        int count = 0;
        for (Object question : getQuestions()) {
            if (((Question) question).isAnswered()) count++;
        }
        // True for an empty question list, since a count of zero equals a size of zero.
        return (count == getQuestions().size());
    }

    public boolean isLastQuestion(Question question) {
        // Compares by list position. With an empty list, a question that is not found gives -1,
        // which equals size minus one.
        return getQuestions().indexOf(question) == getQuestions().size() - 1;
    }

    public boolean isPassed() {
        if (hasAttempts()) {
            if (hasPassMark()) {
                String mark = getPassMark();
                // A mark ending in "%" is a percentage of the question count, otherwise an
                // absolute score.
                int amount = StringUtils.parseInt(mark);
                if (mark.endsWith("%")) {
                    // Integer arithmetic rounds the threshold down: a mark of "75%" on 10
                    // questions gives 10 * 75 / 100 = 7.
                    return getBestScore() >= (getQuestions().size() * amount / 100);
                } else {
                    return getBestScore() >= amount;
                }
            }
            // Without a pass mark, half the question count, rounded down, is required: 7 questions
            // need 3.
            return getBestScore() >= (getQuestions().size() / 2);
        }
        return false;
    }
}
