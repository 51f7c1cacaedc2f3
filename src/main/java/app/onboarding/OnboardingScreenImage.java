package app.onboarding;

import app.audio.IconSpec;

/**
 * The image of an onboarding screen for one language; with no language it serves every language.
 */
public class OnboardingScreenImage {
    /**
     * Final and created here, so getImage never returns null; it is filled in place.
     */
    private final IconSpec image = new IconSpec();
    private String language;

    public IconSpec getImage() {
        return image;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
