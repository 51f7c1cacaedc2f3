package fragments;

import android.content.SharedPreferences;

import app.calculator.WebPageFragment;
import app.field.FieldList;
import app.field.FieldType;
import app.field.StyleRule;
import app.media.AppContext;
import app.media.BaseActivity;
import fonts.FontItem;
import ui.OwnerHost;

/**
 * The settings screen: the settings page of the app definition. A tap on item "I-n" toggles a
 * checkbox or opens the list, time or font chooser of the nth setting; a chosen value is saved under
 * the setting's key.
 */
public class SettingsFragment extends WebPageFragment implements OwnerHost {

    @Override
    protected void loadPage() {
        prepareItems();
        getContentView().loadHtml(app().getDataManager().createSettingsManager().buildPage());
    }

    @Override
    protected void handleLink(String link) {
        // The id is the text after the last '/': ".../I-3" gives "I-3" and index 3.
        String id = link.substring(link.lastIndexOf('/') + 1);
        if (!id.startsWith("I-")) {
            super.handleLink(link);
            return;
        }
        // Text after "I-" that is not a number makes parseInt throw.
        int index = Integer.parseInt(id.substring(2));
        // The item at that index must be a StyleRule, or the cast throws.
        StyleRule rule = (StyleRule) app().getSettings().getPreferenceScreen().get(index);
        BaseActivity host = (BaseActivity) requireActivity();
        if (rule.getType() == FieldType.CHECKBOX) {
            // A checkbox toggles at once without a dialog; the owner activity is told and decides
            // on saving.
            rule.setValueChecked(!rule.isChecked());
            onSettingChanged(rule);
        } else if (rule.getType() == FieldType.LIST) {
            host.showSettingsList(rule, this);
        } else if (rule.getType() == FieldType.TIME) {
            host.showTimeSettings(rule, this);
        } else if (rule.getType() == FieldType.RESIZE_KEYBOARD) {
            host.showResizeKeyboard(rule, this);
        } else if (rule.getType() == FieldType.FONT) {
            // The tooltip serves as the setting's key here, just as updateSetting saves under it.
            host.onFontChosen(new FontItem(rule.getTooltip(), rule.getValue(), rule.getOptionValues()));
        }
    }

    /**
     * Runs before the page is built; a subclass may remove items from getSettingList() here.
     */
    protected void prepareItems() {
    }

    protected FieldList getSettingList() {
        return app().getSettings().getPreferenceScreen();
    }

    @Override
    public void onSettingChanged(StyleRule setting) {
        ((OwnerHost) requireActivity()).onSettingChanged(setting);
    }

    /**
     * Saves the setting's value and shows the page again.
     */
    public void updateSetting(StyleRule setting) {
        SharedPreferences.Editor editor = app().getPreferences().edit();
        if (setting.getType() == FieldType.CHECKBOX) {
            // Checkboxes are saved as booleans and every other type as strings, always under the
            // tooltip.
            editor.putBoolean(setting.getTooltip(), setting.isChecked());
        } else {
            editor.putString(setting.getTooltip(), setting.getValue());
        }
        // apply() updates the in-memory preferences at once and writes them to disk later, so
        // applyPreferences already sees the new value.
        editor.apply();
        app().getDataManager().applyPreferences();
        // The page is rebuilt only while its view exists.
        if (getContentView() != null) {
            loadPage();
        }
    }

    private AppContext app() {
        // The application context must be an AppContext.
        return (AppContext) requireContext().getApplicationContext();
    }
}
