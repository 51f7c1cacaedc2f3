/*
 * An untyped list whose elements are Answer objects when filled through addAnswer. The hasAny
 * scans stop at the first match and return false on an empty list.
 */
package quiz;

import java.util.ArrayList;

public class AnswerList extends ArrayList {

    /**
     * Returns the new answer so callers can still set its media fields.
     */
    public Answer addAnswer(String text, boolean correct){
        Answer answer = new Answer(text, correct);
        add(answer);
        return answer;
    }

    public boolean hasAnyCaption() {
        for (Object answer : this) {
            if (((Answer) answer).hasCaption()) return true;
        }
        return false;
    }

    public boolean hasAnyImage() {
        for (Object answer : this) {
            if (((Answer) answer).hasImageUrl()) return true;
        }
        return false;
    }

    public boolean hasAnyPicture() {
        for (Object answer : this) {
            if (((Answer) answer).hasPictureUrl()) return true;
        }
        return false;
    }
}
