/*
 * Supplies one pager tab for each layout mode enabled in the session's layout settings. It also
 * keeps a direct reference to each tab's pane fragment, so callers can query, fill, refresh and
 * save them by mode. `getCount` assigns the tab positions on its first call and caches them, so
 * the listener must be set before the pager asks for its count. `getItem` and `instantiateItem`
 * both fill the fragment fields. Mode-based methods skip any fragment that has not been created
 * yet.
 */
package app.landatro.cache;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.scripture.BibleSession;
import app.scripture.Document;
import app.settings2.LayoutSettings;
import app.xml.export.LayoutMode;

public class LayoutPagerAdapter extends FragmentPagerAdapter {
   
   /**
    * Session whose settings decide which modes get a tab; read only by getCount.
    */
   private BibleSession listener;

   /**
    * -1 means positions have not been computed yet; getCount fills this and the three positions
    * once.
    */
   private int pageCount = -1;
   
   /**
    * Tab position of each mode, or -1 when that mode is disabled or positions are not yet
    * computed.
    */
   private int singlePanePosition = -1;
   private int twoPanePosition = -1;
   private int verseByVersePosition = -1;
   
   private SinglePaneFragment singlePaneFragment;
   private TwoPaneFragment twoPaneFragment;
   private VerseByVerseFragment verseFragment;
   
   
   LayoutPagerAdapter(FragmentManager fm) {
      super(fm);
   }

   
   private BibleSession getListener() {
      return listener;
   }
   
   
   /**
    * Only stores a fragment whose type matches the mode assigned to that position.
    */
   private void registerFragment(Fragment fragment, int position) {
      if (position == singlePanePosition) {
         if (fragment instanceof SinglePaneFragment) {
            singlePaneFragment = (SinglePaneFragment) fragment;
         }
      } else if (position == twoPanePosition) {
         if (fragment instanceof TwoPaneFragment) {
            twoPaneFragment = (TwoPaneFragment) fragment;
         }
      } else if (position == verseByVersePosition) {
         if (fragment instanceof VerseByVerseFragment) {
            verseFragment = (VerseByVerseFragment) fragment;
         }
      }
   }
   
   
   /**
    * Two-pane is tested first, then verse-by-verse; any other position, including one not matching
    * any tab, maps to single pane.
    */
   public LayoutMode getModeAt(int position) {
      if (position == twoPanePosition) {
         return LayoutMode.TWO_PANE;
      }
      
      if (position == verseByVersePosition) {
         return LayoutMode.VERSE_BY_VERSE;
      }
      
      return LayoutMode.SINGLE_PANE;
   }
   
   
   /**
    * Returns -1 for a disabled mode, so callers must check for a negative result.
    */
   int positionOf(LayoutMode mode) {
      switch (mode) {
         case TWO_PANE:
            return twoPanePosition;

         case VERSE_BY_VERSE:
            return verseByVersePosition;
            
         default:
            return singlePanePosition;
      }
   }
   
   
   public boolean hasFragment(LayoutMode mode) {
      switch (mode) {
         case TWO_PANE:
            return twoPaneFragment != null;

         case VERSE_BY_VERSE:
            return verseFragment != null;
            
         default:
            return singlePaneFragment != null;
      }
   }
   

   /**
    * Stops asking further fragments once one reports a change.
    */
   boolean hasChanges() {
      boolean modified = false;
      if (singlePaneFragment != null) {
         modified = singlePaneFragment.hasChanges();
      }
      
      if (!modified && twoPaneFragment != null) {
         modified = twoPaneFragment.hasChanges();
      }
      
      if (!modified && verseFragment != null) {
         modified = verseFragment.hasChanges();
      }
      
      return modified;
   }
   
   
   /**
    * Only verse-by-verse and two-pane panes take a slot update here; single-pane requests do
    * nothing.
    */
   public void setSelection(LayoutMode layoutMode, int position, Document doc) {
      switch(layoutMode) {
         case VERSE_BY_VERSE: {
            if (verseFragment != null) {
               verseFragment.updateSelection(position, doc);
            }
            break;
         }
         
         case TWO_PANE: {
            if (twoPaneFragment != null) {
               twoPaneFragment.updateSelection(position, doc);
            }
            break;
         }
         
         default:
            break;
      }
   }
   
   
   public void refreshAll() {
      if (singlePaneFragment != null) {
         singlePaneFragment.refreshSelections();
      }
      
      if (twoPaneFragment != null) {
         twoPaneFragment.refreshSelections();
      }
      
      if (verseFragment != null) {
         verseFragment.refreshSelections();
      }
   }


   @Override
   public int getCount() {
      // Positions are consecutive in the fixed order single, two-pane, verse: with only two-pane
      // and verse enabled, twoPanePosition is 0, verseByVersePosition is 1, singlePanePosition is
      // -1, and the count is 2. With no listener the count stays 0.
      if (pageCount < 0) {
         pageCount = 0;
         BibleSession listener = getListener();
         if (listener != null) {
            // Assign consecutive tab positions to the enabled layout modes
            LayoutSettings settings = listener.getSettings().getLayoutSettings();
            if (settings.getOrCreateForLayout(LayoutMode.SINGLE_PANE).isEnabled()) {
               singlePanePosition = pageCount++;
            } else {
               singlePanePosition = -1;
            }
            
            if (settings.getOrCreateForLayout(LayoutMode.TWO_PANE).isEnabled()) {
               twoPanePosition = pageCount++;
            } else {
               twoPanePosition = -1;
            }
            
            if (settings.getOrCreateForLayout(LayoutMode.VERSE_BY_VERSE).isEnabled()) {
               verseByVersePosition = pageCount++;
            } else {
               verseByVersePosition = -1;
            }
         }
      }
      
      return pageCount;
   }

   
   /**
    * Reuses the held fragment for a mode, creating it on first request; a position matching no
    * enabled mode gives null.
    */
   @Override
   public Fragment getItem(int position) {
      if (position == singlePanePosition) {
         if (singlePaneFragment == null) {
            singlePaneFragment = SinglePaneFragment.newInstance();
         }
         
         return singlePaneFragment;
      }
      
      if (position == twoPanePosition) {
         if (twoPaneFragment == null) {
            twoPaneFragment = TwoPaneFragment.newInstance();
         }
         
         return twoPaneFragment;
      }
      
      if (position == verseByVersePosition) {
         if (verseFragment == null) {
            verseFragment = VerseByVerseFragment.newInstance();
         }
         
         return verseFragment;
      }
      
      return null;
   }
   
   
   /**
    * POSITION_NONE makes the ViewPager treat every page as removed on notifyDataSetChanged and
    * instantiate them again.
    */
   @Override
   public int getItemPosition(Object object) {
      return POSITION_NONE;
   }

   
   @Override
   public CharSequence getPageTitle(int position) {
      return "";
   }

   
   void saveAllSelections() {
      if (singlePaneFragment != null) {
         singlePaneFragment.saveSelections();
      }
      
      if (twoPaneFragment != null) {
         twoPaneFragment.saveSelections();
      }
      
      if (verseFragment != null) {
         verseFragment.saveSelections();
      }
   }
   
   
   /**
    * The doc lands in the slot chosen by the fragment's own getPaneIndex.
    */
   public void applyCollection(LayoutMode layoutMode, Document doc) {
      switch (layoutMode) {
         case VERSE_BY_VERSE:
            if (verseFragment != null) {
               verseFragment.setSelection(doc);
            }
            break;
         
         case TWO_PANE:
            if (twoPaneFragment != null) {
               twoPaneFragment.setSelection(doc);
            }
            break;
         
         case SINGLE_PANE:
         default:
            if (singlePaneFragment != null) {
               singlePaneFragment.setSelection(doc);
            }
            break;
      }
   }
   

   /**
    * FragmentPagerAdapter can return a fragment the FragmentManager restored without calling
    * getItem, so the fields are refreshed here as well.
    */
   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      Object fragment = super.instantiateItem(container, position);
      if (fragment instanceof Fragment) {
         registerFragment((Fragment) fragment, position);
      }
      return fragment;
   }


   public void setListener(BibleSession listener) {
      this.listener = listener;
   }
}
