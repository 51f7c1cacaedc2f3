/*
 * Steps through a plan's setup questions one page at a time, rendering each as HTML and skipping
 * any that do not apply to the plan. The question navigator held by the plan keeps the position
 * and the answers, so checkbox and radio commands change its items in place. Date and time answers
 * are delegated to the host through OnPlanListener. When the questions run out, the plan is marked
 * complete and a summary page is shown.
 */
package app.plans.ui;

import model.CheckItem;
import app.plan.Plan;
import model.PlanFormatter;
import model.PlanQuestion;
import model.QuestionNav;

import app.reader.ui.BaseReaderFragment;

import app.html.StringUtils;

import app.html.Permissions;
import app.media.PermissionHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

public class PlanQuestionFragment extends BaseReaderFragment {
	private PlanDetailsFragment.OnPlanListener listener;
	private Plan plan;
	private PlanFormatter formatter;
	private QuestionNav questionNav;
	public PlanQuestionFragment() {
	}
	/**
	 * Reminders need the notification permission; without it the permission is asked for
	 * (request code 220) and the step is blocked.
	 */
	private boolean checkCanProceed() {
		if (this.questionNav.needsAnswer()) {
			boolean enabled = PermissionHelper.isPermissionGranted(this.getActivity(), Permissions.POST_NOTIFICATIONS);
			if (!enabled) {
				new PermissionHelper(this.getActivity()).requestNotificationPermission(220);
				return false;
			}
		}
		return true;
	}
	@Override
	public int getPageId() {
		return 82;
	}
	public void populate() {
		this.refreshContent();
	}
	/**
	 * Sets up the HTML view on every refresh. It then shows the current question or, once none is
	 * left, the completion page with the navigator's summary.
	 */
	private void refreshContent() {
		this.setUpHtmlView();
		this.getHtmlView().clear();
		PlanQuestion question = this.currentQuestion();
		String html;
		if (question != null) {
			html = this.formatter.formatQuestion(this.plan, question);
		} else {
			html = this.formatter.formatCompletion(this.plan, this.questionNav.getSummary());
		}
		this.getHtmlView().loadHtml(html);
	}
	private PlanQuestion currentQuestion() {
		return this.questionNav.getCurrent();
	}
	/**
	 * Always moves at least one step, then keeps moving past questions that do not apply. Returns
	 * null when the end is reached.
	 */
	private PlanQuestion advanceQuestion() {
		this.questionNav.advance();
		while (this.currentQuestion() != null && !this.currentQuestion().appliesTo(this.plan)) {
			this.questionNav.advance();
		}
		return this.currentQuestion();
	}
	@Override
	protected Rect getContentPadding() {
		return new Rect(0, 0, 0, 0);
	}

	@Override
	protected void onCommand(String input)
	{
		// ---- Normalize ----
		String command = StringUtils.normalizeCommand(input);
		// Commands with a prefix are matched case-sensitively, while the PLAN- commands ignore
		// case.
		PlanQuestion question = this.currentQuestion();

		// ---- Handle Null Question ----
		if (question == null)
		{
			// Without a current question only the continue command applies
			if (command.equalsIgnoreCase("PLAN-continue"))
			{
				this.listener.onPlanContinued(this.getPlan());
			}
			return;
		}

		// ---- Handle Checkbox ----
		if (command.startsWith("C-"))
		{
			int itemIndex = StringUtils.parseInt(command.substring(2));
			CheckItem item = (CheckItem) question.getItems().get(itemIndex);

			// Toggles the item and mirrors the new state in the page: C-2 on an unchecked box runs
			// changeCheckbox(2, true);.
			item.setChecked(!item.isChecked());

			String jsFn = "changeCheckbox(" + itemIndex + ", " + item.isChecked() + ");";
			this.getHtmlView().runJavaScript(jsFn);
			return;
		}

		// ---- Handle Radio Button ----
		if (command.startsWith("R-"))
		{
			// Radio items are exclusive: all items are cleared before the chosen one is checked.
			// The page is not updated from here.
			int itemIndex = StringUtils.parseInt(command.substring(2));
			for (Object obj : question.getItems())
			{
				((CheckItem) obj).setChecked(false);
			}
			((CheckItem) question.getItems().get(itemIndex)).setChecked(true);
			return;
		}

		// ---- Handle Date ----
		if (command.equalsIgnoreCase("PLAN-date"))
		{
			this.listener.onDateRequested(this.getPlan());
			return;
		}

		// ---- Handle Time ----
		if (command.equalsIgnoreCase("PLAN-time"))
		{
			// Index 2 identifies the second reminder time question; every other question asks for
			// time 1. PlanTimeDialog uses the same index to find which answer to fill.
			byte timeIndex = (byte)(question.getKey().equalsIgnoreCase("Plans_Setup_Question_Reminder_Time_2") ? 2 : 1);
			this.listener.onTimeRequested(this.getPlan(), timeIndex);
			return;
		}

		// ---- Handle Next ----
		if (command.equalsIgnoreCase("PLAN-next"))
		{
			// After the last question the plan is marked complete, but the completion page is
			// rendered only when checkCanProceed allows it. Otherwise the view keeps showing the
			// last question.
			this.advanceQuestion();

			if (this.currentQuestion() != null)
			{
				this.refreshContent();
			}
			else
			{
				this.getPlan().markComplete();
				if (this.checkCanProceed())
				{
					this.refreshContent();
				}
			}
		}
	}

	public static PlanQuestionFragment newInstance(String planId) {
		PlanQuestionFragment fragment = new PlanQuestionFragment();
		Bundle args = new Bundle();
		args.putString("plan-id", planId);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Rewinds the navigator, marks the plan complete, and renders whatever the navigator now
	 * points at.
	 */
	public void finishQuestion() {
		this.questionNav.reset();
		this.getPlan().markComplete();
		this.refreshContent();
	}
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
  * Loads the plan content if needed, takes the formatter and the plan's navigator, then moves off
  * a first question that does not apply. advanceQuestion already skips inapplicable questions, so
  * the loop ends after at most one call.
  */
 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  Bundle arguments = this.getArguments();
		if (arguments != null) {
			String planId = arguments.getString("plan-id");
			this.plan = this.getLibrary().getPaneSettings().findPlan(planId);
		}
  if (!this.plan.isLoaded()) {
			this.getPlanLoader().loadPlan(this.plan);
		}
  this.formatter = this.getPlanLoader().getPlanFormatter();
  this.questionNav = this.plan.getQuestionNav();
  PlanQuestion question = this.currentQuestion();
  while (question != null && !question.appliesTo(this.plan)) {
		   question = this.advanceQuestion();
		}
	}
	/**
	 * Public entry point that redraws the current question or the completion page.
	 */
	public void refreshView() {
		this.refreshContent();
	}
 public Plan getPlan() {
		return this.plan;
	}
}
