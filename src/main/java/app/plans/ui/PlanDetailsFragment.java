/*
 * Shows one reading plan as a page with an optional header image, a row of icon tabs and an HTML
 * view whose content depends on the selected tab: overview, a single day, or an about page.
 * populate builds the image, then the tabs, then the HTML view, and renders the current tab. Tab
 * selection flows through the tab listener into setCurrentTab and refreshContent. Links clicked in
 * the page arrive in onCommand, which changes dayIndex, patches the page with JavaScript, starts
 * or stops the plan, or reports to the host activity through OnPlanListener. The third tab exists
 * only while the plan is started; startPlan adds it and stopPlan removes it.
 */
package app.plans.ui;

import app.calculator.DialogHandle;
import app.calculator.DialogListener;
import app.calculator.DialogListenerDefaults;
import app.calculator.ProgressDialog;

import app.audio.DialogButton;

import app.media2.ViewUtils;

import app.plan.Plan;
import model.PlanDay;
import model.PlanFormatter;
import model.PlanItem;
import model.PlanRecord;
import annotations.PaneStore;
import model.PlanSetupStep;

import app.datamanager.DrawableIds;

import app.media.TextDrawer;
import app.media.MediaDrawables;

import app.reader.ui.BaseReaderFragment;

import app.html.StringUtils;

import app.views.ScaledImageView;

import com.google.android.material.tabs.TabLayout;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

public class PlanDetailsFragment extends BaseReaderFragment {
   private TabLayout tabLayout;
   /**
    * Index of the tab whose content refreshContent renders: 0 overview, 1 day view, 2 about. It is
    * initialised in setupTabs and then set from the tab listener.
    */
   private int currentTab = 0;
   /**
    * Main-thread handler that runs item selection shortly after a link click, rather than inside
    * the command callback.
    */
   private final Handler handler = new Handler(Looper.getMainLooper());
   private Plan plan;
   /**
    * Day number passed to the formatter and used as the record position. onCreate derives it from
    * the arguments or the plan's current day, and the D- and PLAN-continue commands change it.
    */
   private int dayIndex = 1;
   private PlanDetailsFragment.OnPlanListener listener;

   /**
    * Drops the third tab only when all three are present, so calling it for a plan that was never
    * started has no effect.
    */
   private void removeExtraTab() {
      if (this.tabLayout.getTabCount() == 3) {
         this.tabLayout.removeTabAt(2);
      }

   }

   /**
    * Called from the tab listener; every change of selection re-renders the HTML view for the new
    * tab.
    */
   private void setCurrentTab(int tab) {
      this.currentTab = tab;
      this.refreshContent();
   }

   /**
    * Sizes the image from computeImageBounds. When the image fits, the bounds carry width -1 and
    * height -2, which go straight into the layout params with a fixed side margin of 4. Otherwise
    * the width is explicit and the side margins split the unused screen width evenly: a screen of
    * 1080 and an image width of 533 give (1080 - 533) / 2 = 273 on each side.
    */
   private void fitImageView(ImageView view, Drawable drawable) {
      Rect bounds = this.computeImageBounds(drawable);
      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(bounds.width(), bounds.height());
      int margin;
      if (bounds.width() == -1) {
         margin = 4;
      } else {
         margin = (this.getScreenWidth() - bounds.width()) / 2;
      }

      params.setMargins(margin, this.dpToPx(4), margin, 8);
      view.setLayoutParams(params);
   }

   /**
    * Colours come from the style sheet selectors, with fallbacks where none is defined. The dark
    * theme overrides only the selection indicator, with a fixed colour.
    */
   private void applyTabColors() {
      int background = this.getStyleColor("ui.plans.tabs", "background-color");
      this.tabLayout.setBackgroundColor(background);
      int color;
      if (this.getLibrary().getSettings().isDarkTheme()) {
         this.tabLayout.setSelectedTabIndicatorColor(-3355444);
      } else {
         color = this.getStyleColor("ui.plans.tabs", "color");
         this.tabLayout.setSelectedTabIndicatorColor(color);
      }

      // The three state sets all map to the same colour, so icons and labels look the same in
      // every state the list covers.
      int[][] states = new int[][]{{-16842912}, {16842912}, new int[0]};
      color = this.getStyleColorOr("ui.plans.tabs.icon", "color", -16777216);
      ColorStateList iconColors = new ColorStateList(states, new int[]{color, color, color});
      this.tabLayout.setTabIconTint(iconColors);
      color = this.getStyleColorOr("ui.plans.tabs.text", "color", -16777216);
      ColorStateList textColors = new ColorStateList(states, new int[]{color, color, color});
      this.tabLayout.setTabTextColors(textColors);
   }

   /**
    * Appends the about tab, tinted like the others. Nothing here checks the tab count, so callers
    * add it only when it is absent.
    */
   private void addThirdTab() {
      TabLayout.Tab tab = this.tabLayout.newTab();
      tab.setIcon(ViewUtils.getTintedDrawable(this.getActivity(), MediaDrawables.drawableThird, this.getTabIconColor()));
      this.tabLayout.addTab(tab);
   }

   /**
    * Creates the tab row in code: two tabs always, plus a third when the plan is started. A
    * started plan opens on the day tab, otherwise on the overview.
    */
   private void setupTabs() {
      TabLayout layout = new TabLayout(this.getActivity());
      // Position 1 places the tabs right after the header image that addPlanImage inserts at
      // position 0, which is why populate runs addPlanImage first.
      this.getContainer().addView(layout, 1);
      layout.setSelectedTabIndicatorHeight(this.dpToPx(4));
      layout.setVisibility(0);
      this.tabLayout = layout;
      int iconColor = this.getTabIconColor();
      TabLayout.Tab tab = layout.newTab();
      tab.setIcon(ViewUtils.getTintedDrawable(this.getActivity(), DrawableIds.drawableFirst, iconColor));
      layout.addTab(tab);
      tab = layout.newTab();
      tab.setIcon(ViewUtils.getTintedDrawable(this.getActivity(), DrawableIds.drawableSecond, iconColor));
      layout.addTab(tab);
      if (this.plan.isStarted()) {
         this.addThirdTab();
      }

      int selected;
      if (this.plan.isStarted()) {
         selected = 1;
      } else {
         selected = 0;
      }

      this.currentTab = selected;
      // The initial tab is selected before the listener is attached, so no refresh happens here;
      // populate renders the content afterwards.
      TabLayout tabs = this.tabLayout;
      tabs.selectTab(tabs.getTabAt(selected));
      // Only a change of selection is handled. Reselecting the current tab does nothing, so code
      // that selects an already active tab does not re-render the page.
      layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         public void onTabReselected(TabLayout.Tab selectedTab) {
         }
         public void onTabSelected(TabLayout.Tab selectedTab) {
            PlanDetailsFragment.setTabFromListener(PlanDetailsFragment.this, selectedTab.getPosition());
         }
         public void onTabUnselected(TabLayout.Tab selectedTab) {
         }
      });
      this.applyTabColors();
   }

   /**
    * Loads the plan image through the cache manager and inserts it at the top of the container.
    * Load failures and out-of-memory errors are logged and the page is shown without an image. An
    * empty URL or a null drawable also skips the image.
    */
   private void addPlanImage() {
      if (StringUtils.isNotEmpty(this.plan.getImageTarget().getUrl())) {
         String fileName = this.plan.getImageTarget().getUrl();

         try {
            Drawable drawable = this.getImageLoader().loadImage(fileName);
            if (drawable != null) {
               ScaledImageView imageView = this.createImageView(drawable);
               this.getContainer().addView(imageView, 0);
            }
         } catch (IOException | RuntimeException e) {
            Log.e("Plans", "Failed to load image: " + e.getMessage());
         } catch (OutOfMemoryError e) {
            Log.e("Plans", "Out of memory error loading image '" + fileName + "'");
         }
      }

   }

   /**
    * Asks for confirmation in a dialog shown by the host. Only the YES button stops the plan; any
    * other button does nothing here.
    */
   private void confirmStopPlan() {
      String title = this.localize("Plans_Stop_Plan_Confirm_Title");
      String message = this.localize("Plans_Stop_Plan_Confirm_Message");
      DialogListener dialogListener = new DialogListener() {
         public void onCheckChanged(DialogHandle handle, int which, boolean checked) {
            DialogListenerDefaults.onCheckChanged(this, handle, which, checked);
         }
         public void onButtonClicked(DialogHandle handle, DialogButton button) {
            if (button == DialogButton.YES) {
               PlanDetailsFragment.this.stopPlan();
            }

         }
      };
      ProgressDialog dialog = new ProgressDialog(title, message);
      dialog.prepare();
      dialog.setListener(dialogListener);
      this.showHostDialog(dialog);
   }

   /**
    * Builds the header image view. FIT_XY combined with the computed layout size stretches the
    * drawable to exactly those bounds.
    */
   private ScaledImageView createImageView(Drawable drawable) {
      ScaledImageView imageView = new ScaledImageView(this.getActivity(), null);
      this.fitImageView(imageView, drawable);
      imageView.setAdjustViewBounds(true);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      imageView.setImageDrawable(drawable);
      imageView.requestLayout();
      return imageView;
   }

   /**
    * Loads the plan content on first use, clears the view, then loads the HTML for currentTab. Any
    * index outside 0 to 2 renders an empty page.
    */
   private void refreshContent() {
      if (!this.plan.isLoaded()) {
         this.getPlanLoader().loadPlan(this.plan);
      }

      PlanFormatter formatter = this.getFormatter();
      this.getHtmlView().clear();
      String html;
      switch(this.currentTab) {
      case 0:
         html = formatter.formatOverview(this.plan);
         break;
      case 1:
         html = formatter.formatDay(this.plan, this.dayIndex);
         break;
      case 2:
         html = formatter.formatAbout();
         break;
      default:
         html = "";
      }

      this.getHtmlView().loadHtml(html);
   }

   private PlanFormatter getFormatter() { return this.getPlanLoader().getPlanFormatter(); }

   /**
    * Caps the image height at 40 percent of the screen height while keeping the intrinsic aspect
    * ratio. On a 1080 by 2000 screen the cap is 800. A 600 wide, 400 high image gives ratio 0.667
    * and a full-width height of 720, which is within the cap, so the -1/-2 pair is returned. A 400
    * wide, 600 high image gives ratio 1.5 and a height of 1620, which is over the cap, so the
    * bounds become 533 by 800.
    */
   private Rect computeImageBounds(Drawable drawable) {
      int width = this.getScreenWidth();
      int height = (int)(this.getScreenHeight() * this.getImageWidthPercent() / 100.0D);
      double ratio = (double)drawable.getIntrinsicHeight() / (double)drawable.getIntrinsicWidth();
      int boundsWidth;
      if ((int)((double)width * ratio) > height) {
         boundsWidth = (int)((double)height / ratio);
      } else {
         boundsWidth = -1;
         height = -2;
      }

      return new Rect(0, 0, boundsWidth, height);
   }

   /**
    * Percentage of the screen height, not width, that computeImageBounds lets the image take.
    */
   private int getImageWidthPercent() { return 40; }

   private PaneStore getPlanService() { return this.getLibrary().getPaneSettings(); }

   private PlanActions createPlanActions() { return new PlanActions(this.getContext(), this.getLibrary()); }

   private int getTabIconColor() { return this.getStyleColorOr("ui.plans.tabs.icon", "color", -12303292); }

   /**
    * Looks up the record at dayIndex, then the item at itemIndex within that record's day. It
    * records the item as the current selection and passes it to the host. A missing record or day
    * means nothing happens.
    */
   private void selectDay(int itemIndex) {
      PlanRecord record = this.plan.getRecords().getRecordAt(this.dayIndex);
      PlanDay day;
      if (record != null) {
         day = record.getPlanDay();
      } else {
         day = null;
      }

      if (day != null) {
         PlanItem item = (PlanItem)day.getItems().get(itemIndex);
         if (item != null) {
            this.getLibrary().getHighlights().recordSelection(this.plan, day, item);
            this.listener.onDayChosen(this.getPlan(), item);
         }
      }

   }

   public int getPageId() { return 81; }

   /**
    * Order matters: the image must be in place before the tabs are inserted at position 1, and the
    * HTML view must exist before refreshContent loads into it.
    */
   protected void populate() {
      this.addPlanImage();
      this.setupTabs();
      this.setUpHtmlView();
      this.refreshContent();
   }

   /**
    * Starts a new plan, which also adds the about tab, or resumes a started one. Either way,
    * navigation is refreshed and the day view opens at day 1.
    */
   public void startPlan() {
      if (!this.plan.isStarted()) {
         this.createPlanActions().start(this.plan);
         this.addThirdTab();
      } else {
         this.createPlanActions().resume(this.plan);
      }

      this.getHostApp().getNavigator().update();
      this.dayIndex = 1;
      TabLayout tabs = this.tabLayout;
      // Selecting tab 1 renders the day through the tab listener. If tab 1 is already active, the
      // listener ignores the selection and the page is not redrawn.
      tabs.selectTab(tabs.getTabAt(1));
   }

   /**
    * Stops the plan and returns to the overview before removing the about tab, so the removed tab
    * is never the selected one.
    */
   public void stopPlan() {
      this.createPlanActions().stop(this.plan);
      TabLayout tabs = this.tabLayout;
      tabs.selectTab(tabs.getTabAt(0));
      this.removeExtraTab();
   }

   protected String getBodySelector() { return "body.plan-details"; }

   protected Rect getContentPadding() { return new Rect(0, 0, 0, 0); }

   /**
    * Handles links from the page. D-n shows day n in place, R-n selects item n of the current day
    * after a short delay, and the PLAN- commands start, continue, configure or stop the plan. A
    * non-numeric suffix after D- or R- makes parseInt throw NumberFormatException.
    */
   protected void onCommand(String link) {
      String command = StringUtils.normalizeCommand(link);
      PlanFormatter formatter;
      if (command.startsWith("D-")) {
         // The day is clamped only from above, to the number of records: with 7 records, D-9
         // becomes day 7.
         this.dayIndex = Math.min(Integer.parseInt(command.substring(2)), this.getPlan().getRecords().getRecordList().size());
         PlanRecord record = this.getPlan().getRecords().getRecordAt(this.dayIndex);
         if (record != null) {
            formatter = this.getFormatter();
            // The formatted record is placed inside a single-quoted JavaScript string and swapped
            // into the page container, instead of reloading the whole page.
            String script = "replaceHtmlInsideContainer('" + formatter.formatRecord(record) + "');";
            this.getHtmlView().runJavaScript(script);
         }
      } else if (command.startsWith("R-")) {
         final int itemIndex = Integer.parseInt(command.substring(2));
         // Selection runs 100 ms later on the main thread, through the static helper.
         this.handler.postDelayed(new Runnable() {
            public void run() {
               PlanDetailsFragment.selectDayFromHandler(PlanDetailsFragment.this, itemIndex);
            }
         }, 100L);
      } else {
         // Start and the two setup steps hand the plan to the pane store with the matching step,
         // then tell the host that the plan changed.
         if (command.equals("PLAN-start")) {
            PaneStore service = this.getPlanService();
            service.setupPlan(this.plan, this.getFormatter().getSetupContext(), PlanSetupStep.START);
            this.listener.onPlanUpdated(this.getPlan());
         } else if (command.equals("PLAN-continue")) {
            // Jumps to the record of the plan's current day when there is one; otherwise the day
            // view opens at the existing dayIndex.
            PlanDay currentDay = this.plan.getCurrentDay();
            if (currentDay != null) {
               this.dayIndex = this.plan.getRecords().getRecordFor(currentDay).getDayNumber();
            }

            TabLayout tabs = this.tabLayout;
            tabs.selectTab(tabs.getTabAt(1));
         } else if (command.equals("PLAN-setup-reminders")) {
            PaneStore service = this.getPlanService();
            formatter = this.getFormatter();
            service.setupPlan(this.plan, formatter.getSetupContext(), PlanSetupStep.REMINDERS);
            this.listener.onPlanUpdated(this.getPlan());
         } else if (command.equals("PLAN-setup-dates")) {
            PaneStore service = this.getPlanService();
            formatter = this.getFormatter();
            service.setupPlan(this.plan, formatter.getSetupContext(), PlanSetupStep.DATES);
            this.listener.onPlanUpdated(this.getPlan());
         } else if (command.equals("PLAN-stop")) {
            this.confirmStopPlan();
         }
      }

   }

   /**
    * The host activity must implement OnPlanListener; any other activity fails fast with a
    * ClassCastException that names it. A non-Activity context leaves the listener unset.
    */
   public void onAttach(Context context) {
      super.onAttach(context);
      if (context instanceof Activity) {
         Activity activity = (Activity)context;

         try {
            this.listener = (PlanDetailsFragment.OnPlanListener)activity;
         } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnPlanListener");
         }
      }

   }

   /**
    * Resolves the plan from the plan-id argument, makes sure its content is loaded, and prepares
    * plan actions before choosing the day. A requested day below 1, or no arguments at all, falls
    * back to the plan's current day and then to day 1.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      int day;
      if (arguments != null) {
         String planId = arguments.getString("plan-id");
         this.plan = this.getPlanService().findPlan(planId);
         day = arguments.getInt("plan-day");
      } else {
         day = -1;
      }

      if (!this.plan.isLoaded()) {
         this.getPlanLoader().loadPlan(this.plan);
      }

      this.createPlanActions().initialize();
      if (day < 1) {
         PlanDay currentDay = this.plan.getCurrentDay();
         if (currentDay != null) {
            day = currentDay.getNumber();
         } else {
            day = 1;
         }
      }

      if (this.plan != null) {
         PlanDay planDay = this.plan.getDay(day);
         // The day number is translated to its record, and the record's own day number becomes
         // dayIndex. Without a matching record the view starts at 1.
         PlanRecord record = this.plan.getRecords().getRecordFor(planDay);
         if (record != null) {
            this.dayIndex = record.getDayNumber();
         } else {
            this.dayIndex = 1;
         }
      }
   }

   protected TextDrawer getImageLoader() { return this.getHostApp().getDataManager().getCacheManager(); }
   public Plan getPlan() { return this.plan; }

   /**
    * The arguments are read back in onCreate. Pass a day below 1 to open at the plan's current
    * day.
    */
   public static PlanDetailsFragment newInstance(String planId, int day) {
      PlanDetailsFragment fragment = new PlanDetailsFragment();
      Bundle arguments = new Bundle();
      arguments.putString("plan-id", planId);
      arguments.putInt("plan-day", day);
      fragment.setArguments(arguments);
      return fragment;
   }
   /**
    * Lets the anonymous tab listener reach the private setCurrentTab.
    */
   static void setTabFromListener(PlanDetailsFragment fragment, int tab) {
      fragment.setCurrentTab(tab);
   }

   /**
    * Lets the delayed runnable reach the private selectDay.
    */
   static void selectDayFromHandler(PlanDetailsFragment fragment, int itemIndex) {
      fragment.selectDay(itemIndex);
   }
   /**
    * Callbacks the host activity implements for the plan fragments and dialogs. They cover
    * choosing an item, plan updates, continuing after setup, requests to pick a date or time, and
    * confirmation once a date or time has been saved.
    */
   public interface OnPlanListener {
      void onDayChosen(Plan plan, PlanItem item);
      void onScriptRequested(String script);
      void onPlanContinued(Plan plan);
      void onDateRequested(Plan plan);
      void onPlanUpdated(Plan plan);
      void onTimeRequested(Plan plan, int timeIndex);
      void onTimeSaved();
      void onDateSaved();
   }
}
