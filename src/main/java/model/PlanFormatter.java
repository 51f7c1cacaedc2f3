/*
 * Renders each plan screen as a complete HTML page string: a plan's overview, the row of day boxes
 * with one day's readings, the settings of a started plan, one setup question, and the completion
 * summary. Every screen is wrapped by page(), which adds the viewport and the two script
 * functions, and user-visible words go through localize and escape. formatRecord builds only the
 * inner part of the day screen: formatDay places it in the "container" div, and its escaped quotes
 * also let it be passed to replaceHtmlInsideContainer, which swaps that div's content in place.
 */
package model;

import app.html.Translator;
import app.plan.Plan;
import app.scripture.BibleSession;
import app.scripture.LookupOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the HTML of the plan screens. Links are commands to the screen: "D-n" shows day n,
 * "R-i" chooses reading (or answer) i, "C-i" toggles answer i, "PLAN-..." the plan buttons.
 */
public class PlanFormatter {
    /**
     * The "C-" ids used by changeCheckbox are the ids formatQuestion gives its radio buttons, and
     * "container" is the div formatDay builds.
     */
    private static final String SCRIPT = "<script>"
        + "function replaceHtmlInsideContainer(html){document.getElementById('container').innerHTML=html;}"
        + "function changeCheckbox(i,checked){var e=document.getElementById('C-'+i);if(e){e.checked=checked;}}"
        + "</script>";

    /**
     * Used only to turn a reading's reference into display text.
     */
    private final BibleSession session;

    public PlanFormatter(BibleSession session) {
        this.session = session;
    }

    /**
     * Null for text that is not a yyyy-MM-dd date.
     */
    public static Date parseDate(String text) {
        try {
            // A new formatter on each call keeps calls from sharing SimpleDateFormat state;
            // Locale.US keeps the pattern's digits fixed whatever the device language.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        // The date must not be null; the output uses the same pattern that parseDate reads back.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * What a new setup starts from: today as the start date.
     */
    public String getSetupContext() {
        // Uses the device's current time zone, as SimpleDateFormat does by default.
        return formatDate(new Date());
    }

    public String formatOverview(Plan plan) {
        StringBuilder body = new StringBuilder();
        body.append(div("plan-title", plan.getTitle().firstAvailableValue()));
        // The day count is the number of records, not a stored figure, so it shows nothing until
        // the schedule has been loaded.
        body.append(div("plan-chooser-days", plan.getRecords().getRecordList().size() + " " + localize("Plans_Days")));
        if (plan.isStarted()) {
            body.append(div("plan-state-and-date", localize("Plans_Started") + " " + formatDate(plan.getStartDate())));
            body.append(button("PLAN-continue", "Plans_Button_Continue"));
        } else {
            body.append(button("PLAN-start", "Plans_Button_Start"));
        }
        return page("plan-details", body.toString());
    }

    /**
     * Boxes for every day, the chosen one selected, above the readings of that day.
     */
    public String formatDay(Plan plan, int dayIndex) {
        StringBuilder body = new StringBuilder("<div>");
        for (PlanRecord record : plan.getRecords().getRecordList()) {
            // dayIndex is a day number counted from 1; a value of 0 selects no box and shows the
            // empty-day message below.
            String kind = record.getDayNumber() == dayIndex ? "selected" : "unselected";
            body.append("<a href=\"D-").append(record.getDayNumber()).append("\"><div class=\"plan-day-box-")
                .append(kind).append("\">").append(record.getDayNumber()).append("</div></a>");
        }
        body.append("</div><div id=\"container\">");
        // Out-of-range numbers give null here, which falls back to the empty-day text rather than
        // throwing.
        PlanRecord record = plan.getRecords().getRecordAt(dayIndex);
        body.append(record != null ? formatRecord(record) : div("plan-items-empty", localize("Plans_Day_Empty")));
        return page("plan-day", body.append("</div>").toString());
    }

    /**
     * The readings of the day as links, named as the reading screen names them; quotes are escaped so the result can go inside a
     * single-quoted script string.
     */
    public String formatRecord(PlanRecord record) {
        StringBuilder out = new StringBuilder("<div class=\"plan-items\"><table class=\"plan-items-table\">");
        List<PlanItem> items = record.getPlanDay().getItems();
        for (int i = 0; i < items.size(); i++) {
            PlanItem item = items.get(i);
            // A link reading has no reference, so its raw link text is shown instead.
            String reference = item.hasReference() ? formatReference(item.getReference()) : item.getLink();
            // The number after "R-" is the reading's position in the day's item list, so the host
            // can look the item up again by index.
            out.append("<tr><td><a href=\"R-").append(i).append("\"><div")
                .append(item.isComplete() ? " class=\"plan-item-completed\"" : "")
                .append("><span class=\"plan-item-reference\">").append(escape(reference))
                .append("</span></div></a></td></tr>");
        }
        return out.append("</table></div>").toString().replace("'", "\\'");
    }

    /**
     * The reference as text with the book's name in the active collection, a chapter range with its end.
     */
    private String formatReference(LookupOptions reference) {
        return session.formatReferenceFull(session.getActiveBook(), reference, true, false);
    }

    /**
     * The settings of a started plan.
     */
    public String formatAbout() {
        return page("plan-details", button("PLAN-setup-dates", "Plans_Button_Change_Dates")
            + button("PLAN-setup-reminders", "Plans_Button_Change_Reminders")
            + button("PLAN-stop", "Plans_Button_Stop_Plan"));
    }

    public String formatQuestion(Plan plan, PlanQuestion question) {
        StringBuilder body = new StringBuilder(div("plan-title", localize(question.getKey())));
        if (question.hasChoices()) {
            for (int i = 0; i < question.getItems().size(); i++) {
                // The cast is needed because CheckItemList is a raw ArrayList.
                CheckItem item = (CheckItem) question.getItems().get(i);
                body.append("<div><input type=\"radio\" name=\"answer\" id=\"C-").append(i).append("\"")
                    .append(item.isChecked() ? " checked" : "")
                    .append(" onclick=\"location.href='R-").append(i).append("'\"> ")
                    .append(escape(localize(item.getKey()))).append("</div>");
            }
        } else {
            // The prefix matches all three reminder time keys, which share this start, so every
            // one of them gets the time button.
            boolean time = question.getKey().startsWith("Plans_Setup_Question_Reminder_Time");
            // For a date or time question the current answer is the typed value, shown as escaped
            // text.
            body.append(div("plan-description", escape(question.getItems().getValue())));
            body.append(button(time ? "PLAN-time" : "PLAN-date", time ? "Plans_Button_Choose_Time" : "Plans_Button_Choose_Date"));
        }
        body.append(button("PLAN-next", "Plans_Button_Next"));
        return page("plan-details", body.toString());
    }

    public String formatCompletion(Plan plan, List<String> summary) {
        StringBuilder body = new StringBuilder(div("plan-title", plan.getTitle().firstAvailableValue()));
        for (String line : summary) {
            body.append(div("plan-description", escape(line)));
        }
        body.append(button("PLAN-continue", "Plans_Button_Continue"));
        return page("plan-details", body.toString());
    }

    private static String page(String bodyClass, String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">" + SCRIPT
            + "</head><body class=\"" + bodyClass + "\">" + body + "</body></html>";
    }

    private static String div(String className, String text) {
        // Text is inserted as is, so callers escape it beforehand when it may hold markup
        // characters.
        return "<div class=\"" + className + "\">" + text + "</div>";
    }

    private static String button(String link, String key) {
        // Only the label is escaped; the link is a fixed command.
        return "<div><a href=\"" + link + "\">" + escape(localize(key)) + "</a></div>";
    }

    private static String localize(String key) {
        return Translator.INSTANCE.translate(key);
    }

    private static String escape(String text) {
        // "&" is replaced first; done last, it would turn the "&lt;" made from "<" into
        // "&amp;lt;".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
