/*
 * Shows a date picker for a plan's start date question and writes the chosen date back into that
 * question's items as text. The plan is looked up from the plan-id argument each time it is
 * needed. Once the value is stored, the host activity is told through onDateSaved.
 */
package app.plans.ui;

import app.calculator.SimpleFragment;

import app.plan.Plan;
import model.PlanFormatter;
import model.PlanQuestion;

import app.scripture.BibleSession;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import app.html.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class PlanStartDateDialog extends SimpleFragment implements DatePickerDialog.OnDateSetListener {
   private PlanDetailsFragment.OnPlanListener listener;

   /**
    * Turns the stored text into a Calendar via PlanFormatter.parseDate. The result is never null,
    * so a missing question is the only case that falls back to today.
    */
   private static Calendar parseCalendar(String text) {
      Date date = PlanFormatter.parseDate(text);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      return calendar;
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

   private PlanQuestion getStartDateQuestion() { return this.getPlan().getQuestionNav().findQuestion("Plans_Setup_Question_Start_Date_Specify"); }

   public static PlanStartDateDialog newInstance(String planId) {
      PlanStartDateDialog dialog = new PlanStartDateDialog();
      Bundle arguments = new Bundle();
      arguments.putString("plan-id", planId);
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
    * Prefills the picker with the saved start date, or with the current date when the plan has no
    * start date question.
    */
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      Calendar calendar = null;
      PlanQuestion question = this.getStartDateQuestion();
      if (question != null) {
         calendar = parseCalendar(question.getItems().getValue());
      }

      if (calendar == null) {
         calendar = Calendar.getInstance();
      }

      int year = calendar.get(1);
      int month = calendar.get(2);
      int day = calendar.get(5);
      return new DatePickerDialog(this.requireContext(), this, year, month, day);
   }

   /**
    * Stores the date as year-month-day, with a two-digit month and day. The picker's month is
    * zero-based, so a month of 2 with day 5 is written as -03-05. The host is notified even when
    * no question was found.
    */
   public void onDateSet(DatePicker picker, int year, int month, int day) {
      StringBuilder builder = new StringBuilder();
      builder.append(year);
      builder.append("-");
      builder.append(StringUtils.padNumber(month + 1, 2));
      builder.append("-");
      builder.append(StringUtils.padNumber(day, 2));
      String date = builder.toString();
      PlanQuestion question = this.getStartDateQuestion();
      if (question != null) {
         question.getItems().setValue(date);
      }

      this.listener.onDateSaved();
   }
}
