/*
 * Two-pane tab: renders the first and second slots side by side, and setSelection fills the second
 * slot because the pane index is 1.
 */
package app.landatro.cache;

import app.xml.export.LayoutMode;
import app.xml.export.LayoutWriter;

public class TwoPaneFragment extends LayoutPaneFragment {

   @Override
   public LayoutMode getLayoutMode() {
      return LayoutMode.TWO_PANE;
   }
   
   
   public static TwoPaneFragment newInstance() {
      return new TwoPaneFragment();
   }


   @Override
   protected int getPaneIndex() {
      return 1;
   }


   @Override
   protected String buildLayoutText(LayoutWriter writer) {
      return writer.renderTwoPane(firstSelection, secondSelection);
   }
}
