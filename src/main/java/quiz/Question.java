/*
 * Models one quiz question and its answer list, sorting incoming strings by type. Content, answers
 * and explanations that MediaType recognises as files go into URL fields rather than text.
 * Rendering reads getColumns for the answer-grid width and uses the explanation lookups, which
 * fall back from an answer's own caption or image to the question-wide value.
 * Quiz.prepareQuestions resets the answered and shown flags, and Quiz reads them to count
 * progress.
 */
package quiz;

import app.audio.MediaType;

import app.html.StringUtils;

public class Question {

    private String text;
    private String imageUrl;
    private String audioUrl;
    private String explanation;
    private String explanationUrl;
    private final AnswerList answers;
    private int number;
    /**
     * Zero means no explicit column count, so getColumns computes one from the content.
     */
    private int columns = 0;

    private boolean answered = false;
    private boolean shown = false;

    public Question(String text) {
        setContent(text);
        this.answers = new AnswerList();
    }

    public void setExplanationUrl(String explanationUrl) {
        this.explanationUrl = explanationUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Null content leaves every field untouched. The image test runs before the general media
     * test, so a string both accept becomes the image URL; anything else is stored trimmed as
     * text.
     */
    public void setContent(String content) {
        if (content != null) {
            String s = content.trim();
            if (MediaType.isImageFile(s)) {
                this.setImageUrl(s);
            } else if (MediaType.isMediaFile(s)) {
                this.setAudioUrl(s);
            } else {
                this.setText(s);
            }
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Picture and audio answers get empty text and are identified by their URL. Unlike setContent,
     * the string here is not trimmed before testing.
     */
    public Answer addAnswer(String text, boolean correct) {
        if (MediaType.isImageFile(text)) {
            Answer answer = answers.addAnswer("", correct);
            answer.setPictureUrl(text);
            return answer;
        } else if (MediaType.isMediaFile(text)) {
            Answer answer = answers.addAnswer("", correct);
            answer.setAudioUrl(text);
            return answer;
        }
        return answers.addAnswer(text, correct);
    }

    public AnswerList getAnswers() {
        return answers;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /**
     * With no explicit setting, two columns are used when the question has an image and more than
     * two answers, or when any answer is a picture. For example, an image question with four text
     * answers gives 2, and with two text answers gives 1.
     */
    public int getColumns() {
        if (columns == 0) {
            if ((hasImageUrl() && getAnswers().size() > 2) || getAnswers().hasAnyPicture()) {
                return 2;
            } else {
                return 1;
            }
        }
        return columns;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * A null answer, or one without a caption, falls back to the question's own explanation, which
     * may itself be null.
     */
    public String getAnswerExplanation(Answer answer) {
        String explanation = null;
        if (answer != null) {
            explanation = answer.getCaption();
        }
        if (StringUtils.isEmpty(explanation)) {
            return getExplanation();
        }
        return explanation;
    }

    public String getExplanationUrl() {
        return explanationUrl;
    }

    public String getAnswerExplanationUrl(Answer answer) {
        String explanationUrl = answer.getImageUrl();
        if (StringUtils.isEmpty(explanationUrl)) {
            return getExplanationUrl();
        }
        return explanationUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Returns the first answer flagged correct, or null if none is; later correct answers are
     * ignored.
     */
    public Answer getCorrectAnswer() {
        for (Object obj : this.answers) {
            Answer a = (Answer) obj;
            if (a.isCorrect()) {
                return a;
            }
        }
        return null;
    }

    public int getCorrectIndex() {
        Answer a = getCorrectAnswer();
        if (a != null) {
            // indexOf reflects the current order, so the index changes after prepareQuestions
            // shuffles the answers.
            return answers.indexOf(a);
        }
        return -1;
    }

    public String getText() {
        return text;
    }

    public boolean hasAnswers() {
        return !answers.isEmpty();
    }

    public boolean hasAnyAnswerAudio() {
        // Starts from the question's own audio, so the result is true even when no answer has
        // audio.
        boolean hasAnyAnswerAudio = (hasAudioUrl());
        for (Object object : getAnswers()) {
            if (((Answer) object).hasAudioUrl()) {
                hasAnyAnswerAudio = true;
                break;
            }
        }
        return hasAnyAnswerAudio;
    }

    public boolean hasAudioUrl() {
        return StringUtils.isNotEmpty(audioUrl);
    }

    public boolean hasExplanation() {
        return StringUtils.isNotEmpty(explanation);
    }

    public boolean hasImageUrl() {
        return StringUtils.isNotEmpty(imageUrl);
    }

    public boolean hasText() {
        return StringUtils.isNotEmpty(text);
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isShown() {
        return shown;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setExplanation(String explanation) {
        // A media-file explanation is stored as the explanation URL and leaves the text
        // explanation unchanged.
        if (MediaType.isMediaFile(explanation)) {
            setExplanationUrl(explanation);
        } else {
            this.explanation = explanation;
        }
    }
}
