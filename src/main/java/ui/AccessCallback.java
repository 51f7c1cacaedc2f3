package ui;

/**
 * Told whether the access check let the user in.
 */
public interface AccessCallback {
    /**
     * False means the check refused the user.
     */
    void onResult(boolean allowed);
}
