/*
 * Shows a popup web page listing the books one layout pane can hold, and hands the chosen book
 * back to the listener. `newInstance` packs the mode, pane index and selected book code into
 * arguments. The caller must then supply the data provider and listener before the window is
 * shown. `onWindowReady` fetches the candidate books, renders them and keeps the list, so
 * `openLink` can map an "I-n" link back to the n-th book.
 */
package app.landatro.cache;

import android.os.Bundle;
import android.view.Gravity;

import java.util.List;

import app.calculator.BaseWebDialog;
import app.datamanager.AssistantActivity;
import app.datamanager.DataManager;
import app.html.StringUtils;
import app.media2.ViewUtils;
import app.scripture.BibleSession;
import app.scripture.Document;
import app.xml.export.LayoutMode;
import app.xml.export.LayoutWriter;

public class LayoutDialogFragment extends BaseWebDialog {
    
    private BibleSession dataProvider;
    private LayoutTabsFragment.LayoutListener listener;
    private List items;
    
    
    /**
     * The writer only accepts image paths that the app reports as asset files.
     */
    private LayoutWriter buildFilter() {
        LayoutWriter writer = getSettings().createLayoutTask();
        writer.setFilter(new LayoutWriter.ImageFilter() {
            
            @Override
            public boolean accepts(String path) {
                return getApp().isAssetFile(path);
            }
        });
        
        return writer;
    }
    
    
    /**
     * Bundle.getInt also yields 0 when the key is missing, so pane 0 is the default either way.
     */
    private int getItemIndex() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getInt("layout-item-index");
        }
        
        return 0;
    }
    
    
    /**
     * Two-pane is used only when there are no arguments; otherwise the stored label decides
     * through LayoutMode.fromLabel.
     */
    private LayoutMode getMode() {
        LayoutMode mode = LayoutMode.TWO_PANE;
        Bundle args = getArguments();
        if (args != null) {
            String labelMode = args.getString("layout-mode");
            mode = LayoutMode.fromLabel(labelMode);
        }
        
        return mode;
    }
    
    
    private AssistantActivity getHostApp() {
        return (AssistantActivity) getApp();
    }
    
    
    /**
     * Null when getApp returns null; the cast assumes the app is an AssistantActivity.
     */
    private DataManager getSettings() {
        AssistantActivity host = getHostApp();
        if (host != null) {
            return host.getPageController();
        }
        
        return null;
    }

    
    /**
     * Needs setDataProvider to have been called, since the lookup goes through dataProvider.
     */
    private Document getSelectedCollection() {
        Bundle args = getArguments();
        if (args != null) {
            String bookCode = args.getString("selected-book-collection");
            Document doc = dataProvider.findBookByCode(bookCode);
            return doc;
        }
        
        return null;
    }
    
    
    public static LayoutDialogFragment newInstance(LayoutMode mode, int index, Document selCollection) {
        LayoutDialogFragment fragment = new LayoutDialogFragment();
        Bundle args = new Bundle();
        args.putString("layout-mode", mode.getLabel());
        args.putInt("layout-item-index", index);
        // A null selection is stored as an empty code, not left out.
        args.putString("selected-book-collection", selCollection != null ? selCollection.getBookCode() : "");
        fragment.setArguments(args);
        return fragment;
    }

    
    public void setDataProvider(BibleSession dataProvider) {
        this.dataProvider = dataProvider;
    }
    
    
    public void setListener(LayoutTabsFragment.LayoutListener listener) {
        this.listener = listener;
    }
    
    
    @Override
    protected void onWindowReady() {
        // Stored in a field because openLink later indexes into this same list.
        items = dataProvider.getBooksForLayoutAt(getMode(), getItemIndex());

        LayoutWriter filter = buildFilter();
        String html = filter.renderVerseByVerse(items, getSelectedCollection());

        getWebView().reset();

        getWebView().loadHtml(html);
    }
    
    
    @Override
    protected String getBodyStyleKey() {
        return "body.layout";
    }
    
    
    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }
    
    
    @Override
    protected int getWindowHeight() {
        // Multiplies before dividing so integer division keeps precision; a visible height of 999
        // gives 69930 / 100 = 699.
        return 70 * ViewUtils.getVisibleHeight(getActivity()) / 100;
    }
    
    
    @Override
    protected int getWindowWidth() {
        // 95% of the visible width, truncated; 1080 gives 1026.
        return (int) (.95 * ViewUtils.getVisibleWidth(getActivity()));
    }
    
    
    @Override
    protected void openLink(String msg) {
        msg = StringUtils.normalize(msg);

        // A link such as "I-3" picks items[3]; the dialog closes before the listener is told which
        // book was chosen for this mode and pane.
        if (msg.startsWith("I-")) {
            int index = StringUtils.toInt(msg.substring(2));
            Document doc = (Document) items.get(index);
            
            dismiss();
            listener.onPaneSelected(getMode(), getItemIndex(), doc);
        }
    }
}
