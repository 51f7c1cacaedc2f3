/*
 * Holds one answer choice: fixed text and correctness, plus optional caption, picture, image and
 * audio URLs set afterwards. The has methods report which optional parts are present so renderers
 * can pick a layout. setCaption sends a caption that MediaType reports as a media file into the
 * image URL instead of the caption.
 */
package quiz;

import app.audio.MediaType;

import app.html.StringUtils;

public class Answer {

    private final String text;
    private String caption;
    private String pictureUrl;
    private String imageUrl;
    private String audioUrl;
    private final boolean correct;

    public Answer(String text, boolean correct) {
        this.text = text;
        this.correct = correct;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getCaption() {
        return caption;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getText() {
        return text;
    }

    public boolean hasAudioUrl() {
        return StringUtils.isNotEmpty(audioUrl);
    }

    public boolean hasCaption() {
        return StringUtils.isNotEmpty(caption);
    }

    public boolean hasImageUrl() {
        return StringUtils.isNotEmpty(imageUrl);
    }

    public boolean hasPictureUrl() {
        return StringUtils.isNotEmpty(pictureUrl);
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    /**
     * A media-file caption never reaches the caption field, so hasCaption stays false for it. The
     * value surfaces through getImageUrl, which Question.getAnswerExplanationUrl reads.
     */
    public void setCaption(String caption) {
        if (MediaType.isMediaFile(caption)) {
            setImageUrl(caption);
        } else {
            this.caption = caption;
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }
}
