package model;

import app.plan.Plan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The setup questions of a plan and the one being shown. The questions are those of the setup
 * step; the answers are applied to the plan once the last one is passed.
 */
public class QuestionNav extends ArrayList {
    private static final String START_DATE = "Plans_Setup_Question_Start_Date";
    private static final String START_DATE_TODAY = "Plans_Setup_Question_Start_Date_Today";
    private static final String START_DATE_SPECIFY = "Plans_Setup_Question_Start_Date_Specify";
    private static final String REMINDER = "Plans_Setup_Question_Reminder";
    private static final String REMINDER_NO = "Plans_Setup_Question_Reminder_No";
    private static final String REMINDER_YES = "Plans_Setup_Question_Reminder_Yes";
    private static final String REMINDER_YES_2 = "Plans_Setup_Question_Reminder_Yes_2";
    /**
     * The first key is for a single reminder; the other two are the pair asked for with Yes_2.
     */
    private static final String[] REMINDER_TIMES = {"Plans_Setup_Question_Reminder_Time",
        "Plans_Setup_Question_Reminder_Time_1", "Plans_Setup_Question_Reminder_Time_2"};

    /**
     * From 0 to size(); size() means past the last question.
     */
    private int index;

    /**
     * Asks again from the first question: the start date (today or a chosen date) and the
     * reminders (none, one or two, each with its time), as the step needs.
     */
    public void setup(PlanSetupStep step, String today) {
        clear();
        index = 0;
        if (step != PlanSetupStep.REMINDERS) {
            PlanQuestion start = new PlanQuestion(START_DATE, null, START_DATE_TODAY, START_DATE_SPECIFY);
            add(start);
            // The date question is keyed by the "Specify" answer's key and applies only while that
            // answer is checked.
            PlanQuestion date = new PlanQuestion(START_DATE_SPECIFY, start.getItems().findItem(START_DATE_SPECIFY));
            // Today as yyyy-MM-dd, as getSetupContext gives it, so parseDate can read the value
            // back.
            date.getItems().setValue(today);
            add(date);
        }
        if (step != PlanSetupStep.DATES) {
            PlanQuestion reminder = new PlanQuestion(REMINDER, null, REMINDER_NO, REMINDER_YES, REMINDER_YES_2);
            add(reminder);
            // findItem gives null for a key not among the answers above, and a null condition
            // makes the question always apply, so these keys must match.
            add(new PlanQuestion(REMINDER_TIMES[0], reminder.getItems().findItem(REMINDER_YES)));
            add(new PlanQuestion(REMINDER_TIMES[1], reminder.getItems().findItem(REMINDER_YES_2)));
            add(new PlanQuestion(REMINDER_TIMES[2], reminder.getItems().findItem(REMINDER_YES_2)));
        }
    }

    /**
     * Null once every question has been passed.
     */
    public PlanQuestion getCurrent() {
        return index < size() ? (PlanQuestion) get(index) : null;
    }

    public void advance() {
        // Stops at size(), so getCurrent stays null and further calls change nothing.
        if (index < size()) {
            index++;
        }
    }

    public void reset() {
        index = 0;
    }

    /**
     * Null when the setup step does not ask the question.
     */
    public PlanQuestion findQuestion(String key) {
        for (Object o : this) {
            if (((PlanQuestion) o).getKey().equals(key)) {
                return (PlanQuestion) o;
            }
        }
        return null;
    }

    /**
     * True when a reminder was asked for, which needs notifications.
     */
    public boolean needsAnswer() {
        return !getReminderTimes().isEmpty();
    }

    /**
     * The start date answered; null when the setup did not ask for it.
     */
    public Date getStartDate() {
        PlanQuestion start = findQuestion(START_DATE);
        if (start == null) {
            return null;
        }
        // The "Specify" item and its question are always added together with START_DATE, so
        // neither lookup is null here.
        if (start.getItems().findItem(START_DATE_SPECIFY).isChecked()) {
            Date date = PlanFormatter.parseDate(findQuestion(START_DATE_SPECIFY).getItems().getValue());
            // A value that does not parse falls back to the current time.
            if (date != null) {
                return date;
            }
        }
        return new Date();
    }

    /**
     * The reminder times ("HH:mm") of the questions that apply; empty when none are wanted.
     */
    public List<String> getReminderTimes() {
        List<String> times = new ArrayList<>();
        for (String key : REMINDER_TIMES) {
            PlanQuestion question = findQuestion(key);
            // The time questions follow the reminder answer: none for No, one for Yes, two for
            // Yes_2.
            if (question != null && question.appliesTo(null)) {
                String value = question.getItems().getValue();
                // The time questions start with an empty value, so an unset time becomes "07:30".
                times.add(value.isEmpty() ? "07:30" : value);
            }
        }
        return times;
    }

    /**
     * Whether the setup asked about reminders.
     */
    public boolean hasReminders() {
        return findQuestion(REMINDER) != null;
    }

    /**
     * The answers as the completion page lists them: the start date, then the reminder times.
     */
    public List<String> getSummary() {
        List<String> summary = new ArrayList<>();
        Date start = getStartDate();
        // Null when only the reminders were asked; the summary then lists only the times.
        if (start != null) {
            summary.add(PlanFormatter.formatDate(start));
        }
        summary.addAll(getReminderTimes());
        return summary;
    }

    /**
     * Gives the plan the answered start date and reminder times.
     */
    public void applyTo(Plan plan) {
        Date start = getStartDate();
        if (start != null) {
            plan.setStartDate(start);
        }
        // The times are replaced only when the setup asked about them, so a DATES setup keeps the
        // plan's times; a REMINDERS setup keeps its start date.
        if (hasReminders()) {
            plan.getReminderTimes().clear();
            plan.getReminderTimes().addAll(getReminderTimes());
        }
    }
}
