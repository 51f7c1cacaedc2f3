package upload;

import app.audio.SettingList;
import app.onboarding.OnboardingScreen;

import java.util.ArrayList;

/**
 * The onboarding screens of the app definition, in file order, with the onboarding features.
 */
public class UploadQueue extends ArrayList<OnboardingScreen> {
    /**
     * Final, so there is one features list per queue for its whole life.
     */
    private final SettingList features = new SettingList();

    public SettingList getFeatures() {
        return features;
    }

    /**
     * Appends at the end, keeping file order, and returns the new screen for the caller to fill.
     */
    public OnboardingScreen addScreen() {
        OnboardingScreen screen = new OnboardingScreen();
        add(screen);
        return screen;
    }
}
