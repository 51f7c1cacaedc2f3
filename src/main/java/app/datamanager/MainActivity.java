package app.datamanager;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import app.html.StringUtils;
import app.media.BaseActivity;
import app.media.DataManager;
import app.media.MediaFileManager;
import app.menu.MenuConfig;
import app.reader.R;
import app.settings.ConfigStore;

/**
 * The launcher: sets up the toolbar and drawer, waits for the app definition, then runs the
 * licence and access checks before the first screen is shown. AppContext finds it by the "Main"
 * part of its name.
 */
public class MainActivity extends BaseActivity {
    private View contentView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setAppHolder(appContext().getSettings());
        ensureContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar);
        initDrawer(R.id.drawer_layout, R.id.nav_view);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setupDrawerIndicator();
        getNavigationView().setNavigationItemSelectedListener(item -> {
            closeDrawer();
            onDrawerItemSelected(item.getItemId());
            return true;
        });

        // The app definition is loaded off the main thread by the application; this waits for
        // that load to finish before anything reads the definition.
        final DataManager dataManager = appContext().getDataManager();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean loaded = dataManager.load();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !isActivityDestroyed()) {
                            onLibraryReady(loaded, dataManager.getErrorMessage());
                        }
                    }
                });
            }
        }, "main-startup").start();
    }

    private void onLibraryReady(boolean loaded, String errorMessage) {
        if (!loaded) {
            showPlainMessage(errorMessage);
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getBarBackgroundColor());
        toolbar.setTitleTextColor(getToolbarColorInt());
        setTitle(getAppHolder().getDefaultName());
        addDrawerMenuItems(getNavigationView().getMenu(), 0);
        applyDrawerColors();
        applyLayoutDirection();
        checkStartDate();
        if (isFinishing()) {
            return;
        }
        checkAccess(isAllowed -> {
            if (isAllowed) {
                onContentReset();
            }
        });
        runStartupFlow();
    }

    /**
     * Drawer items carry the ids 1000, 1001, ... in the order of the app definition's menu.
     */
    private void onDrawerItemSelected(int itemId) {
        ConfigStore config = getAppConfig();
        if (config != null) {
            ArrayList<MenuConfig> items = config.getAttributes();
            int index = itemId - 1000;
            if (index >= 0 && index < items.size()) {
                onMenuItemClicked(items.get(index));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View getContentView() {
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.activity_main, null);
        }
        return contentView;
    }

    @Override
    protected int getContainerId() {
        return R.id.fragment_container;
    }

    /**
     * The first screen is the reading screen, AudioReaderFragment.newInstance(bookId); it is not
     * in the build yet, so nothing is shown here.
     */
    @Override
    protected void onContentReset() {
    }

    @Override
    protected MediaFileManager getMediaManagerForStartup() {
        return appContext().getDataManager().getPreferencesStore();
    }

    /**
     * The calculator gate opens only for the calculator code of the app definition.
     */
    @Override
    public void onResult(String code) {
        String calcCode = getAccessConfig().getCalcCode();
        if (StringUtils.isNotEmpty(calcCode) && calcCode.equals(code)) {
            resetContent();
        }
    }
}
