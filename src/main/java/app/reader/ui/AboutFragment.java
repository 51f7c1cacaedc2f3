/*
 * Renders the about page as HTML and turns its "R-" links into reading positions that are reported
 * to the host activity. loadPage hands a fresh Notes object to the renderer and keeps it in toc.
 * handleLink later looks up link indices in that same object, so a reference link only resolves
 * after loadPage has run. onAttach checks up front that the host implements both listener
 * interfaces, so a wrong host fails at attach time rather than on the first click.
 */
package app.reader.ui;

import app.calculator.AudioBaseFragment;
import app.calculator.TelFragment;
import app.datamanager.AssistantActivity;
import app.datamanager.DataManager;
import app.html.StringUtils;
import app.menu.MenuItemType;
import app.scripture.LookupOptions;
import app.scripture.Document;
import app.scripture.Notes;
import app.ui.PlayerListener;

import android.app.Activity;
import android.content.Context;

public class AboutFragment extends TelFragment {
    private  PlayerListener linkListener;
    private Notes toc;

    /**
     * Casts the host app to AssistantActivity; a host of any other type raises ClassCastException
     * here.
     */
    private DataManager getPageController() {
        return ((AssistantActivity) getHostApp()).getPageController();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The host activity must implement the appropriate listener interface
                linkListener = (PlayerListener) activity;
            } catch (ClassCastException ex) {
                // The host activity does not implement the listener interface
                throw new ClassCastException(activity +
                    " must implement LinkListener");
            }
            // navListener is not declared in this class, so it comes from the parent class.
            try {
                // The host activity must implement the appropriate listener interface
                navListener = (AudioBaseFragment.MenuItemSelectionListener) activity;
            } catch (ClassCastException ex) {
                // The host activity does not implement the listener interface
                throw new ClassCastException(activity +
                    " must implement OnBottomNavigationMenuListener");
            }
        }
    }

    @Override
    protected void handleLink(String link) {
        String rel = StringUtils.extractLinkTarget(link);
        // Reference links carry a decimal index after the prefix: "R-12" gives index 12 into toc.
        // A non-numeric suffix makes parseInt throw NumberFormatException.
        if (rel.startsWith("R-")) {
            int index = Integer.parseInt(rel.substring(2));
            LookupOptions options = toc.getReference(index);
            Document book = getPageController().getLibrary().getActiveBook();
            // Reference links always report chapter 0.
            int chapterNumber = 0;
            linkListener.onProgressUpdated(book, options, chapterNumber);
        } else {
            super.handleLink(link);
        }
    }

    public static AboutFragment newInstance() {
        AboutFragment result = new AboutFragment();
        return result;
    }

    @Override
    protected void loadPage() {
        buildBottomNav(MenuItemType.ABOUT);
        String pageName = getPageController().getLibrary().getStrings().getBody();
        // A new Notes replaces toc on each load, so link indices always refer to the page
        // currently shown.
        String html = getPageController().createDisplayTask().renderAbout(pageName, toc = new Notes());
        getContentView().loadHtml(html);
    }
}
