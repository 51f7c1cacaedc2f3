/*
 * Shows a time picker for one of a plan's reminder time questions and stores the chosen time back
 * into it as HH:mm text. Which question is edited depends on the time-index argument and on the
 * answer to the reminder question. The host activity is told through onTimeSaved afterwards.
 */
package app.plans.ui;

import app.calculator.SimpleFragment;

import app.plan.Plan;
import model.PlanQuestion;
import model.QuestionNav;

import app.scripture.BibleSession;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import app.html.ParsedUrl;
import app.html.StringUtils;

public class PlanTimeDialog extends SimpleFragment implements TimePickerDialog.OnTimeSetListener {
	private PlanDetailsFragment.OnPlanListener listener;
	public PlanTimeDialog() {
	}
	private BibleSession getPlanHost() {
		return (BibleSession)this.getSessionHost();
	}
	private Plan getPlan() {
		Bundle arguments = this.getArguments();
		Plan plan;
		if (arguments != null) {
			String planId = arguments.getString("plan-id");
			plan = this.getPlanHost().getPaneSettings().findPlan(planId);
		} else {
			plan = null;
		}
		return plan;
	}
	/**
	 * Index 2 always edits the second reminder time. Otherwise, if the reminder question's Yes_2
	 * item is checked, the first of two times is edited; if not, the single reminder time is.
	 */
	private PlanQuestion getReminderQuestion() {
		QuestionNav questionNav = this.getPlan().getQuestionNav();
		PlanQuestion question;
		if (this.getTimeIndex() == 2) {
			question = questionNav.findQuestion("Plans_Setup_Question_Reminder_Time_2");
		} else if (questionNav.findQuestion("Plans_Setup_Question_Reminder").getItems().findItem("Plans_Setup_Question_Reminder_Yes_2").isChecked()) {
			question = questionNav.findQuestion("Plans_Setup_Question_Reminder_Time_1");
		} else {
			question = questionNav.findQuestion("Plans_Setup_Question_Reminder_Time");
		}
		return question;
	}
	/**
	 * A Bundle without the time-index key yields 0. getReminderQuestion treats 0 like 1, since it
	 * tests only for 2.
	 */
	private int getTimeIndex() {
		Bundle arguments = this.getArguments();
		int timeIndex;
		if (arguments != null) {
			timeIndex = arguments.getInt("time-index");
		} else {
			timeIndex = 1;
		}
		return timeIndex;
	}
	public static PlanTimeDialog newInstance(String planId, int timeIndex) {
		PlanTimeDialog dialog = new PlanTimeDialog();
		Bundle arguments = new Bundle();
		arguments.putString("plan-id", planId);
		arguments.putInt("time-index", timeIndex);
		dialog.setArguments(arguments);
		return dialog;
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
	 * Starts from the saved time, or 07:30 when none is stored, and follows the device's 12 or 24
	 * hour setting.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		PlanQuestion question = this.getReminderQuestion();
		String value;
		if (question != null) {
			value = question.getItems().getValue();
		} else {
			value = null;
		}
		if (StringUtils.isBlank(value)) {
			value = "07:30";
		}
		ParsedUrl time = new ParsedUrl(value);
		return new TimePickerDialog(this.getActivity(), this, time.getHour(), time.getMinute(), DateFormat.is24HourFormat(this.getActivity()));
	}
	/**
	 * Pads both parts to two digits, so hour 7 and minute 5 become 07:05. The host is notified
	 * even when no question was found.
	 */
	public void onTimeSet(TimePicker picker, int hour, int minute) {
		StringBuilder builder = new StringBuilder();
		builder.append(StringUtils.padNumber(hour, 2));
		builder.append(":");
		builder.append(StringUtils.padNumber(minute, 2));
		String time = builder.toString();
		PlanQuestion question = this.getReminderQuestion();
		if (question != null) {
			question.getItems().setValue(time);
		}
		this.listener.onTimeSaved();
	}
}
