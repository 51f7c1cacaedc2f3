package app.reader.ui;

import app.content.Checkbox;
import app.content.CheckboxList;
import app.content.PageRenderer;
import app.html.StringUtils;
import app.scripture.BookDocument;
import app.scripture.Document;

import android.os.BaseBundle;
import android.os.Bundle;

// ## CheckboxFragment
// The 'CheckboxFragment' class shows a document as HTML and toggles
// the document's checkboxes when their links are clicked.
public class CheckboxFragment extends BaseProjectFragment {

  // This object renders the current document as HTML.
  private PageRenderer stateHolder;

  // This internal helper method is used by this class to get the
  // current `Document` to use.
  private Document getCurrentItem () {

    // Get the current content from the argument bundle.
    BaseBundle args = getArguments();
    // A missing or unknown identifier falls back to the default document.
    Document result;
    if (args != null) {

      // Get the current content identifier from the argument bundle.
      String idToFind = args.getString("id");

      // Retrieve the current item to display.
      result = getProject().findBookByCode(idToFind);

    // No arguments were given.
    } else {
      result = null;
    }

    // Return the current document if valid. Otherwise fall back to the
    // default document.
    if (result != null) {
      return result;
    } else {
      // The default document is used, so callers always get a document from here.
      return getProject().getActiveBook();
    }
  }

  // The `newInstance` method is the preferred way to create
  // a new instance of the `CheckboxFragment` class.
  public static CheckboxFragment newInstance (String idToView) {

    // First, create a new fragment.
    CheckboxFragment result = new CheckboxFragment();

    // Then, add the identifier to its argument bundle.
    Bundle args = new Bundle();
    args.putString("id", idToView);
    result.setArguments(args);

    // Return the newly created instance to the caller.
    return result;
  }

  // The checkboxes are the document's books, numbered from 1 in their
  // order, each ticked as it was last saved.
  private void fillCheckboxes (Document document) {
    CheckboxList checkboxes = document.getCheckboxes();
    if (checkboxes.isEmpty()) {
      for (Object item : document.getEntries()) {
        BookDocument entry = (BookDocument) item;
        Checkbox checkbox = new Checkbox(checkboxes.size() + 1, entry.getBookName());
        checkbox.setChecked(getPreferences().getBoolean(getPreferenceKey(document, checkbox), false));
        checkboxes.add(checkbox);
      }
    }
  }

  private static String getPreferenceKey (Document document, Checkbox checkbox) {
    return "checkbox-" + document.getBookCode() + "-" + checkbox.getId();
  }

  // This method is used by this class instance to load the
  // HTML text associated with this item.
  private void loadCheckboxState () {

    // Only load when the web view is ready.
    if (getContentView() != null) {

      // Render the current document.
      String namedText = stateHolder.render(getCurrentItem());

      // Empty output leaves the page the web view already shows.
      if (StringUtils.isNotEmpty(namedText)) {
        getContentView().loadHtml(namedText);
      }
    }
  }

  /**
   * This is a fixed page type identifying this fragment to the base fragment.
   */
  @Override
  public int getDefaultFragmentId () {
    return 91;
  }

  @Override
  protected void loadPage() {
    // Reset the web view, get the renderer and load the page.
    getContentView().reset();
    // The renderer is made before loading because loadCheckboxState uses it.
    stateHolder = new PageRenderer();
    fillCheckboxes(getCurrentItem());
    loadCheckboxState();
  }

  @Override
  protected void handleLink (String targetUrl) {

    // Normalize the clicked URL.
    targetUrl = StringUtils.normalizeUrl(targetUrl);

    // We have a checkbox, so toggle its state and update the
    // checkbox on the page that the web view is showing as well.
    if (targetUrl.startsWith("R-")) {
      // This drops the "R-" prefix. For example, "R-12" gives "12".
      String index = targetUrl.substring(2);
      int checkboxId = StringUtils.toInt(index);
      Checkbox checkbox = getCurrentItem().getCheckboxes().findById(checkboxId);
      // The toggle changes the stored checkbox, so later renders show the new state, and is
      // saved, so the box keeps it after a restart.
      checkbox.setChecked(!checkbox.isChecked());
      getPreferences().edit().putBoolean(getPreferenceKey(getCurrentItem(), checkbox), checkbox.isChecked()).apply();
      // The page is updated by script instead of being reloaded. It gets the id and the new
      // checked state.
      getContentView().evaluateJavascript("changeCheckbox(" + checkboxId + ", " + checkbox.isChecked() + ");", null);
    }
  }
}
