/*
 * Hosts the layout chooser: a ViewPager with one pane tab per enabled layout mode, an optional
 * add-Bible button and theme-based styling. The activity must implement `LayoutListener`. It
 * receives change notices and, from `commitSelectedLayout`, whether the chosen mode or saved
 * selections differ from before. A book handed to `requestSelection` is held with the current mode
 * and applied on a later pager message. It is retried from `onCreateView` when its pane fragment
 * did not exist yet.
 */
package app.landatro.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.datamanager.DrawableIds;
import app.datamanager.LayoutIds;
import app.datamanager.ViewIds;
import app.reader.ui.BaseReaderFragment;
import app.scripture.BibleSession;
import app.scripture.Document;
import app.settings2.NotificationState;
import app.settings2.LayoutSettings;
import app.xml.export.LayoutMode;

public class LayoutTabsFragment extends BaseReaderFragment {
   
   private ViewPager viewPager;
   
   private LayoutPagerAdapter pagerAdapter;
   
   private LayoutListener listener = null;
   
   private BibleSession library;
   
   /**
    * Book and mode waiting to be applied; both are cleared together once applied.
    */
   private Document pendingCollection;
   private LayoutMode pendingMode;
   
   
   public interface LayoutListener {
      void onChanged();

      void onDialogDismissed();

      void onCollectionAdded(Document doc);

      void onCollectionRemoved(Document doc);
   
      void onAddBible();
      
      void onSelectionChanged(boolean applied);
      
      void onCollectionChosen(Document doc);
      
      void onPaneSelected(LayoutMode mode, int index, Document doc);

      void onPaneUpdated(LayoutMode mode, int index, Document doc);

      void onChangeViewerClicked();
   }

   
   /**
    * Waits, leaving the pending pair in place, until the adapter holds a fragment for the pending
    * mode. It refreshes all panes before assigning the book, so the assignment works on
    * re-resolved selections.
    */
   private void applyPendingSelection() {
      if (pendingCollection == null || pendingMode == null || pagerAdapter == null || !pagerAdapter.hasFragment(pendingMode)) {
         return;
      }
      
      pagerAdapter.refreshAll();
      pagerAdapter.applyCollection(pendingMode, pendingCollection);
      
      pendingCollection = null;
      pendingMode = null;
      notifyListener();
   }


   /**
    * The button needs both the enabled and the secondary-enabled flags of the notification state.
    */
   private boolean isAddEnabled() {
      return getSettings().isEnabled() && getSettings().isSecondaryEnabled();
   }
    
    
   /**
    * Falls back to the stored layout mode until the pager and adapter exist.
    */
   private LayoutMode currentMode() {
      LayoutMode mode = getThemeSettings().getLayoutMode();
      if (pagerAdapter != null && viewPager != null) {
         mode = pagerAdapter.getModeAt(viewPager.getCurrentItem());
      }
      
      return mode;
   }
   
   
   private TabLayout findTabLayout(View root) {
      return root != null ? (TabLayout) root.findViewById(ViewIds.tabLayout) : null;
   }
   

   private NotificationState getSettings() {
      return getLibrary().getNotificationState();
   }
   
   
   /**
    * Leaves the layout untouched when it has no add button.
    */
   private void setupAddButton(View root) {
      Button addButton = (Button) root.findViewById(ViewIds.addBibleButton);
      if (addButton == null) {
         return;
      }
      
      if (isAddEnabled()) {
         addButton.setText(getLocalizedString("LandaTro_Add_Bible_Button"));
         addButton.setVisibility(View.VISIBLE);
         addButton.setOnClickListener(v -> listener.onAddBible());
         applyTextStyle(getLibrary(), addButton, "ui.layout-button", getTypeface(getLibrary(), "ui.layout-button"));
         roundCorners(addButton);
         addButton.setAllCaps(false);
      } else {
         addButton.setVisibility(View.GONE);
      }
   }

   
   private void setupInsets(View pageView) {
      // Applies system-bar insets to left, right and bottom padding while keeping the existing top
      // padding; returning the insets passes them on to child views.
      ViewCompat.setOnApplyWindowInsetsListener(pageView, (view, insets) -> {
         Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
         view.setPadding(systemBars.left, view.getPaddingTop(), systemBars.right, systemBars.bottom);
         return insets;
      });
   }
   
   
   private void setLibrary(BibleSession library) {
      this.library = library;
   }
   
   
   /**
    * The session handed to newInstance, or the application's one once the fragment is recreated.
    */
   @Override
   protected BibleSession getLibrary() {
      return library != null ? library : super.getLibrary();
   }
   
   
   public static LayoutTabsFragment newInstance(BibleSession dataSource) {
      LayoutTabsFragment fragment = new LayoutTabsFragment();
      fragment.setLibrary(dataSource);
      return fragment;
   }

   
   private void notifyListener() {
      if (listener != null) {
         listener.onChanged();
      }
   }

   
   /**
    * Does nothing before the pager exists; onCreateView schedules the pending selection again.
    */
   private void schedulePendingSelection() {
      if (viewPager != null) {
         viewPager.post(this::applyPendingSelection);
      }
   }

   
   private void roundCorners(Button button) {
      if (button.getBackground() instanceof GradientDrawable) {
         // mutate() gives this button its own drawable state, so the 12dp radius does not spread
         // to other views sharing the background.
         GradientDrawable drawable = (GradientDrawable) button.getBackground().mutate();
         int radius = dpToPx(12);
         drawable.setCornerRadius(radius);
      }
   }
   
   
   private void setTabIcon(TabLayout tabLayout, int position, int drawableId) {
      TabLayout.Tab tab = tabLayout.getTabAt(position);
      if (tab != null) {
         tab.setIcon(drawableId);
      }
   }
   
   
   private void applyBackground(View rootView) {
      String color = getThemeSettings().resolveAttribute("ui.dialog", "background-color");
      // Color.parseColor throws IllegalArgumentException if the theme value is not a parsable
      // color.
      rootView.setBackgroundColor(Color.parseColor(color));
   }
   
   
   /**
    * Needs the adapter and the tabs created by setupWithViewPager; disabled modes have position -1
    * and get no icon.
    */
   private void styleTabs(TabLayout tabLayout) {
      if (tabLayout != null) {
         tabLayout.setBackgroundColor(getStyleColor("ui.layouts.tabs", "background-color"));
         tabLayout.setSelectedTabIndicatorColor(getStyleColor("ui.layouts.tabs", "color"));

         boolean isDark = getThemeSettings().isDarkTheme();

         int posSinglePane = pagerAdapter.positionOf(LayoutMode.SINGLE_PANE);
         if (posSinglePane >= 0) {
            setTabIcon(tabLayout, posSinglePane, isDark ? DrawableIds.drawableSinglePaneDark : DrawableIds.drawableSinglePaneLight);
         }

         int posTwoPane = pagerAdapter.positionOf(LayoutMode.TWO_PANE);
         if (posTwoPane >= 0) {
            setTabIcon(tabLayout, posTwoPane, isDark ? DrawableIds.drawableTwoPaneDark : DrawableIds.drawableTwoPaneLight);
         }

         int posVerseByVerse = pagerAdapter.positionOf(LayoutMode.VERSE_BY_VERSE);
         if (posVerseByVerse >= 0) {
            setTabIcon(tabLayout, posVerseByVerse, isDark ? DrawableIds.drawableVerseDark : DrawableIds.drawableVerseLight);
         }
      }
   }
   
   
   /**
    * Requires the view to exist. A LayoutSettings built from the current settings is taken before
    * saving, so applied is true when the tab's mode differs from the stored one or the saved
    * selections changed anything.
    */
   public void commitSelectedLayout() {
      LayoutMode originalMode = getThemeSettings().getLayoutMode();
      LayoutSettings oldSettings = new LayoutSettings(getThemeSettings().getLayoutSettings());
      
      int position = viewPager.getCurrentItem();
      LayoutMode layoutMode = pagerAdapter.getModeAt(position);
      getThemeSettings().setLayoutMode(layoutMode);
      
      pagerAdapter.saveAllSelections();

      boolean notSame = !oldSettings.equals(getThemeSettings().getLayoutSettings());
      boolean applied = layoutMode != originalMode || notSame;
      
      listener.onSelectionChanged(applied);
   }
   
  
   /**
    * Reports false before the view is created, since nothing can have changed yet.
    */
   public boolean hasPendingChanges() {
      if (pagerAdapter == null || viewPager == null) {
         return false;
      }

      LayoutMode originalMode = getThemeSettings().getLayoutMode();
      int position = viewPager.getCurrentItem();
      
      LayoutMode selectedMode = pagerAdapter.getModeAt(position);
      return selectedMode != originalMode || pagerAdapter.hasChanges();
   }
   
   
   /**
    * Null is ignored; the book targets the mode of the tab visible now.
    */
   public void requestSelection(Document doc) {
      if (doc == null) {
         return;
      }
      
      pendingCollection = doc;
      pendingMode = currentMode();
      schedulePendingSelection();
   }

   
   public void clearSelections(Document doc) {
      if (pagerAdapter != null) {
         pagerAdapter.refreshAll();
         notifyListener();
      }
   }
   
   
   /**
    * Requires the adapter, so it must only be called after onCreateView.
    */
   public void setPaneCollection(LayoutMode layoutMode, int index, Document doc) {
      pagerAdapter.setSelection(layoutMode, index, doc);
      notifyListener();
   }
   
   
   @Override
   public int getDefaultFragmentId() {
      return 52;
   }
   
   
   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      
      if (context instanceof Activity) {
         Activity activity = (Activity) context;
         try {
            // The cast fails unless the activity implements LayoutListener, and the rethrown
            // exception names the activity.
            listener = (LayoutListener) activity;
         } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnLayoutListener");
         }
      }
   }
   
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View pageView = inflater.inflate(LayoutIds.layoutTabs, container, false);

      setupInsets(pageView);
      
      viewPager = pageView.findViewById(ViewIds.viewPager);

      setupAddButton(pageView);
      
      TabLayout tabLayout = findTabLayout(pageView);
      
      // The listener is set before the adapter is attached, because getCount reads the enabled
      // modes through it and caches the answer.
      pagerAdapter = new LayoutPagerAdapter(getChildFragmentManager());
      pagerAdapter.setListener(getLibrary());
      viewPager.setAdapter(pagerAdapter);
      tabLayout.setupWithViewPager(viewPager);
      
      // With a single enabled mode the tab strip is hidden.
      if (pagerAdapter.getCount() == 1) {
         tabLayout.setVisibility(View.GONE);
      } else {
         styleTabs(tabLayout);
         tabLayout.setSelectedTabIndicatorHeight(dpToPx(4));
      }
      
      // Continue to select the correct one
      LayoutMode layoutMode = getThemeSettings().getLayoutMode();
      int index = pagerAdapter.positionOf(layoutMode);
      viewPager.setCurrentItem(index);
      // The listener is added after the initial setCurrentItem, so only later page changes notify.
      viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         
         @Override
         public void onPageSelected(int position) {
            notifyListener();
         }
      });
      
      schedulePendingSelection();
      
      applyBackground(pageView);
      
      return pageView;
   }
}
