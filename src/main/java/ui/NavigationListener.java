package ui;

/**
 * The host of the app's screens, told when a screen asks to move or to be refreshed.
 */
public interface NavigationListener {
    void onBackPressedAction();

    /**
     * The index is passed as an int with no range fixed here.
     */
    void onIndexChanged(int index);

    void onTabClicked(int index);

    void onUpdateRequested();

    void onAccessChanged(String id);
}
