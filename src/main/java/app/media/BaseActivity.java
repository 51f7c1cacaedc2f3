/*
 * Serves as the shared base for the app's screens: it wires a navigation drawer and an
 * edge-to-edge toolbar, shows one message dialog at a time, gates entry behind a device-access
 * mode and swaps content fragments in one container. Navigation goes through showFragment, which
 * replaces the container's fragment, pushes a back-stack entry and records a numeric screen code
 * that the gate screens and hooks read. Access checks read the config from the settings holder,
 * which must be set through setAppHolder before most methods run, and read device ids from the app
 * context's section. Access codes are derived from a device id by one of four encodings chosen in
 * settings. Permission results that arrive while the app is in the background are queued in the
 * app context and replayed in onResume. The content view, container id and hooks return null, 0 or
 * do nothing here.
 */
package app.media;

import app.calculator.AccessCodeDialog;
import app.calculator.AudioBaseFragment;
import app.calculator.CalculatorFragment;
import fragments.DocumentFragment;
import fragments.FontChooserDialog;
import fragments.MessageCallback;
import fragments.MessageCallbackDefaults;
import fragments.MessageDialog;
import fragments.MessageInfo;
import fragments.PinEntryFragment;
import app.calculator.PlaceholderFragment;
import fragments.SettingsFragment;
import fragments.SettingsListFragment;
import fragments.ShareFragment;
import fragments.TimeSettingsFragment;
import fragments.UserAccessFragment;
import fragments.UsersListFragment;

import account.AccountFragment;
import account.ChangePasswordFragment;
import account.ChangeProfileFragment;
import account.DeleteAccountFragment;
import account.EnterPasswordFragment;
import account.LoginFragment;
import account.SignInFragment;
import account.SignUpFragment;

import app.audio.AccessSettings;
import app.audio.BundleItem;
import app.audio.DeviceAccessMode;
import app.audio.DialogButton;
import app.audio.IconSpec;
import app.audio.LicenseInfo;
import app.audio.NamedEntry;
import app.audio.PreferenceStore;
import app.audio.ReminderPolicy;
import app.audio.TextDirection2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.feed.Feed;
import app.feed.FeedItem;

import com.google.android.material.navigation.NavigationView;

import app.html.DateUtils;
import app.html.StringUtils;
import app.html.TagStack;
import app.html.Translator;
import app.settings.ConfigStore;
import app.settings.ProjectSettingsBase;
import app.documents.Document;
import app.input.EditorHelper;
import fonts.FontInfo;
import fonts.FontItem;
import fonts.FontPicker;
import fonts.FontUtils;
import app.language.LanguageInfo;
import app.menu.MenuConfig;
import app.reader.R;
import app.media.compose.PlaybackController;
import app.field.StyleRule;
import ui.AccessCallback;
import ui.ClickCallback;
import ui.CustomTypefaceSpan;
import ui.LoadingDialog;
import ui.NavigationListener;
import ui.OwnerHost;
import util.StringCipher;
import app.media2.ViewUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import feedview.FeedFragment;

/**
 * Base activity with drawer, toolbar, message dialogs, device access checks
 * and fragment navigation.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements OwnerHost, FontPicker.Listener,
                   NavigationListener, PinEntryFragment.Listener, CalculatorFragment.ResultListener,
                   AccountFragment.AccountListener {
    /**
     * Settings holder set through setAppHolder; until then getAppConfig returns null, but
     * getPrefs, getAccessConfig and the show-settings methods dereference it and would throw, so
     * it must be set before those run.
     */
    private ProjectSettingsBase appHolder = null;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * Tracks the visibility last requested through showActionBar and hideActionBar, which can
     * differ from isActionBarShowing, which asks the bar itself.
     */
    private boolean actionBarVisible = true;
    /**
     * Created by resetContent and dismissed by dismissDialog, which both gate screens call before
     * adding their fragment.
     */
    private LoadingDialog loadingDialog;
    /**
     * Grows by one for every showFragment call, so back-stack entries are named "tr-1", "tr-2" and
     * so on; transactionTag reads it without changing it.
     */
    private int transactionCounter = 0;
    /**
     * Screen code: 0 for none, 4 share, 5 calculator, 8 document, 9 feed, 22 add user and 24
     * registration, as set by the show methods below; each back-stack change resets it to 0.
     */
    private int currentScreen = 0;
    /**
     * Guards ensureContentView so setContentView runs once, even when both gate screens are shown.
     */
    private boolean contentSet = false;
    /**
     * Callback from the last checkAccess call, kept so that a granted request with code 200 can
     * run the same check again with it.
     */
    private AccessCallback permissionCallback;
    /** Return true to consume back presses instead of passing them on. */
    protected boolean isBackBlocked() { return false; }
    /**
     * Asks the live action bar; false when no support action bar is set.
     */
    protected boolean isActionBarShowing() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }
    private void setupBackHandler() {
        // Enabled from the start, so this callback sits in front of the default back handling for
        // the activity's lifetime.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When blocked, the press is consumed and nothing else happens.
                if (!isBackBlocked()) {
                    // The callback disables itself before dispatching again, so the dispatcher
                    // skips it and runs the next handler, such as a fragment pop or finishing;
                    // while enabled, dispatching again would call this same method without end.
                    // The finally block re-enables it even if the next handler throws.
                    setEnabled(false);
                    try {
                        getOnBackPressedDispatcher().onBackPressed();
                    } finally {
                        setEnabled(true);
                    }
                }
            }
        };
        // Bound to this activity's lifecycle, so it is removed when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
        // Any push or pop clears the screen code before the hook runs; updateCurrentScreen derives
        // the code again from the container's fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            setCurrentScreen(0);
            onBackStackChanged();
        });
    }
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View f = super.onCreateView(parent, name, context, attrs);
        return f;
    }
    public boolean isActionBarVisible() {
        return actionBarVisible;
    }
    protected void setActionBarVisible(boolean visible) {
        this.actionBarVisible = visible;
    }
    /**
     * Lays the window over the status bar and past screen limits and removes the flag that would
     * hold it out of fullscreen; disableFullscreen undoes the same three flags.
     */
    public void enableFullscreen() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    public void disableFullscreen() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    public boolean isNotFullscreen() {
        Window window = getWindow();
        // Tests only FLAG_FULLSCREEN, so the other two flags set by enableFullscreen do not affect
        // the answer.
        boolean isNotFullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        return isNotFullScreen;
    }
    protected void setSecureWindow() {
        Window window = getWindow();
        if (window != null) {
            // setFlags with the same value as mask turns only FLAG_SECURE on, which keeps the
            // window out of screenshots and non-secure displays, and leaves the other flags as
            // they are.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }
    }
    protected void updateKeepScreenOn() {
        // Reads the app-state store from the settings holder, false when unset; the flag is not
        // updated on its own, so this must run again after the setting changes.
        if (getPrefs().getBoolean("keep-screen-on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    public void goBack() {
        // Goes through the dispatcher so the callback installed in setupBackHandler, and with it
        // isBackBlocked, is honoured.
        getOnBackPressedDispatcher().onBackPressed();
    }
    @Override
    public void onBackPressedAction() {
        goBack();
    }
    @Override
    public void onBackPressed() {
        // Routes the legacy entry point through the dispatcher as well, so both paths obey
        // isBackBlocked.
        getOnBackPressedDispatcher().onBackPressed();
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must follow super.onCreate so the dispatcher and fragment manager exist.
        setupBackHandler();
    }
    @Override
    protected void onResume() {
        super.onResume();
        AppContext context = appContext();
        // Marks the app as foreground before replaying queued results, so handlers that show
        // messages are not dropped by the foreground check in showMessage.
        context.onActivityResumed();
        if (context.hasPendingGrant()) {
            // The code is read before it is consumed; each queued result is delivered once, a
            // grant first and then a denial.
            int request = context.pendingGrantCode();
            context.consumeGrant();
            onPermissionGranted(request);
        }
        if (context.hasPendingDenial()) {
            int request = context.pendingDenialCode();
            context.consumeDenial();
            onPermissionDenied(request);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // After this the app counts as background, so showMessage ignores calls and permission
        // results are queued.
        appContext().onActivityPaused();
    }

    public void showSystemUi() {
        View v = getWindow().getDecorView();
        // Clears only the immersive and hide-navigation bits and keeps any other system-UI flags;
        // hideSystemUi sets the same two bits.
        int flags = v.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        v.setSystemUiVisibility(flags);
    }
    public void hideSystemUi() {
        View v = getWindow().getDecorView();
        int flags = v.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        v.setSystemUiVisibility(flags);
    }

    public void setNavigationBarColor(int color) {
        Window window = getWindow();
        // From API 35 the window is edge-to-edge and the bar colour setter has no effect, so the
        // colour is set only below that; from API 29 the system contrast scrim is turned off so
        // the chosen colour is not overlaid.
        if (Build.VERSION.SDK_INT < 35) window.setNavigationBarColor(color);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }
        // Luminance above 0.5 counts as a light bar and asks for dark icons: white, at 1.0, gives
        // dark icons and black, at 0.0, gives light ones.
        boolean isLight = ColorUtils.calculateLuminance(color) > 0.5;
        WindowCompat.getInsetsController(window, window.getDecorView())
                .setAppearanceLightNavigationBars(isLight);
    }
    public boolean isActivityDestroyed() {
        return isDestroyed();
    }

    public void displayMessage(MessageInfo info) {
        showMessage(info);
    }

    public void dismissMessage() {
        if (!isActivityDestroyed()) {
            // Pending transactions are run first, so a message dialog shown just before this call
            // can be found and dismissed; a screen that closes dismisses its message while the
            // fragment manager is already running them.
            try {
                getSupportFragmentManager().executePendingTransactions();
            } catch (IllegalStateException running) {
                // the message shown earlier is found below
            }
            // Only the dialog tagged "Fragment-Message" is dismissed; state loss is allowed so
            // this also works after the state was saved.
            DialogFragment fragment = getMessageFragment();
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    public void updateMessageProgress(int value) {
        // The dialog is looked up on the calling thread and its progress is set on the UI thread,
        // so this may be called from a worker thread.
        MessageDialog fragment = getMessageFragment();
        if (fragment != null) {
            runOnUiThread(() -> { fragment.setProgress(value); });
        }
    }

    protected void showSignUp() {
        // showFragment already records the screen code from the fragment; the hook runs at once,
        // before the asynchronous commit has executed.
        showFragment(SignUpFragment.newInstance(), "Fragment-Account-Sign-Up");
        onBackStackChanged();
    }

    protected void showSignIn() {
        showFragment(SignInFragment.newInstance(), "Fragment-Account-Sign-In");
        onBackStackChanged();
    }
    protected void showLogin() {
        showFragment(LoginFragment.newInstance(), "Fragment-Account-Login");
        onBackStackChanged();
    }
    protected void showChangePassword() {
        showFragment(ChangePasswordFragment.newInstance(), "Fragment-Account-Change-Password");
        onBackStackChanged();
    }
    @Override
    public void onSignIn() {
        showSignIn();
    }
    @Override
    public void onSignUp() {
        showSignUp();
    }
    @Override
    public void onDeleteRequested() {
        showFragment(DeleteAccountFragment.newInstance(), "Fragment-Account-Delete");
        onBackStackChanged();
    }
    @Override
    public void onChangePassword() {
        showChangePassword();
    }
    @Override
    public void onChangeProfile() {
        showFragment(ChangeProfileFragment.newInstance(), "Fragment-Account-Change-Profile");
        onBackStackChanged();
    }
    @Override
    public void onEnterPassword(String email, String code) {
        // Mode 1 is passed to the password screen together with the e-mail and the code.
        showFragment(EnterPasswordFragment.newInstance(1, email, code), "Fragment-Account-Enter-Password");
        onBackStackChanged();
    }
    @Override
    public void onNoticeShown(String id, String message) {
        // nothing (placeholder)
    }
    @Override
    public void onCloseRequested() {
        // Closes the whole activity, not just the top fragment.
        finish();
    }
    @Override
    public void onPinAccepted(int mode) {
        // Mode 1 opens the add-user screen and mode 2 the users list; any other mode is ignored.
        // These are the modes passed by showPinScreen and showPinConfirm.
        if (mode != 1) {
            if (mode != 2) {
                return;
            }
            showUsersList();
            return;
        }
        showAddUser();
    }
    @Override
    public void onAccessChanged(String id) {
        AccessSettings access = getAccessConfig();
        // Only a change for this device's id resets the screens; changes for other ids are
        // ignored.
        if (access != null && access.getDeviceId().equals(id)) {
            // The reset is posted to the main looper with a 400 ms delay, so it runs on the UI
            // thread after the current work has finished.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetContent();
                }
            }, 400L);
        }
    }
    @Override
    public void onSettingChanged(StyleRule setting) {
        // The list dialog is closed first, so the settings screen is in view when its row is
        // updated.
        hideSettingsList();
        // Does nothing when no fragment tagged "Fragment-Settings" exists.
        SettingsFragment fragment = getSettingsFragment();
        if (fragment != null) {
            fragment.updateSetting(setting);
            String key = setting.getTooltip();
            // The tooltip text serves as the key here; an interface-language change also runs the
            // back-stack hook.
            if (key != null && key.equals("interface-language")) {
                onBackStackChanged();
            }
        }
    }
    /**
     * Checks the license expiry and shows the license message or finishes the activity.
     *
     * @return false when an expired license stops the app, so nothing is to open behind its message
     */
    protected boolean checkStartDate() {
        // Config may be null, in which case no license applies and the method returns true.
        LicenseInfo licenseInfo = null;
        final ConfigStore config = getAppConfig();
        if (config != null) {
            licenseInfo = config.getLicense();
        }
        if (licenseInfo != null && licenseInfo.hasExpiry()) {
            // Today's calendar; it stays today when no stored date parses.
            Calendar startDate = Calendar.getInstance();
            startDate.set(Calendar.HOUR, 0);

            // update start date preference
            SharedPreferences prefs = getSharedPrefs();
            // The start date is written once, on the first run with an expiring license, in
            // yyyy-MM-dd form; later runs read it back.
            String startDateString = prefs.getString("start-date", "");

            DateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");

            if (StringUtils.hasText(startDateString)) {
                try  {
                    Date date = displayFormat.parse(startDateString);
                    if (date != null) {
                        startDate.setTime(date);
                    }
                } catch (ParseException e) {
                    // A stored date that fails to parse leaves today as the start date, and the
                    // bad value is not overwritten.
                    e.printStackTrace();
                }
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("start-date", displayFormat.format(startDate.getTime()));
                editor.apply();
            }

            // check if license is expired, display info or quit
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR, 0);

            // The license decides expiry from the stored start date and today.
            if (licenseInfo.isExpired(startDate, now)) {
                getMediaManagerForStartup().updateAudioPreference();

                // The OK handler reads the license again from the config and finishes only when it
                // is enabled.
                ClickCallback callback = new ClickCallback() { @Override public void onClick() {
                    if (getAppConfig().getLicense().isEnabled()) {
                        finish();
                    }
                } };
                // The shown flag lives in the config, so only the first expired launch gets the
                // message; later launches finish at once when the license is enabled and show
                // nothing otherwise.
                if (!config.isExpiryShown()) // show only first time
                {
                    config.setExpiryShown(true);
                    showMessageDialog("", licenseInfo.getMessage(), callback, false);
                } else {
                    if (licenseInfo.isEnabled()) {
                        finish();
                    }
                }
                // An enabled license gives false, as the activity is finishing or will on OK; a
                // disabled one gives true, so startup goes on with the message on top.
                return !licenseInfo.isEnabled();
            }
        }
        return true;
    }

    private boolean isRegistered() {
        // Any non-empty stored id counts as registered; its value is not checked further.
        String uuid = getSharedPrefs().getString("registered-user-id", "");
        if (StringUtils.hasText(uuid)) {
            Log.i("AB-Register", "User already registered");
            return true;
        }
        return false;
    }

    /**
     * Checks if the registration screen should be shown.
     *
     * @return true if it should be shown
     */
    private boolean shouldShowRegistration() {
        // check if user already registered
        if (isRegistered()) {
            return false;
        }

        // Without a skip date the user has never skipped, and the screen is shown.
        String dateString = getSharedPrefs().getString("registration-skip-date", "");
        int skipDays = 3; // remind in number of days

        if (StringUtils.hasText(dateString)) {
            // The policy comes from access settings and defaults to EVERY_TIME, which reaches the
            // default branch and so shows the screen at each launch.
            final String skipString = getAccessConfig().getSettings().getString("register-skip-action", ReminderPolicy.EVERY_TIME.getValue());

            if (StringUtils.hasText(skipString)) {
                // An unknown value gives null here and also ends in showing the screen.
                final ReminderPolicy skipAction = ReminderPolicy.fromValue(skipString);
                if (skipAction != null) {
                    switch (skipAction) {
                        case NEVER_AGAIN: {
                            // check skip status
                            return false;
                        }
                        case AFTER_DAYS: {
                            // check skip date
                            DateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                Date date = displayFormat.parse(dateString);
                                if (date != null) {
                                    // Whole days since the skip date are compared with
                                    // register-skip-days, default 3: a skip 2 days ago gives 2 >=
                                    // 3, false, so the screen stays hidden; at 3 days it shows
                                    // again.
                                    long difference = DateUtils.difference(date, DateUtils.now(), TimeUnit.DAYS);
                                    return difference >= getAccessConfig().getSettings().getIntOrDefault("register-skip-days", skipDays);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // A date that fails to parse breaks out of the switch and so shows the
                        // screen.
                        break;
                        default:
                            break;
                    }
                }

            }

        }
        return true;
    }

    protected int getCurrentScreen() {
        return currentScreen;
    }
    protected void setCurrentScreen(int value) {
        this.currentScreen = value;
    }

    protected String getTransactionPin() {
        // Read from the config's app state; "" when absent, which hasTransactionPin treats as no
        // PIN.
        return getAppConfig().getAppState().getString("transaction-pin", "");
    }

    protected boolean hasTransactionPin() {
        return StringUtils.hasText(getTransactionPin());
    }

    protected void showPinScreen() {
        // The PIN screen opens only on a device that passes checkDeviceAccess, that is, mode
        // CODE_REQUIRED with a registered device id.
        if (checkDeviceAccess()) {
            showPinFragment(1);
            onBackStackChanged();
        }
    }

    protected void showPinConfirm() {
        // Unlike showPinScreen, no device check runs before the confirm screen.
        showPinFragment(2);
        onBackStackChanged();
    }

    protected void showPinFragment(int mode) {
        showFragment(PinEntryFragment.newInstance(mode), "Fragment-PIN-Entry");
        // After the fragment is queued, the current transaction tag from the latest showFragment
        // is stored under "transaction-pin", so hasTransactionPin is true from then until
        // clearPin.
        getAppConfig().getAppState().putString("transaction-pin", transactionTag());
    }
    private String transactionTag() {
        // Reads the counter without changing it; nextTransactionTag increments first, so after the
        // first showFragment both give "tr-1".
        return "tr-" + transactionCounter;
    }
    private String nextTransactionTag() {
        transactionCounter++;
        return transactionTag();
    }
    protected void clearPin() {
        ConfigStore app = getAppConfig();
        if (app != null) {
            app.getAppState().remove("transaction-pin");
        }
    }

    protected boolean isNotSpecialScreen() {
        // Only the two gate screens count as special; every other code, 0 included, gives true.
        return getCurrentScreen() != 5 && getCurrentScreen() != 24; // calculator or registration
    }

    protected boolean hasAppConfig() {
        return getAppConfig() != null;
    }

    /**
     * Detects device access mode and performs necessary checks.
     */
    protected void checkAccess(AccessCallback callback) {
        // Without config nothing is checked and the callback is never called.
        ConfigStore config = getAppConfig();
        // Stored even when config is null, so a later grant of request 200 reuses it.
        permissionCallback = callback;
        if (config != null) {
            AccessSettings access = config.getStylesSet();
            DeviceAccessMode deviceMode = access.getDeviceMode();
            boolean isAllowed = false;

            Section section = getAccessManager();
            PermissionHelper info = createAccessHelper();

            // A permission is asked for only when the settings need a code, the section needs a
            // check and the helper reports no access yet.
            boolean requestAccess = access.requiresCode() && section.requiresAccessCheck() && !section.isAllowed(info);
            if (requestAccess) {
                // explain permission request first
                ClickCallback clickCallback = new ClickCallback() { @Override public void onClick() {
                    getAccessManager().requestAccess(createAccessHelper());
                } };
                String explainText = access.getRegistry().getSectionValue("Access_Explain_Permission");
                // The explanation is shown first, and its OK button starts the request. The
                // callback is not called on this path; onPermissionGranted runs checkAccess again
                // with the stored callback when request 200 is granted.
                showMessageDialog(getAppHolder().getDefaultName(), explainText, clickCallback, false);
                return; // continues after the permission dialog response
            }

            switch (deviceMode) {
                case ANY_DEVICE:
                    // Any device passes without a further check.
                    isAllowed = true;
                    break;
                case RESTRICTED_DEVICES: {
                    // Allowed only if one of this device's ids is in the user store; otherwise a
                    // denial message finishes the activity on OK.
                    isAllowed = matchDeviceRegistration(access);
                    if (!isAllowed) {
                        showAccessDenied();
                    }
                }
                break;
                case CODE_REQUIRED:
                    // First the registered ids are tried, then a code saved from an earlier entry;
                    // with neither, the input dialog is shown and isAllowed stays false.
                    isAllowed = checkDeviceAccess();
                    if (!isAllowed) {
                        if (!section.hasDeviceIds()) {
                            // With no device ids there is nothing to derive a code from, so an
                            // error ends the activity on OK.
                            showErrorDialog("Device ID not found");
                        }
                        else {
                            String savedCode = getAccessCode();
                            boolean isValid = isValidAccessCode(savedCode);
                            if (isValid) {
                                isAllowed = true;
                            } else {
                                showAccessCodeInput();
                            }
                        }
                    }
                    break;
                case REGISTER:
                    // Already registered, skipped under NEVER_AGAIN, or skipped within the
                    // AFTER_DAYS window counts as allowed.
                    if (!shouldShowRegistration()) {
                        // already registered
                        isAllowed = true;
                    }
                    else {
                        showRegister();
                    }
                    break;
                case CALCULATOR:
                    // In this mode the calculator is always shown and isAllowed stays false, so
                    // the callback gets false while the calculator is up.
                    showCalculator(); // numbers only
                    break;
            }
            // Every mode reaches this call, often with false while a gate screen is shown; only
            // the permission-explanation path above returns before it.
            if (callback != null) {
                callback.onResult(isAllowed);
            }
        }
    }

    /**
     * Checks if current device is allowed to access The Activity.
     *
     * Applies hardware encrypted access code.
     * @return true if allowed
     */
    protected boolean checkDeviceAccess() {
        // Only mode CODE_REQUIRED can give true here; every other mode, and a missing config,
        // gives false.
        boolean isAllowed = false;
        ConfigStore app = getAppConfig();
        if (app != null) {
            AccessSettings access = app.getStylesSet();
            DeviceAccessMode deviceMode = access.getDeviceMode();

            switch (deviceMode) {
                case CODE_REQUIRED:
                    isAllowed = matchDeviceRegistration(access);
                    break;
            }
        }
        return isAllowed;
    }
    /**
     * Sets up the edge-to-edge window and the toolbar insets.
     */
    protected void setupToolbar(Toolbar toolbar)
    {
        Window window = getWindow();
        // Lets content draw behind the system bars; padding is then applied from the insets below.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // From API 35 the bars are transparent by default and these setters are ignored.
        if (Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        if (toolbar != null) {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), toolbar);
            // The check uses the bar background colour from config, black when unset or
            // unparseable, so by default the status bar gets light icons.
            controller.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(getBarBackgroundColor()) > 0.5); // dark icons for light bars

            ViewCompat.setOnApplyWindowInsetsListener(toolbar, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    // The system bar insets give the top padding under the status bar.
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    // Display cutout safety (rotation / orientation change)
                    DisplayCutoutCompat cutout = insets.getDisplayCutout();
                    int cutoutLeft  = (cutout != null) ? cutout.getSafeInsetLeft()  : 0;
                    int cutoutRight = (cutout != null) ? cutout.getSafeInsetRight() : 0;

                    // In landscape a cutout can be wider than the bar inset, and the larger wins:
                    // a bar inset of 0 and a cutout inset of 80 give 80 px of left padding. The
                    // bottom padding is kept as it was.
                    int leftPadding  = Math.max(bars.left, cutoutLeft);
                    int rightPadding = Math.max(bars.right, cutoutRight);

                    // Apply to toolbar
                    view.setPadding(
                            leftPadding,
                            bars.top,
                            rightPadding,
                            view.getPaddingBottom()
                    );

                    // Returning the insets unchanged lets other views, such as the drawer, receive
                    // them too.
                    return insets; // do not consume
                }
            });
        }
    }

    protected int getToolbarMinHeight() {
        // A fixed 56 dp converted to pixels for this display.
        return getDimen(56);
    }
    public int getActionBarHeight() {
        // Before layout the bar's height is 0, so the theme's actionBarSize is resolved instead;
        // if the theme lacks it, 0 is returned.
        int bar = getSupportActionBar().getHeight();
        if (bar == 0) { // alternative
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                bar = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }
        }
        return bar;
    }
    public void requestInsets() {
        // Only the toolbar passed to setSupportActionBar is re-inset; with none set, nothing
        // happens.
        if (toolbar != null) {
            toolbar.requestApplyInsets();
        }
    }
    public View getContentView() {
        // Returns null here; initDrawer looks its views up in this view and ensureContentView sets
        // it as the content.
        return null;
    }

    public PlaceholderFragment createSettingsFragment(int id, OwnerHost host) {
        // Returns null here, in which case showResizeKeyboard shows nothing.
        return null;
    }

    protected void resetDrawerIndicator() {
        if (drawerToggle != null) {
            // The toggle's own hamburger is turned off and the arrow for the current direction is
            // set as the home indicator.
            drawerToggle.setDrawerIndicatorEnabled(false);
            updateDrawerIndicator();
        }
    }
    protected void setupDrawerIndicator() {
        if (drawerToggle != null) {
            // Uses the menu icon tinted with the toolbar text colour in place of the toggle's
            // built-in drawable.
            drawerToggle.setDrawerIndicatorEnabled(false);
            Drawable indicator = ViewUtils.getTintedDrawable(this, R.drawable.ic_menu, getToolbarColorInt());
            drawerToggle.setHomeAsUpIndicator(indicator);
        }
    }

    protected Drawable getTintedDrawable(int icon, int color) {
        return ViewUtils.getTintedDrawable(this, icon, color);
    }

    /**
     * Updates left and right arrow based on RTL status.
     */
    protected void updateDrawerIndicator() {
        if (drawerToggle != null) {
            // In right-to-left layouts the back arrow points right; the icon is tinted with the
            // toolbar colour, white by default.
            int icon = isRightToLeft() ? R.drawable.ic_arrow_right : R.drawable.ic_arrow_left;
            Drawable indicator = getTintedDrawable(icon, getToolbarColorInt());
            drawerToggle.setHomeAsUpIndicator(indicator);
        }
    }

    /**
     * Called at the end of resetContent and after an access code is accepted.
     */
    protected void onContentReset() {

    }

    /**
     * Called after each gate screen's fragment has been committed.
     */
    protected void onAccessScreenShown() {

    }

    public int getScreenSizeClass() {
        return ViewUtils.screenSizeClass(this);
    }
    public int getScreenDensity() {
        return ViewUtils.screenDensity(this);
    }

    public boolean isTabletDevice() {
        return ViewUtils.isTablet(this);
    }

    public boolean isLandscapeDevice() {
        return ViewUtils.isLandscape(this);
    }

    public void showMessage(MessageInfo info) {
        // Messages are dropped, not queued, while the app is in the background or the activity is
        // closing.
        if (!appContext().isForeground() || isFinishing() || isActivityDestroyed()) {
            return;
        }
        if (info.shouldLog()) {
            // Line breaks become spaces so the log entry stays on one line, and a title is
            // prepended as "Title: text".
            String message = info.getText().replace('\n', ' ');
            if (info.hasTitle()) {
                message = info.getTitle() + ": " + message;
            }
            Log.i("AB-Message", message);
        }
        // add message fragment handles to activity
        MessageDialog dialog = getMessageFragment();

        // After the state is saved, showing a dialog would throw, so the message is dropped
        // instead. A live dialog is removed in the same transaction, so at most one message is up
        // at a time.
        if (!getSupportFragmentManager().isDestroyed() && !getSupportFragmentManager().isStateSaved()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (dialog != null) {
                ft.remove(dialog);
            }
            dialog = MessageDialog.newInstance(info);
            dialog.show(ft, "Fragment-Message");
        }
    }

    /**
     * Shows an info message as dialog.
     *
     * @param title the title
     * @param message the text
     */
    public void showInfoMessage(String title, String message) {
        showMessageDialog(title, message, null, true);
    }

    /**
     * Shows an error message as dialog.
     *
     * @param title the title
     * @param message the text
     */
    public void showErrorMessage(String title, String message) {
        showMessageDialog(title, message, null, false);
    }
    /**
     * Shows a simple message dialog.
     *
     * @param text the message
     */
    public void showPlainMessage(String text) {
        showMessageDialog("", text, null, false);
    }

    /**
     * Shows a simple message dialog with an OK button.
     *
     * @param title the title
     * @param text the message
     * @param callback optional click handler
     * @param shouldLog not applied to the message
     */
    public void showMessageDialog(String title, String text, ClickCallback callback, boolean shouldLog) {
        MessageInfo info = new MessageInfo(title, text);
        // Only an OK button is offered.
        info.setButtons(EnumSet.of(DialogButton.OK));

        // add button handler
        info.setCallback(new MessageCallback() {
            @Override
            public void onItemSelected(MessageDialog fragment, int index, boolean checked) {
                MessageCallbackDefaults.onItemSelected(this, fragment, index, checked);
            }

            @Override
            public void onButtonClicked(MessageDialog fragment, DialogButton button) {
                // The callback runs on any button click; without one, the click does nothing here.
                if (callback != null) {
                    callback.onClick();
                }
            }
        });
        showMessage(info);
    }

    /**
     * Called when user selects index from messages.
     *
     * @param index the selected index
     */
    protected void onCustomIndex(int index) {
        // override to handle custom indexes
    }
    protected String translate(String key) {
        // Both go to the shared Translator instance.
        return Translator.INSTANCE.translate(key);
    }
    protected String formatString(String key, Object... info) {
        return Translator.INSTANCE.format(key, info);
    }

    @NonNull
    protected TextStyler getTypefaceLoader() {
        // Shared singleton, used by loadFont.
        return TextStyler.INSTANCE;
    }


    protected AppContext appContext() {
        // Relies on the application object being an AppContext; the cast throws otherwise.
        return (AppContext) getApplicationContext();
    }


    public void showFontChooser(@NonNull FontItem item) {
        // The transaction is handed to show(), which commits it.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        FontChooserDialog fragment = FontChooserDialog.newInstance(item);
        // The chosen font comes back through onFontSelected.
        fragment.setListener(this);
        fragment.show(tx, "Fragment-Font-Chooser");
    }

    public void showSettingsList(@NonNull StyleRule setting, OwnerHost owner) {
        // Any open list is removed first, so two lists never stack.
        hideSettingsList();
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        // The dialog gets the setting's position in the preference screen, not the setting itself.
        int groupIndex = getAppHolder().getPreferenceScreen().indexOf(setting);
        SettingsListFragment fragment = SettingsListFragment.newInstance(groupIndex);
        fragment.setListener(owner);
        fragment.show(tx, "Fragment-Settings-List");
    }
    public void showTimeSettings(@NonNull StyleRule setting, OwnerHost owner) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        int tabIndex = getAppHolder().getPreferenceScreen().indexOf(setting);
        TimeSettingsFragment fragment = TimeSettingsFragment.newInstance(tabIndex);
        fragment.setListener(owner);
        fragment.show(tx, "Fragment-Settings-Time");
    }
    public void showResizeKeyboard(@NonNull StyleRule setting, OwnerHost owner) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        getStatusBarHeight();
        int tabIndex = getAppHolder().getPreferenceScreen().indexOf(setting);
        // Shown only when createSettingsFragment yields a fragment.
        PlaceholderFragment fragment = createSettingsFragment(tabIndex, owner);
        if (fragment != null) {
            fragment.setOwner(owner);
            fragment.show(tx, "Fragment-Settings-Resize-Keyboard");
        }
    }
    private boolean matchDeviceRegistration(AccessSettings access) {
        NamedEntry entry = null;
        boolean found = false;
        {   // get access entry
            Section section = getAccessManager();
            List<String> deviceIds = section.getDeviceIds();

            if (deviceIds != null && !deviceIds.isEmpty()) {
                // The first device id found in the user store wins; later ids are not checked.
                for (String deviceId : deviceIds) {
                    entry = access.getUserStore().findEntry(deviceId);
                    if (entry != null) {
                        found = true;
                        break;
                    }
                }
            }
        }
        if (entry != null) {
            // A match also sets the app's current user to the entry's name, on every check that
            // finds one.
            appContext().getUserDataStore().setCurrentUser(entry.getName());
        }
        return found;
    }

    /**
     * Returns the status bar height in pixels.
     */
    public int getStatusBarHeight() {
        Rect frame = new Rect();
        // The top of the visible frame is the status bar height when the window is laid out below
        // the bar.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int top = Math.max(frame.top, 0);
        // Edge-to-edge or fullscreen windows give 0, so the system dimension status_bar_height is
        // used; if that resource is missing, 0 is returned.
        if (top == 0) {
            int resources = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resources > 0) {
                top = getResources().getDimensionPixelSize(resources);
            }
        }
        return top;
    }
    @Override
    public void onFontChosen(FontItem item) {
        // request to open dialog
        showFontChooser(item);
    }

    @Override
    public void onFontSelected(FontInfo font) {
        // The font is applied first, then the setting with the font's key gets its family name and
        // goes through the normal change path.
        FontUtils.applyFont(this, font);
        StyleRule setting = getAppHolder().getPreferenceScreen().findByName(font.getKey());
        if (setting != null) {
            setting.setValue(font.getFamily());
            onSettingChanged(setting);
        }
    }

    private boolean openIntentUri(String url, String action) {
        boolean activated = false;
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            // Reached only if startActivity did not throw.
            activated = true;
        }
        catch (ActivityNotFoundException exception) {
            // no activity found for the intent
        }
        // False only when no app handles the intent; openFacebookLink relies on this to fall back.
        return activated;
    }
    protected boolean openUrlInBrowser(String url) {
        return openIntentUri(url, Intent.ACTION_VIEW);
    }

    protected void hideKeyboard() {
        int containerId = getContainerId();
        // The keyboard is hidden only when the container holds a fragment with a view; the window
        // token comes from that view.
        Fragment fragment = getSupportFragmentManager().findFragmentById(containerId);

        if (fragment != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = fragment.getView();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
    protected int getContainerId() {
        // 0 here; showFragment, showCalculator and showRegister place their fragments in this
        // container.
        return 0;
    }

    protected void openLink(String url) {
        if (StringUtils.hasText(url)) {
            if (!url.contains(":")) {
                url = "http://" + url;
            }
            openUrlInBrowser(url);
        }
    }
    protected TagStack getAppPreferences() {
        AppContext app = appContext();
        // Returns the app context's task queue, which showFeed uses to record feeds.
        return app.getTaskQueue();
    }
    protected PreferenceStore getPrefs() {
        // App-state store from the config, separate from the SharedPreferences of getSharedPrefs;
        // it requires the settings holder.
        return getAppHolder().getApp().getAppState();
    }
    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }
    protected boolean isDrawerClosed() {
        // Also true when no drawer has been set up.
        return !isDrawerOpen();
    }
    protected void openDrawer() {
        // A drawer locked closed, as behind the gate screens, stays closed.
        if (drawerLayout != null && drawerLayout.getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }
    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }
    protected void lockDrawer() {
        if (drawerLayout != null) {
            // Locks all drawers closed; the gate screens call this and resetContent undoes it
            // through unlockDrawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
    protected void initDrawer(int drawerId, int navigationId) {
        // Requires getContentView to return the inflated layout holding both ids; the casts fail
        // on views of other types.
        drawerLayout = (DrawerLayout) getContentView().findViewById(drawerId);
        navigationView = (NavigationView) getContentView().findViewById(navigationId);

        // The overrides only call super.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The arrow colour follows the toolbar text colour, white by default.
        drawerToggle.getDrawerArrowDrawable().setColor(getToolbarColorInt());
        updateDrawerIndicator();
        drawerLayout.addDrawerListener(drawerToggle);
        // Transparent so the edge-to-edge status bar area shows the content beneath.
        drawerLayout.setStatusBarBackgroundColor(Color.TRANSPARENT);
        applyDrawerInsets(drawerLayout, navigationView);
    }

    // Apply insets to your drawer view to fix system gesture overlap
    private void applyDrawerInsets(DrawerLayout drawerLayout, NavigationView drawerView) {
        ViewCompat.setOnApplyWindowInsetsListener(drawerView, (v, insets) -> {
            // Horizontal insets take the larger of bar and cutout, as for the toolbar.
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            DisplayCutoutCompat cutout = insets.getDisplayCutout();
            int cutoutLeft  = cutout != null ? cutout.getSafeInsetLeft()  : 0;
            int cutoutRight = cutout != null ? cutout.getSafeInsetRight() : 0;

            int left  = Math.max(systemInsets.left, cutoutLeft);
            int right = Math.max(systemInsets.right, cutoutRight);

            // The drawer's gravity, resolved to an absolute side, decides which edge takes the
            // inset.
            int gravity = ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity;
            int horizontalGravity = GravityCompat.getAbsoluteGravity(gravity, v.getLayoutDirection());

            // A left-side drawer takes the left inset and keeps its own end padding; a right-side
            // drawer takes the right inset and keeps its start padding.
            if ((horizontalGravity & Gravity.LEFT) == Gravity.LEFT) {
                right = v.getPaddingEnd();
            } else {
                left = v.getPaddingStart();
            }

            // The bottom padding is the system bar inset, so the last menu items sit above the
            // navigation bar; the top padding is kept.
            v.setPaddingRelative(
                    left,
                    v.getPaddingTop(),
                    right,
                    systemInsets.bottom
            );
            return insets;
        });
        // Requests an insets pass at once, so the padding is applied without waiting for the next
        // layout.
        ViewCompat.requestApplyInsets(drawerView);
    }

    protected int getNavHeightDp() {
        int returned = getDimen(60);
        return returned;
    }
    protected void setDrawerHeaderImage(int imageId, int resource) {
        NavigationView navigationView = getNavigationView();
        // Only the first header view is searched; no header, or no view with that id, leaves
        // things unchanged.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View header = navigationView.getHeaderView(0);
            ImageView icon = (ImageView) header.findViewById(imageId);
            if (icon != null) {
                icon.setImageResource(resource);
            }
        }
    }

    /**
     * Applies layout direction to activity.
     *
     * Supported layout directions are RTL and LTR.
     */
    protected void applyLayoutDirection() {
        // The direction comes from config and is also stored in app state by getLayoutDirection.
        int direction = getLayoutDirection();
        View rootView = getWindow().getDecorView();
        rootView.setLayoutDirection(direction);
        updateDrawerIndicator(); // arrow direction
    }
    protected void openImageViewer(String filename, boolean fullscreen) {
        if (StringUtils.hasText(filename)) {
            Intent intent = new Intent(this, getImageViewerClass());
            Bundle bundle = new Bundle();
            // The viewer gets the filename and the fullscreen flag as extras; its class is
            // resolved by name through the app context.
            bundle.putString("image-filename", filename);
            bundle.putBoolean("fullscreen", fullscreen);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    protected boolean isRightToLeft() {
        return (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    protected int getLayoutDirection() {
        // LTR when there is no config or no direction is set.
        int direction = View.LAYOUT_DIRECTION_LTR;
        ConfigStore config = getAppConfig();
        if (config != null) {
            TextDirection2 td = config.getLayoutDirection();
            if (td != null) {
                switch (td) {
                    case LEFT_TO_RIGHT:
                        direction = View.LAYOUT_DIRECTION_LTR;
                        break;
                    case RIGHT_TO_LEFT:
                        direction = View.LAYOUT_DIRECTION_RTL;
                        break;
                    case FROM_TEXT:
                        // The default here is LTR; an override changes what FROM_TEXT yields.
                        direction = getDefaultLayoutDirection();
                        break;
                    case FROM_INTERFACE_LANGUAGE: {
                        direction = View.LAYOUT_DIRECTION_LTR; // default
                        LanguageInfo settings = config.getCurrentFont();
                        // Right-to-left only when the current language info reports a
                        // right-to-left text direction.
                        if (settings != null && settings.getTextDirection().isRightToLeft()) {
                            direction = View.LAYOUT_DIRECTION_RTL;
                        }
                    }
                    break;
                }
            }
            // Each call with a config stores the result under "layout-direction" in app state.
            config.getAppState().putInt("layout-direction", direction);
        }
        return direction;
    }

    protected int getDefaultLayoutDirection() {
        return View.LAYOUT_DIRECTION_LTR;
    }

    protected LanguageInfo getLanguageInfo() {
        ConfigStore config = getAppConfig();
        if (config != null) {
            return config.getCurrentFont();
        }
        return null;
    }

    protected void hideSettingsList() {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Commits even when nothing is found, which leaves the fragments unchanged.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");
        if (fragment != null) {
            tx.remove(fragment);
        }
        tx.commit();
    }

    private void applyMenuTypeface(@NonNull MenuItem item, @Nullable Typeface font, float scale) {
        // With neither a font nor a positive scale (0, negative or NaN) the title is set back to
        // itself and no span is added.
        if (font == null && !(scale > 0)) {
            item.setTitle(item.getTitle()); return;
        }
        SpannableString title = new SpannableString(item.getTitle());
        // The span covers the whole title, and its inclusive ends also cover text inserted at
        // either edge.
        title.setSpan( new CustomTypefaceSpan(font, this, scale), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE );
        item.setTitle(title);
    }

    protected ConfigStore getAppConfig() {
        ProjectSettingsBase app = getAppHolder();
        if (app != null) {
            // Null when no settings holder has been set.
            return app.getApp();
        }
        return null;
    }
    protected PlaybackController getPlaybackController() {
        // Returns the app context's download manager.
        return appContext().getDownloadManager();
    }

    protected MediaFileManager getMediaManagerForStartup() {
        // Returns null here; checkStartDate calls a method on this result when a license has
        // expired.
        return null;
    }

    protected void showFragment(Fragment fragment, String tag) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Replaces whatever the container holds, so one content fragment is attached at a time and
        // the back stack can restore the previous one.
        tx.replace(getContainerId(), fragment, tag);
        tx.addToBackStack(nextTransactionTag());
        // commit is asynchronous, so the screen code below is set before the fragment is attached,
        // and the back-stack listener runs when the transaction executes.
        tx.commit();
        updateScreenFromFragment(fragment);
    }

    protected void updateScreenFromFragment(Fragment fragment) {
        if (fragment != null && fragment instanceof AudioBaseFragment) {
            AudioBaseFragment baseFragment = (AudioBaseFragment) fragment;
            int screenCode = baseFragment.getDefaultFragmentId();
            // A fragment whose id is 0 leaves the previous code in place.
            if (screenCode != 0) {
                setCurrentScreen(screenCode);
            }
        }
    }

    protected int updateCurrentScreen() {
        // Reads the fragment in the container now; 0 when the container is empty or holds a
        // fragment that is not an AudioBaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        int screenCode;
        if (fragment != null && fragment instanceof AudioBaseFragment) {
            screenCode = ((AudioBaseFragment) fragment).getDefaultFragmentId();
        } else {
            screenCode = 0;
        }
        setCurrentScreen(screenCode);
        return screenCode;
    }

    protected ProjectSettingsBase getAppHolder() {
        return appHolder;
    }
    protected void setAppHolder(@NonNull ProjectSettingsBase appHolder) {
        this.appHolder = appHolder;
    }

    protected MessageDialog getMessageFragment() {
        MessageDialog messageDialog = null;
        // The cast throws if a different kind of fragment uses the tag "Fragment-Message".
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Message");
        if (fragment != null)
            messageDialog = (MessageDialog) fragment;
        return messageDialog;
    }

    private SettingsFragment getSettingsFragment() {
        SettingsFragment settingsFragment = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Settings");
        if (fragment != null)
            settingsFragment = (SettingsFragment) fragment;
        return settingsFragment;
    }

    private PermissionHelper createAccessHelper() {
        // A new helper for each call, bound to this activity.
        return new PermissionHelper(this);
    }
    protected Class getIntroClass() {
        return findActivityClass("Intro");
    }
    protected Class getImageViewerClass() {
        return findActivityClass("ImageViewer");
    }

    private Class findActivityClass(String className) {
        // The app context maps a short name such as "Intro" or "ImageViewer" to a class.
        return appContext().findActivityClass(className);
    }

    protected NavigationView getNavigationView() {
        return navigationView;
    }
    protected ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    protected int getDimen(int dimension) {
        return ViewUtils.dpToPx(this, dimension);
    }

    protected Typeface loadFont(String path) {
        // Resolves the typeface for a style key, such as "ui.drawer.item.text", through the shared
        // loader.
        return getTypefaceLoader().resolveTypeface(getAppHolder(), path, this);
    }

    protected void runStartupFlow() {
        ConfigStore config = getAppConfig();
        if (config != null) {
            // launch editor if enabled
            boolean isEditorEnabled = config.hasOption("editor-enabled");
            // Runs only when the config has the "editor-enabled" option; init must come before
            // fireEvents.
            if (isEditorEnabled) {
                EditorHelper editor = appContext().getConfig();
                editor.init(this, getAppHolder());
                editor.fireEvents();
            }
        }
    }

    protected void setMenuIcon(@Nullable MenuItem item, int icon, int color) {
        if (item != null) {
            Drawable drawable = getTintedDrawable(icon, color);
            // A null drawable leaves the item's icon as it was.
            if (drawable != null) {
                item.setIcon(drawable);
            }
        }
    }
    protected void setMenuTitle(@Nullable MenuItem item, String title, Typeface font) {
        if (item != null) {
            // The title key is translated first; with a font the whole text gets the typeface span
            // and the condensed title keeps plain text, and a null translation clears the title
            // only in the font branch.
            String translated = translate(title);
            SpannableString spanString;
            if (font != null) {
                if (translated != null) {
                    spanString = new SpannableString(translated);
                    spanString.setSpan(new CustomTypefaceSpan(font), 0, spanString.length(), 0);

                    item.setTitle(spanString);
                    item.setTitleCondensed(translated);
                } else {
                    item.setTitle("");
                }
            }
            else {
                item.setTitle(translated);
            }
        }
    }

    protected void tintOverflowIcon(int toolbarId) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        if (toolbar != null) {
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
                // mutate gives this toolbar its own drawable state, so tinting does not change
                // other uses of the same icon; wrap lets setTint work on older versions.
                Drawable drawable = DrawableCompat.wrap(overflowIcon.mutate());
                DrawableCompat.setTint(drawable, getToolbarColorInt());
                toolbar.setOverflowIcon(drawable);
            }
        }
    }

    private void showAddUser() {
        // Guarded by the same device check as showPinScreen.
        if (checkDeviceAccess()) {
            // 22 is also the screen code set below.
            UserAccessFragment fragment = UserAccessFragment.newInstance(22);
            fragment.setListener(new UserAccessFragment.Listener() {
                @Override
                public void onComplete() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public String transformCode(String accessCode) {
                    // Codes typed on this screen pass through encodeAccessCode.
                    return encodeAccessCode(accessCode);
                }
            });
            showFragment(fragment, "Fragment-Users-Add");
            setCurrentScreen(22);
            onBackStackChanged();
        }
    }
    protected void showUsersList() {
        if (checkDeviceAccess()) {
            showFragment(UsersListFragment.newInstance(), "Fragment-Users-List");
            onBackStackChanged();
        }
    }
    protected void refreshCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        // Only a users list reloads; any other fragment is left as it is.
        if (fragment instanceof UsersListFragment) {
            ((UsersListFragment) fragment).reload();
        }
    }

    protected void onBackStackChanged() {
        // placeholder to update user interface, put custom code here, like updating scroll views
    }

    protected void onTabSelected(int index) {
        // placeholder to let other components know which tab was selected
        // put custom code here
    }

    protected void onUpdate() {
    }

    @Override
    public void onIndexChanged(int index) {
        // The index callback from NavigationListener goes to onCustomIndex, which does nothing
        // here.
        onCustomIndex(index);
    }

    @Override
    public void onTabClicked(int index) {
        onTabSelected(index);
    }

    @Override
    public void onUpdateRequested() {
        onUpdate();
    }

    protected String getCurrentDocumentTitle() {
        String title = "";
        // "" when no document is stored or the media manager cannot find it.
        String filename = getPrefs().getString("current-document-filename", "");
        Document document = getAppHolder().getMediaManager().findDocument(filename);
        if (document != null) {
            title = document.getTitle();
        }
        return title;
    }
    protected String getCurrentFeedTitle() {
        String title = "";
        String feedId = getPrefs().getString("current-feed-id", "");
        // Same as for documents, but the feed is looked up by id in the download queue.
        Feed feed = getAppHolder().getDownloadQueue().findFeedById(feedId);
        if (feed != null) {
            title = feed.getTitle();
        }
        return title;
    }

    protected void addDrawerMenuItems(Menu menu, int startId) {
        {   // add main items
            ConfigStore config = getAppConfig();
            if (config != null) {
                ArrayList<MenuConfig> items = config.getAttributes();
                // Items get ids and order 1000, 1001 and so on in config order, all in group
                // startId.
                int id = 0;

                for (MenuConfig item : items) {
                    // Titles use the current language's code.
                    String title = item.getTitle(getLanguageInfo().getCode());
                    MenuItem menuItem = menu.add(startId, id + 1000, id + 1000, title);

                    if (item.hasItems()) {
                        // Looks for an icon variant of 24 dp square in pixels, or else the largest
                        // one, and loads it from assets.
                        int size = getDimen(24);
                        IconSpec iconSpec = item.getItems().findVariant(size, size);
                        if (iconSpec == null) { iconSpec = item.getItems().getLargestVariant(); }
                        Bitmap bitmap = ViewUtils.loadAssetBitmap(getAssets(), iconSpec.getUrl());
                        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }
                    id++;
                }
            }
        }
    }

    protected int getBarBackgroundColor() {
        // A missing or unparseable value falls back to black for the bar and to white for its
        // text.
        return ViewUtils.parseColorOrDefault(getBarBackgroundValue(), Color.BLACK);
    }
    protected int getToolbarColorInt() {
        return ViewUtils.parseColorOrDefault(getToolbarColorValue(), Color.WHITE);
    }
    protected String getBarBackgroundValue() {
        // Requires a config here, unlike getToolbarColorValue, which tolerates none.
        return getAppConfig().resolveAttribute("ui.bar.action", "background-color");
    }
    protected String getToolbarColorValue() {
        String color = null;
        ConfigStore config = getAppConfig();
        if (config != null) {
            color = config.resolveAttribute("ui.bar.action", "color");
        }
        return color;
    }
    protected void applyDrawerColors() {
        ConfigStore config = getAppConfig();
        if (config != null) {
            NavigationView drawerView = getNavigationView();
            // Drawer background from "ui.drawer", white by default; requires initDrawer to have
            // set the navigation view and the toggle.
            drawerView.setBackgroundColor(ViewUtils.parseColorOrDefault(config.resolveAttribute("ui.drawer", "background-color"), Color.WHITE));

            // Three state specs: unchecked, checked and a catch-all last; each gets the same
            // colour, so items look the same whether checked or not.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_checked },
                    new int[] {  android.R.attr.state_checked },
                    new int[] {}
            };

            int drawerItemTextcolor = ViewUtils.parseColorOrDefault(config.resolveAttribute("ui.drawer.item.text", "color"), Color.BLACK);
            int[] textColors = new int[] { drawerItemTextcolor, drawerItemTextcolor, drawerItemTextcolor };
            ColorStateList textColorState = new ColorStateList(states, textColors);

            int drawerItemIconTextcolor = ViewUtils.parseColorOrDefault(config.resolveAttribute("ui.drawer.item.icon", "color"), Color.BLACK);
            int[] iconBackgroundColor = new int[] { drawerItemIconTextcolor, drawerItemIconTextcolor, drawerItemIconTextcolor };
            ColorStateList iconBackgroundColorState = new ColorStateList(states, iconBackgroundColor);

            drawerView.setItemTextColor(textColorState);
            drawerView.setItemIconTintList(iconBackgroundColorState);

            applyDrawerTypeface();

            // set color of hamburger symbol
            drawerToggle.getDrawerArrowDrawable().setColor(getToolbarColorInt());
        }
    }
    protected void applyDrawerTypeface() {
        ConfigStore config = getAppConfig();
        if (config != null) {
            Typeface tf = loadFont("ui.drawer.item.text");
            LanguageInfo settings = config.getCurrentFont();
            float fontScale;
            // A relative size of 100 means no scaling (0); any other value scales a base of 14, so
            // 120 gives 16.8 and 80 gives 11.2.
            if (settings != null && settings.getFontRelativeSize() != 100) {
                fontScale = (float) (settings.getFontRelativeSize() * 14 / 100.0);
            } else {
                fontScale = 0;
            }

            NavigationView view = getNavigationView();
            Menu menu = view.getMenu();
            // Submenu items are styled first, then the item itself, so group headings get the font
            // too.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        applyMenuTypeface(subMenu.getItem(j), tf, fontScale);
                    }
                }
                applyMenuTypeface(item, tf, fontScale); // group items
            }
        }
    }

    private String encodeCodeHmac(@NonNull String code, @NonNull AccessSettings accessSettings) {
        // Digest: HMAC-SHA256 of the code, keyed by the device id's UTF-8 bytes.
        final int codeLength = accessSettings.getCodeLength();
        final String algorithm = "HmacSHA256";
        try {
            // (1) Create HMAC instance and initialize with SecretKey
            Mac sha256_HMAC = Mac.getInstance(algorithm);
            SecretKeySpec keySpec = new SecretKeySpec(accessSettings.getDeviceId().getBytes(StandardCharsets.UTF_8), algorithm);
            sha256_HMAC.init(keySpec);

            // (2) Compute digest
            final byte[] raw = sha256_HMAC.doFinal(code.getBytes(StandardCharsets.UTF_8));

            // The digest is read as a non-negative number, reduced modulo 10^n − 1 and raised by
            // 10^(n−1), where n is the code length; with n = 4 a remainder of 234 gives 1234.
            final BigInteger number = new BigInteger(1 /* positive */, raw);
            final BigInteger randomNumber = number.mod(
                    BigInteger.TEN.pow(codeLength)
                            .subtract(BigInteger.ONE)
            );
            // The format pads with zeros to at least n digits.
            return String.format("%0" + codeLength + "d",
                    randomNumber.add(
                            BigInteger.TEN.pow(codeLength - 1)
                    )
            );
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide HmacSHA256, so this failure is treated as
            // impossible.
            throw new AssertionError(algorithm + " not available", e);
        }
    }
    private String encodeCodeB(@NonNull String code, @NonNull AccessSettings accessSettings) {
        // Starts from the digit string of variant A.
        final String encoded = encodeCodeA(code, accessSettings);
        StringBuilder sb = new StringBuilder();
        // Codes of length 4 or less are returned as variant A gave them.
        if (accessSettings.getCodeLength() > 4) {
            // Reorders the digits: last, third from last, the middle from index 2 up to length −
            // 3, second, second from last, first; "123456" becomes "643251" and the length is
            // kept.
            sb.append(encoded.charAt(encoded.length() - 1));
            sb.append(encoded.charAt(encoded.length() - 3));
            sb.append(encoded.substring(2,encoded.length() - 3));
            sb.append(encoded.charAt(1));
            sb.append(encoded.charAt(encoded.length() - 2));
            sb.append(encoded.charAt(0));
            String step2 = sb.toString();

            // The product of the first two reordered digits shifts every digit together with its
            // index: for "643251" it is 6 × 4 = 24, and digit d at index i becomes (d + 24 + i)
            // mod 10, giving "099930".
            int backup = Integer.parseInt(step2.substring(0, 1)) * Integer.parseInt(step2.substring(1, 2));
            sb.setLength(0);
            for (int index = 0; index < step2.length(); index++) {
                sb.append(Integer.toString((Integer.parseInt(step2.substring(index, index + 1)) + backup + index) % 10));
            }
        }
        else {
            sb.append(encoded);
        }
        return sb.toString();
    }
    private String encodeCodeC(@NonNull String code, @NonNull AccessSettings accessSettings) {
        // Parses variant B's result into an int through parseHash.
        int hash = StringUtils.parseHash(encodeCodeB(code, accessSettings));

        int total = 0;
        // Each character of the code is read as a hex digit and summed, so "1A3" gives 1 + 10 + 3
        // = 14 and 14 × 12347 = 172858 is added; a non-hex character throws NumberFormatException.
        for (int index = 0; index < code.length(); index++) {
            total += Integer.parseInt(code.substring(index, index + 1), 16);
        }
        hash += total * 12347;
        // The sum goes through toBase with the code length and is cut to that length when longer.
        String base = StringUtils.toBase(hash, accessSettings.getCodeLength());
        if (base.length() > accessSettings.getCodeLength()) {
            return base.substring(0, accessSettings.getCodeLength());
        }
        return base;
    }
    private String encodeCodeA(@NonNull String code, @NonNull AccessSettings accessSettings) {
        // The code is encrypted with a cipher keyed by the device id.
        StringCipher cipher = new StringCipher(accessSettings.getDeviceId());
        String encrypted = cipher.encrypt(code);
        StringBuilder sb = new StringBuilder();
        int num = 0;
        // Walks the encrypted text from the end and keeps each character's code point mod 10; the
        // loop ends at index 0, so num is the first character's code point.
        for (int index = encrypted.length() - 1; index >= 0; index--) {
            sb.append(encrypted.codePointAt(index) % 10);
            num = encrypted.codePointAt(index);
        }
        String str = sb.toString();
        // Padded on the left and cut to the code length.
        str = StringUtils.padLeft(str, accessSettings.getCodeLength()).substring(0, accessSettings.getCodeLength());
        sb.setLength(0);
        for (int index = 0; index < str.length(); index++) {
            // Every digit is shifted by num mod 10: with num 65, the digits 6 and 5 become 1 and
            // 0.
            sb.append(Integer.toString((Integer.parseInt(str.substring(index, index + 1)) + num) % 10));
        }
        return sb.toString();
    }
    protected String encodeAccessCode(String code) {
        String result = "";
        // The input is trimmed before encoding.
        String trimmed = code.trim();
        final AccessSettings accessConfig = getAccessConfig();
        if (!accessConfig.hasDeviceId()) {
            // Without a device id a fixed fallback id is set, so every encoder has a key.
            accessConfig.setDeviceId("A2Cx4FG6");
        }
        // "A", "BB" and "C" choose those variants; any other value uses the HMAC variant.
        final String algorithm = accessConfig.getSettings().getString("access-code-algorithm");
        if (algorithm.equals("A")) {
            result = encodeCodeA(trimmed, accessConfig);
        }
        else if (algorithm.equals("BB")) {
            result = encodeCodeB(trimmed, accessConfig);
        }
        else if (algorithm.equals("C")) {
            result = encodeCodeC(trimmed, accessConfig);
        }
        else {
            result = encodeCodeHmac(trimmed, accessConfig);
        }
        return result;
    }
    private String getAccessCode() {
        final SharedPreferences prefs = getSharedPrefs();
        // "" when no code was saved, which isValidAccessCode rejects.
        String accessCode = prefs.getString("access-code", "");
        return accessCode;
    }

    private boolean isValidAccessCode(String code) {
        boolean valid = false;
        Section section = getAccessManager();
        // An empty code or a section without device ids gives false.
        if (StringUtils.hasText(code) && section.hasDeviceIds()) {
            for (String deviceId : section.getDeviceIds()) {
                // The expected code for each device id is that id encoded; spaces in the entered
                // code are dropped first, so "12 34" matches "1234", and a match with any id is
                // enough.
                String encoded = encodeAccessCode(deviceId);
                valid = code.replace(" ", "").equals(encoded);
                if (valid) {
                    break;
                }
            }
        }
        return valid;
    }

    protected SharedPreferences getSharedPrefs() {
        SharedPreferences prefs = null;
        AppContext ctx = appContext();
        // Null only when there is no app context.
        if (ctx != null) {
            prefs = ctx.getPreferences();
        }
        return prefs;
    }

    private void saveAccessCode(String code) {
        final SharedPreferences prefs = getSharedPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes to disk in the background, but the new value is visible to getAccessCode at
        // once.
        editor.putString("access-code", code);
        editor.apply();
    }

    protected void onMenuItemClicked(MenuConfig item) {
        // Typed entries return early; all other types fall through to the link handling after the
        // switch.
        switch (item.getType()) {
            case FACEBOOK: {
                openFacebookLink(item);
                return;
            }
            case APP_RATING: {
                openMarketPage();
                return;
            }
            case DOCUMENT: {
                // Document, feed and image entries use the label under the default bundle name
                // rather than the current language.
                final String docFile = item.getLabel(BundleItem.defaultName);
                showDocument(docFile);
                return;
            }
            case FEED: {
                final String feedId = item.getLabel(BundleItem.defaultName);
                showFeed(feedId);
                return;
            }
            case IMAGE: {
                final String imageFile = item.getLabel(BundleItem.defaultName);
                // Images are looked up under "illustrations/".
                openImageViewer("illustrations/" + imageFile, false);
                return;
            }
        }
        {
            String link = item.getLabel(getLanguageInfo().getCode());

            Log.i("AB-MenuItem", "Link: " + link);

            // A link starting with "tel:", in any letter case, opens the dialer; anything else
            // goes to openLink.
            if (link.toLowerCase().startsWith("tel:")) {
                openIntentUri(link, Intent.ACTION_DIAL);
            } else {
                openLink(link); // default
            }
        }
    }
    protected void showDocument(String filename) {
        DocumentFragment fragment = DocumentFragment.newInstance(filename);
        // Stored before the screen opens, so getCurrentDocumentTitle can find it.
        getPrefs().put("current-document-filename", filename);
        showFragment(fragment, "Fragment-Document");
        setCurrentScreen(8);
        onBackStackChanged();
    }
    protected void showFeed(String feedId) {
        FeedFragment fragment = FeedFragment.newInstance(feedId, -1);
        getPrefs().put("current-feed-id", feedId);
        showFragment(fragment, "Fragment-Feed");
        // Besides the screen code, the feed id is recorded under code 9 in the app's task queue.
        setCurrentScreen(9);
        // add to list
        getAppPreferences().pushUnique(9, feedId);
        onBackStackChanged();
    }
    public void showFeedOrLink(String feedId, int index) {
        // The item at this index is fetched from the download queue; a missing item does nothing.
        FeedItem item = getAppHolder().getDownloadQueue().getItem(feedId, index);
        if (item != null) {
            // Items with content open in the feed screen at that index; others open their link in
            // an external viewer.
            if (item.hasContent()) {
                FeedFragment fragment = FeedFragment.newInstance(feedId, index);
                getPrefs().put("current-feed-id", feedId);
                showFragment(fragment, "Fragment-Feed");
                setCurrentScreen(9);
                getAppPreferences().pushUnique(9, feedId);
                onBackStackChanged();
            }
            else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.getLink()));
                startActivity(intent);
            }
        }
    }
    protected void showShare() {
        // 4 is the share screen's code; a granted request 203 refreshes this fragment.
        showFragment(new ShareFragment(), "Fragment-Share");
        setCurrentScreen(4);
        onBackStackChanged();
    }
    private void openFacebookLink(MenuConfig item) {
        String link = item.getLabel(getLanguageInfo().getCode());
        String profileId = item.getHint(getLanguageInfo().getCode());

        // With a profile id the page link for the app is tried first, and when no app handles it
        // the plain link opens instead.
        if (StringUtils.hasText(profileId)) {
            if (!openUrlInBrowser("fb://page/" + profileId)) {
                openUrlInBrowser(link);
            }
            return;
        }
        openUrlInBrowser(link);
    }
    private void openMarketPage() {
        Uri uri = Uri.parse("market://details?id=" + getAppHolder().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // No-history and separate-task flags keep the store page out of this app's task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Falls back to the web store page when no app handles market links.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getAppHolder().getPackageName())));
        }
    }

    /**
     * Resets all content screens.
     */
    protected void resetContent() {
        createLoadingDialog();

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Both gate screens, the calculator and registration, are removed in one commit that
        // tolerates a saved state. The bar is then shown and the drawer unlocked.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");
        if (fragment != null) {
            tx.remove(fragment);
        }
        fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
        if (fragment != null) {
            tx.remove(fragment);
        }
        tx.commitAllowingStateLoss();

        // Code 0 marks that no gate is shown; the hook runs after the bar and the drawer are back.
        setCurrentScreen(0);
        showActionBar();
        unlockDrawer();
        onContentReset();
    }

    private void showCalculator() {
        // The container must exist before the fragment is added, so the content view is set first.
        ensureContentView();
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // A previous calculator is removed in the same transaction, so the tag stays unique.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");
        if (fragment != null) {
            tx.remove(fragment);
        }
        // Any loading dialog from resetContent is dismissed before the gate appears.
        dismissDialog();

        fragment = CalculatorFragment.newInstance();
        ((CalculatorFragment)fragment).setResultListener(this);

        // Added over the container's content without a back-stack entry, so back cannot pop it;
        // state loss is allowed so this also works after the state was saved.
        tx.add(getContainerId(), fragment, "Fragment-Calculator");
        tx.commitAllowingStateLoss();
        // Code 5 is one of the two codes isNotSpecialScreen checks.
        setCurrentScreen(5);
        onAccessScreenShown();
        // The action bar is hidden and the drawer is locked closed so the gate screen cannot be
        // bypassed through navigation.
        hideActionBar();
        lockDrawer();
    }
    private void showRegister() {
        // register user
        ensureContentView();
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
        if (fragment != null) {
            tx.remove(fragment);
        }
        dismissDialog();
        // 24 also becomes the screen code below.
        fragment = UserAccessFragment.newInstance(24);
        ((UserAccessFragment) fragment).setListener(new UserAccessFragment.Listener() {
            @Override
            public void onComplete() {
                // Completing and cancelling both remove the gate through resetContent.
                resetContent();
            }

            @Override
            public void onCancel() {
                resetContent();
            }

            @Override
            public String transformCode(String code) {
                // Returns null, so registration gives no code transformation.
                return null;
            }
        });
        tx.add(getContainerId(), fragment, "Fragment-Users-Register");
        tx.commitAllowingStateLoss();

        setCurrentScreen(24);
        onAccessScreenShown();
        hideActionBar();
        lockDrawer();
    }
    protected void ensureContentView() {
        if (!contentSet) {
            // Whatever getContentView returns is set, once.
            setContentView(getContentView());
            contentSet = true;
        }
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Kept so requestInsets can reach the toolbar.
        this.toolbar = toolbar;
    }

    protected void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The visible flag changes only when the bar was actually hidden; hideActionBar always
        // clears it, even without a bar.
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
            setActionBarVisible(true);
        }
    }
    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setActionBarVisible(false);
    }
    private void showAccessDenied() {
        AccessSettings access = getAccessConfig();
        String accessDenied = "Error: message missing for access denied";
        // The denial text is looked up in the registry for the current language; when missing, a
        // fixed English text is used.
        BundleItem text = access.getRegistry().getSettings("Access_Permission_Denied");
        if (text != null) {
            accessDenied = text.getValueOrDefault(getLanguageInfo().getCode());
        }
        // "%device-id%" is replaced with the short id from getShortDeviceId.
        accessDenied = accessDenied.replaceAll("%device-id%", getShortDeviceId());
        showErrorDialog(accessDenied);
    }

    private void showErrorDialog(String message) {
        // OK finishes the activity, so the error ends the session.
        ClickCallback callback = new ClickCallback() { @Override public void onClick() {
            finish();
        } };
        showMessageDialog(getAppHolder().getDefaultName(), message, callback, false);
    }

    /**
     * Shows number or password input dialog fragment until correct code is entered.
     *
     * Queries user for correct access code.
     */
    private void showAccessCodeInput() {
        // query Input Access Code - listen for cancel and ok and test input text
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // A previous input dialog is removed in the same transaction in which the new one is
        // shown.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Input-Access-Code");
        if (fragment != null) {
            tx.remove(fragment);
        }

        // The status bar height is given to the dialog as an offset.
        int offset = getStatusBarHeight();
        fragment = AccessCodeDialog.newInstance(offset);
        ((AccessCodeDialog) fragment).setListener(new AccessCodeDialog.AccessCodeListener() {
            @Override
            public String getCode() {
                final Section manager = getAccessManager();
                List<String> ids = manager.getDeviceIds();
                String code = "";
                if (ids != null && !ids.isEmpty()) {
                    // The dialog gets the first device id, or "" when there is none.
                    code = ids.get(0);
                }
                return code;
            }

            @Override
            public void onCodeAccepted(String code) {
                // An accepted code is saved, so later checks in CODE_REQUIRED mode pass through
                // getAccessCode without asking again.
                saveAccessCode(code);
                onContentReset();
            }

            @Override
            public boolean isValidCode(String code) {
                // Validation uses the same rule as the check of the saved code.
                return isValidAccessCode(code);
            }

            @Override
            public void onCancel() {
                finish(); // back
            }
        });
        ((AccessCodeDialog)fragment).show(tx, "Fragment-Users-Input-Access-Code");
    }

    private String getShortDeviceId() {
        String result = "";
        Section section = getAccessManager();
        List<String> deviceIds = section.getDeviceIds();
        if (deviceIds != null && !deviceIds.isEmpty()) {
            // Empty when no device ids exist; otherwise built from the first id and the count 2.
            result = StringUtils.lastChars(deviceIds.get(0), 2);
        }
        return result;
    }


    protected AccessSettings getAccessConfig() {
        // Requires a config; throws when no settings holder is set.
        return getAppConfig().getStylesSet();
    }

    private Section getAccessManager() {
        AppContext ctx = appContext();
        return ctx.getSection();
    }
    protected void createLoadingDialog() {
        // Replaces the reference; an earlier dialog is not dismissed here.
        loadingDialog = LoadingDialog.create(this);
    }
    protected void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Called when a permission request was granted.
     */
    protected void onPermissionGranted(int requestCode) {
        // 200 runs checkAccess again with the stored callback, 203 refreshes the share screen if
        // it is open, and any other code does nothing.
        switch (requestCode) {
            case 200: {
                checkAccess(permissionCallback);
                break;
            }
            case 203: {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Share");
                if (fragment != null) {
                    ShareFragment shareFragment = (ShareFragment) fragment;
                    shareFragment.refresh();
                }
                break;
            }
        }
    }

    /**
     * Called when a permission request was denied.
     */
    protected void onPermissionDenied(int requestCode) {
        // override to provide specific callback
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array, as for a cancelled request, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            {
                // queued results are handled in onResume
                if (appContext().isForeground()) {
                    // In the foreground the handler runs at once; otherwise the code waits in the
                    // app context.
                    onPermissionGranted(requestCode);
                } else {
                    appContext().queueGranted(requestCode);
                }
            }
        }
        else {
            {
                // queued results are handled in onResume
                if (appContext().isForeground()) {
                    // Denials take the same route; onPermissionDenied does nothing here.
                    onPermissionDenied(requestCode);
                }
                else {
                    appContext().queueDenied(requestCode);
                }
            }
        }
    }
}
