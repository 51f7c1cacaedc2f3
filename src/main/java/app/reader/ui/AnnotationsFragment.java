/*
 * Shows one annotation type as an HTML list in the web viewer and acts on the link clicks that
 * list sends back. loadPage creates the renderer service, loads and filters the stored
 * annotations, builds an index from row number to annotation, and renders the list. handleLink and
 * setSortOrder both depend on that index and list, so they can only run after loadPage. Navigation
 * and editing go to the host activity through AnnotationsListener. Deleting and sharing are
 * handled in this class.
 */
package app.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import app.annotation.AnnotationHtmlRenderer;
import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.annotation.AnnotationSortMode;
import app.annotation.AnnotationType;
import app.AnnotationStore;
import app.datamanager.AssistantActivity;
import app.audio.SettingList;
import app.common.ShareHelper;
import app.scripture.Document;
import app.scripture.LookupOptions;
import app.html.StringUtils;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Lists the annotations of one type, taken from the "type" argument, in the viewer. Row clicks
 * come back through handleLink as a prefix plus the row's index.
 */
public class AnnotationsFragment extends BaseProjectFragment {

    public interface AnnotationsListener {
        void onEditAnnotation(Annotation annotation);
        void onAnnotationNavigate(LookupOptions options);
    }

    /**
     * Starts at DATE_MODIFIED until setSortOrder replaces it. It is used on every load and every
     * re-sort.
     */
    private AnnotationSortMode sortOrder = AnnotationSortMode.DATE_MODIFIED;
    private AnnotationHtmlRenderer annotationService;
    private AnnotationsListener listener;
    /**
     * Keys are the row indices embedded in the page's links (0 to n-1 in display order). Deleted
     * rows are removed without renumbering the others.
     */
    private SparseArray annotationsByIndex;
    private AnnotationType annotationType;
    private AnnotationList annotations;

    /**
     * NOTE, HIGHLIGHT and BOOKMARK each map to their own id. Any other type falls through to 0.
     */
    @Override
    public int getDefaultFragmentId() {
        switch (getAnnotationType()) {
            case NOTE:
                return 62;

            case HIGHLIGHT:
                return 61;

            case BOOKMARK:
                return 60;
        }

        return 0;
    }

    public void exportAnnotations() {
        // Takes the text lines of the displayed annotations and edits that list in place. For
        // items "a" and "b" the output is name, version line, "a", "b", each followed by CRLF. The
        // trailing empty piece is what adds the final CRLF.
        List pieces = annotationService.itemTextList(annotations, false);

        pieces.add(0, project.getDefaultName());
        pieces.add(1, String.format(getLocalizedString("Version_Number"), project.getVersionName()));
        pieces.add("");
        String output = StringUtils.join(pieces, "\r\n");
        ShareHelper helper = new ShareHelper(getActivity(), getProject());
        applyShareTexts(helper);
        helper.shareAsFile(getLocalizedString("Share_Via"), output, "annotations.txt");
    }

    protected Rect getPadding() {
        return new Rect(1, 3, 1, 3);
    }

    @Override
    protected void handleLink(String link) {
        // Keeps only the last path segment, such as "D-3" from ".../D-3". A bad number parses to a
        // negative index, which has no entry in the index, so the click is ignored.
        String keyword = StringUtils.normalize(link.substring(link.lastIndexOf('/') + 1));
        if (keyword.startsWith("I-")) {
            int index = StringUtils.parseIntOrNegative(keyword.substring(2));
            Annotation annotation = (Annotation)annotationsByIndex.get(index);
            if (annotation != null) {
                listener.onAnnotationNavigate(annotation.getReference());
            }
        } else if (keyword.startsWith("D-")) {
            int index = StringUtils.parseIntOrNegative(keyword.substring(2));
            Annotation annotation = (Annotation)annotationsByIndex.get(index);
            if (annotation != null) {
                // The map is not rebuilt here, so the remaining rows keep the indices already
                // written into the page. hideAnnotation then removes only this row from the page.
                annotationsByIndex.remove(index);
                deleteAnnotation(annotation);
                getContentView().evaluateJavascript("hideAnnotation(" + index + ")", null);
            }
        } else if (keyword.startsWith("E-")) {
            int index = StringUtils.parseIntOrNegative(keyword.substring(2));
            Annotation annotation = (Annotation)annotationsByIndex.get(index);
            if (annotation != null) {
                listener.onEditAnnotation(annotation);
            }
        } else if (keyword.startsWith("S-")) {
            int index = StringUtils.parseIntOrNegative(keyword.substring(2));
            Annotation annotation = (Annotation)annotationsByIndex.get(index);
            if (annotation != null) {
                shareAnnotation(annotation);
            }
        }
    }

    /**
     * The type is read once from the "type" argument that newInstance stored, then cached.
     */
    public AnnotationType getAnnotationType() {
        if (annotationType == null) {
            annotationType = AnnotationType.fromValue(getArguments().getString("type"));
        }

        return annotationType;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AnnotationsListener. handleLink calls the listener
        // without a null check.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        if (activity != null) {
            try {
                listener = (AnnotationsListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnAnnotationsListener");
            }
        }
    }

    private void applyShareTexts(ShareHelper helper) {
        SettingList settings = getProject().getSettings().getSettings();
        helper.setEmail(settings.getString("annotation-share-email"));
        helper.setSubject(settings.getString("annotation-share-subject"));
    }

    /**
     * Returns true as soon as any book lacks a true "bc-allow-long-press-select" setting. It
     * returns false when every book allows it or when there are no books.
     */
    private boolean isLongPressSelectDisabled() {
        for (Document document : getProject().getBooks()) {
            if (!document.getSettings().isTrue("bc-allow-long-press-select")) {
                return true;
            }
        }

        return false;
    }

    private void shareAnnotation(Annotation annotation) {
        String text = annotationService.joinedItemText(annotation, false);
        if (StringUtils.hasText(text)) {
            ShareHelper helper = new ShareHelper(getActivity(), getProject());
            applyShareTexts(helper);
            helper.shareText(getLocalizedString("Share_Via"), text);
        }
    }

    @Override
    protected void loadPage() {
        CustomisedWebView player = getContentView();
        player.reset();
        if (isLongPressSelectDisabled()) {
            // A long-click listener that returns true consumes the press, so the viewer starts no
            // text selection.
            player.setOnLongClickListener(view -> true);
            player.setLongClickable(false);
        }
        // This must come before loadAnnotations, which filters and sorts through
        // annotationService.
        annotationService = getLibraryService().createSearchTask();
        loadAnnotations();
        sendAnnotationsToViewer();
    }

    private void sendAnnotationsToViewer() {
        // Uses the annotationType field directly. It is already set because loadAnnotations calls
        // getAnnotationType first.
        String html = annotationService.renderAnnotationList(annotations, annotationType);
        CustomisedWebView player = getContentView();
        player.loadHtml(html);
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it removes the annotation from the
     * store and then from the in-memory list.
     */
    private void deleteAnnotation(Annotation annotation) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            new AnnotationStore(activity, getProject()).delete(annotation);
            annotations.remove(annotation);
        }
    }

    private void loadAnnotations() {
        final AssistantActivity app = (AssistantActivity)getAppContext();
        AnnotationList data = new AnnotationStore(app, getProject()).loadAll();
        // Keeps only this fragment's type, in the current sort order. rebuildIndex then makes row
        // i map to the i-th annotation shown.
        annotations = annotationService.filterAndSort(data, getAnnotationType(), getSortOrder());
        rebuildIndex();
    }

    public static AnnotationsFragment newInstance(AnnotationType type) {
        AnnotationsFragment fragment = new AnnotationsFragment();
        Bundle args = new Bundle();
        String value = type.getValue();
        args.putString("type", value);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Sorts the loaded list again in place, renumbers the index and re-renders. annotationService
     * must already exist from loadPage.
     */
    public void setSortOrder(AnnotationSortMode order) {
        sortOrder = order;
        resortAnnotations();
        sendAnnotationsToViewer();
    }

    private AnnotationSortMode getSortOrder() {
        return sortOrder;
    }

    private void resortAnnotations() {
        annotationService.sortAnnotations(annotations, getSortOrder());
        rebuildIndex();
    }

    private void rebuildIndex() {
        // Uses a fresh map each time, so no stale keys survive. An empty list gives an empty map.
        annotationsByIndex = new SparseArray();
        int index = 0;
        for (Object item : annotations) {
            Annotation annotation = (Annotation)item;
            annotationsByIndex.put(index++, annotation);
        }
    }
}
