/*
 * Verse-by-verse tab: renders all three slots interlinearly. A book given to setSelection goes to
 * slot 2 when the project has several verse-by-verse books, otherwise to slot 1.
 */
package app.landatro.cache;

import app.scripture.BibleSession;
import app.xml.export.LayoutMode;
import app.xml.export.LayoutWriter;

public class VerseByVerseFragment extends LayoutPaneFragment {
   
   @Override
   public LayoutMode getLayoutMode() {
      return LayoutMode.VERSE_BY_VERSE;
   }
   
   
   public static VerseByVerseFragment newInstance() {
      return new VerseByVerseFragment();
   }
   
   
   @Override
   protected int getPaneIndex() {
      BibleSession project = getProject();
      // A missing project also gives slot 1.
      return project != null && project.hasMultipleVerseByVerseBooks() ? 2 : 1;
   }


   @Override
   protected String buildLayoutText(LayoutWriter writer) {
      return writer.renderInterlinear(firstSelection, secondSelection, thirdSelection);
   }
}
