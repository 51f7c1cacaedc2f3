package quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Document;
import app.settings.AppConfig;
import collection.BookCollectionReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class QuizPageRendererTest {

    private static BibleSession loadSample() throws IOException {
        BibleSession session = new BibleSession(AppConfig.SAB);
        BookCollectionReader reader = new BookCollectionReader();
        reader.setSession(session);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.xml")) {
            reader.parseStream(in);
        }
        reader.finishParsing();
        return session;
    }

    /**
     * A one-question quiz on 3 John, filled through the quiz model as a quiz book would be, then
     * prepared for a run.
     */
    private static Quiz addQuiz(BookDocument book) {
        Quiz quiz = book.getAnnotations();
        Question question = quiz.addQuestion("Who is the letter written to ?");
        question.addAnswer("Gaius", true);
        question.addAnswer("Diotrephes", false);
        quiz.getSettings().setString("score-page-message-before", "You got");
        quiz.getSettings().setString("score-page-message-after", "of %n% right");
        quiz.getScoreCommentaries().addBand("Well done!", 1, 1);
        quiz.prepareQuestions();
        return quiz;
    }

    @Test
    public void questionPageThenScorePage() throws IOException {
        BibleSession session = loadSample();
        Document web = session.findBookByCode("C01");
        BookDocument letter = web.findEntry("3JN");
        Quiz quiz = addQuiz(letter);
        Question question = quiz.getQuestion(1);
        QuizPageRenderer renderer = new QuizPageRenderer(session, web, letter);

        String page = renderer.renderQuestion(question);

        assertTrue(page.contains("<div class=\"quiz-question-number\">1</div>"));
        assertTrue(page.contains("<div class=\"quiz-question\">Who is the letter written to&nbsp;?</div>"));
        assertTrue(page.contains(">Gaius</div>"));
        assertTrue(page.contains(">Diotrephes</div>"));
        assertTrue(page.contains("window.location.href = 'Q-ANSWER-0'"));
        assertTrue(page.contains("window.location.href = 'Q-ANSWER-1'"));
        assertTrue(page.contains("onClick=\"window.location.href = 'Q-NEXT'\""));

        question.setShown(true);
        String score = renderer.renderScore();

        assertTrue(score.contains("<div class=\"quiz-score-before\">You got</div>"));
        assertTrue(score.contains("<span class=\"quiz-score\">1</span>"));
        assertTrue(score.contains("<div class=\"quiz-score-after\">of 1 right</div>"));
        assertTrue(score.contains("<div class=\"quiz-score-commentary\">Well done!</div>"));
    }

    @Test
    public void aPassMarkInPercentIsAShareOfTheQuestions() throws IOException {
        Quiz quiz = addQuiz(loadSample().findBookByCode("C01").findEntry("3JN"));
        quiz.addQuestion("Who is the elder?").addAnswer("John", true);
        quiz.setPassMark("50%");

        quiz.addAttempt(0, new Date());
        assertFalse(quiz.isPassed());
        quiz.addAttempt(1, new Date());
        assertTrue(quiz.isPassed());
    }
}
