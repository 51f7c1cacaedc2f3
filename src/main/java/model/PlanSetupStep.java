package model;

/**
 * What a plan setup asks: everything when the plan starts, or only the reminders or the dates.
 */
public enum PlanSetupStep {
    START,
    /**
     * In QuestionNav.setup, REMINDERS leaves out the date questions and DATES leaves out the
     * reminder questions.
     */
    REMINDERS,
    DATES
}
