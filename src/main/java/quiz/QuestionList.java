/*
 * Question list whose question numbers are 1-based positions.
 */
package quiz;

import java.util.ArrayList;

public class QuestionList extends ArrayList {

    public QuestionList() {
        super();
    }

    public Question addQuestion(String text) {
        Question question = new Question(text);
        add(question);
        // Numbering after the add makes the first question 1, the second 2, and so on.
        question.setNumber(this.size());
        return question;
    }

    public Question getQuestion(int number) {
        if (number <= this.size()) {
            return (Question) get(number - 1);
        }
        return null;
    }
}
