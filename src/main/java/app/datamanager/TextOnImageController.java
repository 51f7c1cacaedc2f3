/*
 * Drives MainActivity's text-on-image screens, which it finds by tag: Text_On_Image for the main
 * screen, Edit_Text_On_Image and Crop_Image for its sub-screens. The open methods add a fragment
 * under its tag and refresh the action bar. Each confirm method takes the result from its
 * sub-screen, hands it to the main fragment when one is present, then calls goBack.
 * startTextOnImage points the session at the book, chapter and section named by the intent's
 * lookup options before adding the main screen.
 */
package app.datamanager;

import app.html.Translator;

import app.scripture.BibleSession;
import app.scripture.BookDocument;
import app.scripture.Chapter;
import app.scripture.Document;
import app.scripture.LookupOptions;

import app.reader.ui.CropFragment;
import app.reader.ui.EditTextOnImageFragment;
import app.reader.ui.TextOnImageFragment;

import media.MediaIcons;

import app.xml.export.HtmlRenderer;

import share.ShareItems;

import app.html2.OutputFormat;

import androidx.fragment.app.Fragment;

public class TextOnImageController {
	private final MainActivity activity;

	TextOnImageController(MainActivity activity) {
		this.activity = activity;
	}

	private BibleSession getAppState() { return activity.getLibrary(); }
	private String localize(String value) { return Translator.INSTANCE.translate(value); }

	TextOnImageFragment findTextFragment() {
		var imageFragment = activity.getSupportFragmentManager().findFragmentByTag("Text_On_Image");
		// A missing fragment, or one of another type under the tag, gives null, and each caller
		// here checks for it.
		if (imageFragment instanceof TextOnImageFragment)
			return (TextOnImageFragment)imageFragment;
		return null;
	}

	void showMessage(String message) { activity.showPlainMessage(message); }

	void updateText(String text) {
		var fragment = findTextFragment();
		if (fragment != null) {
			fragment.updateText(text);
		}
	}

	void confirmEdit() {
		Fragment editTextFragment = activity.getSupportFragmentManager().findFragmentByTag("Edit_Text_On_Image");
		// With no edit fragment under the tag nothing happens, not even goBack.
		if (editTextFragment instanceof EditTextOnImageFragment) {
			var editFragment = (EditTextOnImageFragment)editTextFragment;
			var value = editFragment.getText();
			var subtext = editFragment.getSubtext();
			var fragment = findTextFragment();
			if (fragment != null) {
				fragment.applyEditedText(value, subtext);
			}
			// Runs even when the main fragment is gone, so the edit screen still closes.
			activity.goBack();
		}
	}

	void showSaveOptions() {
		var imageFragment = findTextFragment();
		if (imageFragment != null) {
			var section = getAppState().getCurrentSectionOrDefault();
			var supportsVersesMedia = section != null && section.hasBookNumbering();
			var canShareVideo = imageFragment.canShareVideo();
			// Without video support, save the image directly; otherwise offer image or video
			if (!supportsVersesMedia || !canShareVideo || !activity.hasFeature("text-on-image-video")) {
				imageFragment.saveImage();
				return;
			}
			var actionsheet = activity.getActionSheet();
			if (actionsheet != null) {
				var actions = new ShareItems();
				// Ids 202 and 203 tell a save pick apart from the 200 and 201 used by
				// showShareOptions. With no action sheet, nothing is shown.
				actions.addItem(202, DrawableIds.drawableLowerS, localize("Text_On_Image_Save_Image"));
				actions.addItem(203, MediaIcons.shareVideoIcon, localize("Text_On_Image_Save_Video"));
				actionsheet.show(actions, 0, activity.getContentView(), true);
			}
		}
	}

	void showShareOptions() {
		var imageFragment = findTextFragment();
		if (imageFragment != null) {
			var section = getAppState().getCurrentSectionOrDefault();
			var supportsVersesMedia = section != null && section.hasBookNumbering();
			var canShareVideo = imageFragment.canShareVideo();
			// Without video support, share the image directly; otherwise offer image or video
			if (!supportsVersesMedia || !canShareVideo || !activity.hasFeature("text-on-image-video")) {
				imageFragment.shareImage();
				return;
			}
			var actionsheet = activity.getActionSheet();
			if (actionsheet != null) {
				var actions = new ShareItems();
				actions.addItem(200, DrawableIds.drawableLowerS, localize("Share_Image"));
				actions.addItem(201, MediaIcons.shareVideoIcon, localize("Share_Video"));
				actionsheet.show(actions, 0, activity.getContentView(), true);
			}
		}
	}

	void openEditTextFragment(Document document, BookDocument book, String reference, String subtext) {
		var textFragment = EditTextOnImageFragment.newInstance(reference, subtext);
		activity.addFragment(textFragment, "Edit_Text_On_Image");

		activity.refreshActionBar();
	}

	/**
	 * Crops the picture the text goes on; confirmCrop puts the text on the cropped picture.
	 */
	void openCropFragment() {
		var fragment = findTextFragment();
		// Without a main fragment or a background file there is nothing to crop, so no screen
		// opens.
		if (fragment != null && fragment.getBackgroundFile() != null) {
			activity.addFragment(CropFragment.newInstance(fragment.getBackgroundFile()), "Crop_Image");
			activity.refreshActionBar();
		}
	}

	void confirmCrop() {
		Fragment cropFragment = activity.getSupportFragmentManager().findFragmentByTag("Crop_Image");
		if (cropFragment instanceof CropFragment) {
			// The cropped file becomes the new background. The crop screen closes even if the main
			// fragment is gone.
			var file = ((CropFragment) cropFragment).saveCroppedImage();
			var fragment = findTextFragment();
			if (fragment != null) {
				fragment.setBackgroundFile(file);
			}
			activity.goBack();
		}
	}

	void openTextFragment(LookupOptions options, String reference, String subtext) {
		var textFragment = TextOnImageFragment.newInstance(options, reference, subtext);
		activity.addFragment(textFragment, "Text_On_Image");

		activity.refreshActionBar();
	}

	void startTextOnImage() {
		if (!activity.checkReady())
			return;

		activity.clearState();
		activity.closeDrawers();
		var options = activity.getLookupOptions(activity.getIntent());
		Document document;
		// The resolved document is used below without a null check, so a named collection must
		// match a book the session holds.
		if (options.hasCollection())
			document = getAppState().findBookByCode(options.getCollectionId());
		else
			document = getAppState().getActiveBook();
		BookDocument book;
		if (options.hasBook())
			book = document.findEntry(options.getBookCode());
		else
			book = document.getFirstEntry();
		// The book may be null and is still passed on. The section then stays null and openReader
		// gets a null book code.
		activity.onBookChanged(book);
		getAppState().setCurrentChapter(book);
		Chapter section = null;
		if (book != null)
			section = book.getChapter(options.getChapter());
		activity.openReader(document, book != null ? book.getBookCode() : null, options.getChapter());
		getAppState().setCurrentSection(section);
		var subtext = new HtmlRenderer(getAppState(), OutputFormat.APP).getReferenceText(document, options);
		var reference = getAppState().formatReference(document, options);
		activity.closeDrawers();
		var textFragment = TextOnImageFragment.newInstance(options, reference, subtext);
		// Unlike openTextFragment, this adds the fragment through its own transaction with no
		// addToBackStack call, and it sets the display mode instead of refreshing the action bar.
		// commit only schedules the add, so findTextFragment can return null until the transaction
		// runs.
		var transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(activity.getContainerId(), textFragment, "Text_On_Image");
		transaction.commit();
		activity.setDisplayMode(75);
	}
}
