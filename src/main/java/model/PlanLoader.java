package model;

import app.html.StringUtils;
import app.media.AppContext;
import app.plan.Plan;
import app.plans.ui.PlanSyncTask;
import app.scripture.BibleSession;
import app.scripture.LookupOptions;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a plan's schedule from the assets file plans/(plan id).txt. Line n holds the readings of
 * day n, separated by spaces. The plan has the days that the app definition gives it (as many as
 * the lines when it gives none): lines past them are left out, and a day without a line has no
 * readings. A reading is a reference, BOOK.chapter or BOOK.chapter.verses (such as JHN.3.16-18),
 * a chapter range, BOOK.first-last (such as JHN.1-3), or a link, text with "://", that is opened
 * instead of read. The readings already read are those that PlanSyncTask saved.
 */
public class PlanLoader {
    private final Context context;
    private final PlanFormatter formatter;

    public PlanLoader(Context context, BibleSession session) {
        this.context = context;
        this.formatter = new PlanFormatter(session);
    }

    public PlanFormatter getPlanFormatter() {
        return formatter;
    }

    public void loadPlan(Plan plan) {
        List<String> lines = new ArrayList<>();
        // Read explicitly as UTF-8; try-with-resources closes the asset stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("plans/" + plan.getId() + ".txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed so that leading blanks or a trailing "\r" give no empty first or last
                // reading.
                lines.add(line.trim());
            }
        } catch (IOException e) {
            // A missing or unreadable file keeps the lines read so far. The plan still loads, with
            // empty days, or with no days when the definition gives none.
            Log.e("Plans", "Cannot read plan " + plan.getId() + ": " + e.getMessage());
        }

        String saved = ((AppContext) context.getApplicationContext()).getPreferences()
            .getString(PlanSyncTask.PROGRESS_KEY + plan.getId(), "");
        // Entries are "day.index", with the day from 1 and the index from 0. For example,
        // "3.0,3.2" marks the first and third readings of day 3. An empty string splits to [""],
        // which matches no entry.
        List<String> done = Arrays.asList(saved.split(","));
        List<PlanRecord> records = plan.getRecords().getRecordList();
        // Cleared so that loading again does not add the days twice.
        records.clear();
        int days = plan.getDays() > 0 ? plan.getDays() : lines.size();
        for (int number = 1; number <= days; number++) {
            PlanDay day = new PlanDay(number);
            for (String reading : (number <= lines.size() ? lines.get(number - 1) : "").split("\\s+")) {
                if (!reading.isEmpty()) {
                    PlanItem item = reading.contains("://") ? new PlanItem(context, reading) : new PlanItem(readReference(reading));
                    // The index is taken before the add, so it is this item's position in the day.
                    item.setComplete(done.contains(number + "." + day.getItems().size()));
                    day.getItems().add(item);
                }
            }
            records.add(new PlanRecord(number, day));
        }
        plan.setLoaded(true);
    }

    /**
     * A chapter range is read without its last chapter, which it keeps as the end chapter.
     */
    private static LookupOptions readReference(String reading) {
        // "JHN.1-3" has its dash at 5. "JHN.1" has no verses, so the end chapter is 3. "JHN.3.16"
        // has verses, so "JHN.3.16-18" is read again whole. "dash > 0" leaves out a dash at the
        // start.
        int dash = reading.lastIndexOf('-');
        LookupOptions reference = new LookupOptions(dash > 0 ? reading.substring(0, dash) : reading);
        if (!reference.hasVerses() && dash > 0) {
            reference.setEndChapter(StringUtils.parseInt(reading.substring(dash + 1)));
        } else {
            reference = new LookupOptions(reading);
        }
        return reference;
    }
}
