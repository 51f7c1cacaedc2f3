/*
 * Holds the content of one onboarding screen in containers created with the object and never
 * replaced: four text bundles, a feature list and an image list. The getters return these live
 * objects, so callers fill the screen by changing what they get back.
 */
package app.onboarding;

import app.audio.BundleItem;
import app.audio.SettingList;

import java.util.ArrayList;
import java.util.List;

/**
 * One onboarding screen: the titles above and below its image, its images and its features.
 */
public class OnboardingScreen {
    private final BundleItem topTitle = new BundleItem();
    private final BundleItem topSubtitle = new BundleItem();
    private final BundleItem bottomTitle = new BundleItem();
    private final BundleItem bottomSubtitle = new BundleItem();
    private final SettingList features = new SettingList();
    private final List<OnboardingScreenImage> images = new ArrayList<>();

    public BundleItem getTopTitle() {
        return topTitle;
    }

    public BundleItem getTopSubtitle() {
        return topSubtitle;
    }

    public BundleItem getBottomTitle() {
        return bottomTitle;
    }

    public BundleItem getBottomSubtitle() {
        return bottomSubtitle;
    }

    public SettingList getFeatures() {
        return features;
    }

    public List<OnboardingScreenImage> getImages() {
        return images;
    }

    /**
     * Creates an empty image, appends it so images keep the order of calls, and returns it for the
     * caller to fill in.
     */
    public OnboardingScreenImage addImage() {
        OnboardingScreenImage image = new OnboardingScreenImage();
        images.add(image);
        return image;
    }
}
